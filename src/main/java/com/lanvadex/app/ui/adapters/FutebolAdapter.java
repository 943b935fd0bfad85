/*
 * Lists football matches as cards showing league, teams, score, kickoff time, round and venue,
 * with a watch button per match. setJogos diffs the new list against the current one by match id
 * and rebinds only matches whose score, status, status detail or stream URL changed. bind passes
 * text through safe so null fields show as empty text. The watch button forwards the match to
 * OnWatchClickListener whether or not it has a stream yet.
 */
package com.lanvadex.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.FutebolMatch;
import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FutebolAdapter extends RecyclerView.Adapter<FutebolAdapter.ViewHolder> {

    private List<FutebolMatch> jogos = new ArrayList<>();
    private OnWatchClickListener watchClickListener;

    public interface OnWatchClickListener {
        void onWatchClick(FutebolMatch jogo);
    }

    public void setJogos(List<FutebolMatch> novos) {
        List<FutebolMatch> old = this.jogos == null ? new ArrayList<>() : this.jogos;
        // Copies the incoming list so the caller's later changes cannot desync the adapter; a null
        // list becomes empty and removes every card.
        List<FutebolMatch> next = novos != null ? new ArrayList<>(novos) : new ArrayList<>();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Null ids become empty strings before comparing, so two matches without ids are
                // treated as the same item.
                return safe(old.get(oldItemPosition).getId()).equals(safe(next.get(newItemPosition).getId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                FutebolMatch oldItem = old.get(oldItemPosition);
                FutebolMatch newItem = next.get(newItemPosition);
                // Only these four fields decide whether a match is rebound. A change limited to
                // other fields, such as team names, badges or kickoff time, does not refresh a
                // card whose id is unchanged.
                return safe(oldItem.getDisplayScore()).equals(safe(newItem.getDisplayScore()))
                        && safe(oldItem.getStatus()).equals(safe(newItem.getStatus()))
                        && safe(oldItem.getStatusDetail()).equals(safe(newItem.getStatusDetail()))
                        && safe(oldItem.getStreamUrl()).equals(safe(newItem.getStreamUrl()));
            }
        });
        // Assigned before dispatching because the bind calls the diff triggers read from jogos.
        this.jogos = next;
        result.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_futebol_match, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(jogos.get(position));
    }

    @Override
    public int getItemCount() {
        return jogos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        ImageView homeBadge;
        ImageView awayBadge;
        TextView league;
        TextView teams;
        TextView score;
        TextView time;
        TextView detail;
        TextView watch;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_futebol_match);
            homeBadge = itemView.findViewById(R.id.image_home_badge);
            awayBadge = itemView.findViewById(R.id.image_away_badge);
            league = itemView.findViewById(R.id.text_match_league);
            teams = itemView.findViewById(R.id.text_match_teams);
            score = itemView.findViewById(R.id.text_match_score);
            time = itemView.findViewById(R.id.text_match_time);
            detail = itemView.findViewById(R.id.text_match_detail);
            watch = itemView.findViewById(R.id.btn_watch_match);
            // The card's outline follows the watch button's focus, not the card's own focus.
            watch.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    card.setStrokeWidth(2);
                    card.setStrokeColor(itemView.getContext().getColor(R.color.agora_verde));
                } else {
                    card.setStrokeWidth(0);
                }
            });
        }

        void bind(FutebolMatch jogo) {
            league.setText(safe(jogo.getLeagueName()) + " • " + safe(jogo.getLeagueCountry()));
            teams.setText(safe(jogo.getHomeName()) + " x " + safe(jogo.getAwayName()));
            score.setText(safe(jogo.getDisplayScore()));
            // Formatted kickoff time followed by the status detail, for example 20:30 • detail; a
            // missing timestamp shows --:-- instead of a time.
            String kickoff = formatTime(jogo.getTimestamp()) + " • " + safe(jogo.getStatusDetail());
            // The stadium is appended only when non-empty, then the result is trimmed. Round R3
            // with stadium X gives "R3 • X", a null round with stadium X gives "• X", and no
            // stadium gives just the round.
            detail.setText((safe(jogo.getRound()) + (jogo.getVenueStadium() != null && !jogo.getVenueStadium().isEmpty() ? " • " + jogo.getVenueStadium() : "")).trim());
            time.setText(kickoff);
            // Both badges load through Glide on every bind, with the football icon as placeholder.
            Glide.with(itemView.getContext()).load(jogo.getHomeBadge()).placeholder(R.drawable.ic_futebol).into(homeBadge);
            Glide.with(itemView.getContext()).load(jogo.getAwayBadge()).placeholder(R.drawable.ic_futebol).into(awayBadge);
            // Only the label depends on the stream. The button stays enabled at full opacity
            // either way, showing one string when a non-blank stream URL exists and the other
            // string otherwise.
            boolean hasStream = jogo.getStreamUrl() != null && !jogo.getStreamUrl().trim().isEmpty();
            watch.setEnabled(true);
            watch.setAlpha(1f);
            watch.setText(hasStream ? R.string.futebol_assistir : R.string.futebol_buscando_stream);
            // Set on each bind so the click delivers the match currently shown; the listener field
            // is read at click time, so a listener registered later still works, and a null one
            // makes the click do nothing.
            watch.setOnClickListener(v -> {
                if (watchClickListener == null) {
                    return;
                }
                watchClickListener.onWatchClick(jogo);
            });
        }
    }

    private String formatTime(long ts) {
        // Zero or negative timestamps mean no kickoff time. Other values are taken as epoch
        // milliseconds and formatted as 24-hour HH:mm in the device's default time zone.
        if (ts <= 0L) {
            return "--:--";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts));
    }

    /**
     * Maps null to an empty string, so text fields and equality checks never see null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    public void setOnWatchClickListener(OnWatchClickListener listener) {
        this.watchClickListener = listener;
    }
}
