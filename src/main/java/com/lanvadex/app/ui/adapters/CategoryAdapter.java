/*
 * Shows channel categories as text rows and tracks one selected index that drives each row's text
 * color and selected state. setCategories replaces the list and resets the selection to the first
 * row. selectCategory moves the selection by name. A row tap moves it to the tapped row, plays
 * haptic and sound feedback if they are enabled, and reports the category to the listener. Every
 * selection change calls notifyDataSetChanged, so the old and new highlighted rows are both
 * redrawn.
 */
package com.lanvadex.app.ui.adapters;

import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ChannelCategory;
import com.lanvadex.app.data.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the channel categories and highlights the selected one.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    public interface OnCategorySelected {
        void onCategorySelected(ChannelCategory category);
    }

    private final List<ChannelCategory> categories = new ArrayList<>();
    private final OnCategorySelected listener;
    /**
     * Index into categories of the highlighted row; it starts at 0 and is not range-checked, so on
     * an empty list it simply matches no row.
     */
    private int selectedPosition = 0;

    public CategoryAdapter(OnCategorySelected listener) {
        this.listener = listener;
    }

    public void setCategories(List<ChannelCategory> newCategories) {
        categories.clear();
        if (newCategories != null) {
            categories.addAll(newCategories);
        }
        // Reset so that a new list starts with its first entry highlighted, whatever index was
        // selected in the previous list.
        selectedPosition = 0;
        notifyDataSetChanged();
    }
    
    /**
     * Matches names case-insensitively and takes the first hit. A null name, an empty list or a
     * name with no match leaves the selection as it was. For example, with categories News and
     * Sports, selectCategory("sports") selects index 1.
     */
    public void selectCategory(String categoryName) {
        if (categoryName != null && !categories.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                if (categoryName.equalsIgnoreCase(categories.get(i).getName())) {
                    selectedPosition = i;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        ChannelCategory category = categories.get(position);
        holder.text.setText(category.getName());
        // The selected row gets one color resource and every other row gets the other, so each
        // rebind recolors every row from selectedPosition alone.
        holder.text.setTextColor(holder.itemView.getContext().getColor(
                position == selectedPosition ? R.color.agora_verde : R.color.agora_branco));
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            PreferencesManager pref = new PreferencesManager(v.getContext());
            if (pref.isHapticEnabled()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (pref.isSoundEnabled()) v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            
            // Reads the holder's current position rather than the bound one, since rows can move
            // after binding; the listener still receives the category captured at bind time.
            selectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCategorySelected(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text_category);
        }
    }
}
