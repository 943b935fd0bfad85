/*
 * Shows each channel of the shared list as a row with its number, name, category, an enable
 * switch, and edit and delete buttons. The adapter never changes the list itself. Row events are
 * passed to the Actions callbacks together with the channel bound to that row, and the owner
 * changes the list and calls notify so the rows redraw.
 */
package com.lanvadex.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.CustomChannel;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class CustomChannelsAdapter extends RecyclerView.Adapter<CustomChannelsAdapter.ViewHolder> {
    /**
     * Callbacks receive the channel object rather than its position, so the owner can act on it
     * directly in the list.
     */
    public interface Actions {
        void onToggle(CustomChannel channel, boolean enabled);

        void onEdit(CustomChannel channel);

        void onDelete(CustomChannel channel);
    }

    /**
     * Only the reference is stored, so changes made by the owner appear after it calls a notify
     * method.
     */
    private final List<CustomChannel> channels;
    private final Actions actions;

    public CustomChannelsAdapter(List<CustomChannel> channels, Actions actions) {
        this.channels = channels;
        this.actions = actions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent so the parent's layout params apply, but it is
        // not attached, because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CustomChannel channel = channels.get(position);
        // Uses the same "#%02d" padding as the edit dialog, so channel 7 shows as "#07".
        holder.number.setText(String.format("#%02d", channel.getNumber()));
        holder.name.setText(channel.getName());
        holder.category.setText(channel.getCategory());
        // Detach the listener of a recycled row so setChecked doesn't toggle its previous channel.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(channel.isEnabled());

        // The listener is set after setChecked, so only user taps are reported; the lambda
        // captures the channel for this binding, not the row's earlier one.
        holder.enabled.setOnCheckedChangeListener((buttonView, isChecked) -> actions.onToggle(channel, isChecked));
        holder.edit.setOnClickListener(v -> actions.onEdit(channel));
        holder.delete.setOnClickListener(v -> actions.onDelete(channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Looks up the six row views once per inflated row so that rebinding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;
        final TextView category;
        final SwitchMaterial enabled;
        final ImageButton edit;
        final ImageButton delete;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.text_custom_number);
            name = itemView.findViewById(R.id.text_custom_name);
            category = itemView.findViewById(R.id.text_custom_category);
            enabled = itemView.findViewById(R.id.switch_custom_enabled);
            edit = itemView.findViewById(R.id.button_edit_custom);
            delete = itemView.findViewById(R.id.button_delete_custom);
        }
    }
}
