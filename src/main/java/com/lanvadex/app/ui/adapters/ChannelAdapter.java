/*
 * Binds channels into numbered rows with a logo, a favorite star and a selected state keyed by
 * stream URL rather than by position. Taps on the star go straight to the favorites storage, then
 * redraw that row and tell the host through OnFavoriteChanged. Taps on the row pass a per-item
 * debounce before reaching OnChannelSelected. Both paths share performFeedback, which reads the
 * haptic and sound preferences on each tap.
 */
package com.lanvadex.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.Channel;
import com.lanvadex.app.data.FavoritesAndRecentStorage;
import com.lanvadex.app.data.PreferencesManager;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Channel list adapter with a favorite star icon per channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    public interface OnChannelSelected {
        void onChannelSelected(Channel channel, int position);
    }

    public interface OnFavoriteChanged {
        void onFavoriteChanged();
    }

    private final List<Channel> channels = new ArrayList<>();
    private final OnChannelSelected listener;
    private final FavoritesAndRecentStorage favoritesStorage;
    private final OnFavoriteChanged onFavoriteChanged;
    /**
     * URL of the channel to highlight. A row is selected only when its channel URL is non-null and
     * equal to this value, so the highlight follows the channel if the list order changes.
     */
    private String selectedUrl;
    /**
     * Time and position of the last accepted row click, used together for debouncing; starting
     * from 0 and -1 means the first click is accepted.
     */
    private long lastClickTime = 0;
    private static final long MIN_CLICK_INTERVAL_MS = 300;
    private int lastClickedPosition = -1;

    public ChannelAdapter(OnChannelSelected listener, FavoritesAndRecentStorage favoritesStorage, OnFavoriteChanged onFavoriteChanged) {
        this.listener = listener;
        this.favoritesStorage = favoritesStorage;
        this.onFavoriteChanged = onFavoriteChanged;
    }

    public void setChannels(List<Channel> newChannels) {
        channels.clear();
        if (newChannels != null) {
            channels.addAll(newChannels);
        }
        notifyDataSetChanged();
    }

    public void setSelectedUrl(String url) {
        this.selectedUrl = url;
        notifyDataSetChanged();
    }

    /** Returns the channel at the given position, or null. */
    public Channel getChannelAt(int position) {
        // Out-of-range positions, including negative ones, return null instead of throwing, so
        // callers must check the result.
        if (position >= 0 && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.name.setText(channel.getName());
        // The number shown is the 1-based position padded to two digits: position 0 gives #01,
        // position 11 gives #12 and position 99 gives #100.
        holder.number.setText(String.format(Locale.getDefault(), "#%02d", position + 1));

        boolean isSelected = channel.getUrl() != null && channel.getUrl().equals(selectedUrl);
        holder.itemView.setSelected(isSelected);

        // Clears any pending or finished Glide request on the recycled ImageView first, so a logo
        // from the channel this holder showed before cannot appear on the new row.
        Glide.with(holder.itemView.getContext()).clear(holder.logo);
        String logoUrl = channel.getLogoUrl();
        // Blank or whitespace-only logo URLs skip Glide and show the default TV icon directly; a
        // failed load falls back to the same icon.
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(logoUrl)
                    .placeholder(R.drawable.ic_live_tv)
                    .error(R.drawable.ic_live_tv)
                    .centerCrop()
                    .into(holder.logo);
        } else {
            holder.logo.setImageResource(R.drawable.ic_live_tv);
        }

        // The star is read from storage on every bind, so the row reflects the stored state rather
        // than any flag on the channel object.
        final boolean isFav = favoritesStorage != null && favoritesStorage.isFavorite(channel.getUrl());
        holder.favoriteIcon.setImageResource(isFav ? R.drawable.ic_star : R.drawable.ic_star_border);

        holder.favoriteIcon.setOnClickListener(v -> {
            performFeedback(v);
            if (favoritesStorage != null) {
                // Toggles by channel URL, then rebinds this row so the star matches storage, and
                // notifies the host after the storage change.
                favoritesStorage.toggleFavorite(channel.getUrl());
                notifyItemChanged(position);
                if (onFavoriteChanged != null) onFavoriteChanged.onFavoriteChanged();
            }
        });

        holder.itemView.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            int pos = holder.getAdapterPosition();
            
            // A click counts as a repeat only when it hits the same position within 300 ms of the
            // last accepted click. Example: an accepted click on position 3 at t=1000, then a
            // click on 3 at t=1200, is dropped (200 < 300) and leaves lastClickTime at 1000, so a
            // click at t=1350 passes (350 >= 300). A click on position 4 at t=1100 always passes.
            if (now - lastClickTime < MIN_CLICK_INTERVAL_MS && lastClickedPosition == pos) {
                return; // Debounce clicks on the SAME item
            }
            
            lastClickTime = now;
            lastClickedPosition = pos;
            
            performFeedback(v);
            
            if (listener != null) {
                listener.onChannelSelected(channel, pos);
            }
        });
    }
    
    /**
     * Builds a PreferencesManager from the view's context on every call. It plays the key-click
     * haptic and the click sound only when the matching preference is on; a null view does
     * nothing.
     */
    private void performFeedback(View v) {
        if (v == null) return;
        PreferencesManager pref = new PreferencesManager(v.getContext());
        if (pref.isHapticEnabled()) v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        if (pref.isSoundEnabled()) {
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView number;
        final ImageView favoriteIcon;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            favoriteIcon = itemView.findViewById(R.id.icon_favorite);
            logo = itemView.findViewById(R.id.image_logo);
            name = itemView.findViewById(R.id.text_channel_name);
            number = itemView.findViewById(R.id.text_channel_number);
        }
    }
}
