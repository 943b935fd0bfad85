/*
 * Lets the user list, add, edit, enable or disable, and delete custom channels, all held in one
 * in-memory list that this activity and its adapter share. onCreate wires a RecyclerView to an
 * adapter whose callbacks point back here, then fills the list from CustomChannelStorage. Each
 * change mutates the shared list and then writes the whole list out through persist(). Deletes and
 * dialog saves also redraw every row. One dialog serves both adding and editing: a null channel
 * means create, otherwise its fields are prefilled.
 */
package com.lanvadex.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.CustomChannel;
import com.lanvadex.app.data.CustomChannelStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomChannelsActivity extends BaseActivity {
    /**
     * The adapter keeps this same list object, so the list must be changed in place (clear, add,
     * remove) and never reassigned, or the adapter would go on showing a stale list.
     */
    private final List<CustomChannel> channels = new ArrayList<>();
    private CustomChannelsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_channels);

        RecyclerView recycler = findViewById(R.id.recycler_custom_channels);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomChannelsAdapter(channels, new CustomChannelsAdapter.Actions() {
            @Override
            public void onToggle(CustomChannel channel, boolean enabled) {
                // Only the channel object is updated here with no redraw, since the switch already
                // shows the new state.
                channel.setEnabled(enabled);
                persist();
            }

            @Override
            public void onEdit(CustomChannel channel) {
                openDialog(channel);
            }

            @Override
            public void onDelete(CustomChannel channel) {
                channels.remove(channel);
                // The full redraw is used because the callback passes the channel rather than its
                // row position.
                adapter.notifyDataSetChanged();
                persist();
            }
        });
        recycler.setAdapter(adapter);

        findViewById(R.id.button_add_channel).setOnClickListener(v -> openDialog(null));

        // Clearing and refilling keeps the adapter's list reference valid while loading the stored
        // channels.
        channels.clear();
        channels.addAll(CustomChannelStorage.load(this));
        adapter.notifyDataSetChanged();
    }

    private void openDialog(CustomChannel existing) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_custom_channel, null);

        EditText editName = dialogView.findViewById(R.id.edit_name);
        EditText editUrl = dialogView.findViewById(R.id.edit_url);
        Spinner spinnerCategory = dialogView.findViewById(R.id.spinner_category);
        EditText editLogo = dialogView.findViewById(R.id.edit_logo);
        TextView textNumber = dialogView.findViewById(R.id.text_number);

        // The number is fixed when the dialog opens, so an edit keeps its number, and a new
        // channel takes the lowest free one; with numbers 1, 2 and 4 in use, it gets 3.
        int number = existing != null ? existing.getNumber() : getNextNumber();
        // The number is zero-padded to two digits, so 3 shows as "#03" and 12 as "#12".
        textNumber.setText(String.format("#%02d", number));

        ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(this,
                R.array.categorias_personalizadas, R.layout.item_spinner_category);
        categories.setDropDownViewResource(R.layout.item_spinner_category_dropdown);
        spinnerCategory.setAdapter(categories);

        if (existing != null) {
            editName.setText(existing.getName());
            editUrl.setText(existing.getUrl());
            editLogo.setText(existing.getLogoUrl());
            // getPosition returns -1 when the stored category is not in the array, and the spinner
            // is then left on its default item.
            int position = categories.getPosition(existing.getCategory());
            if (position >= 0) {
                spinnerCategory.setSelection(position);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing != null ? R.string.editar_canal : R.string.adicionar_canal)
                .setView(dialogView)
                .setPositiveButton(R.string.salvar, (dialog, which) -> {
                    String name = editName.getText().toString().trim();
                    String url = editUrl.getText().toString().trim();
                    String category = spinnerCategory.getSelectedItem().toString().trim();
                    String logo = editLogo.getText().toString().trim();

                    // On invalid input only a toast is shown; the positive button still closes the
                    // dialog, so the typed values are lost.
                    if (TextUtils.isEmpty(name) || !isValidUrl(url)) {
                        Toast.makeText(this, R.string.canal_invalido, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (existing != null) {
                        // An edit removes the old object and appends a new one with the same id,
                        // number and enabled state, so the edited channel moves to the end of the
                        // list.
                        channels.remove(existing);
                        CustomChannel updated = new CustomChannel(existing.getId(), number, name, url,
                                category, TextUtils.isEmpty(logo) ? null : logo, existing.isEnabled());
                        channels.add(updated);
                    } else {
                        // A new channel gets a random UUID as its id and starts enabled.
                        CustomChannel created = new CustomChannel(UUID.randomUUID().toString(), number, name, url,
                                category, TextUtils.isEmpty(logo) ? null : logo, true);
                        channels.add(created);
                    }
                    adapter.notifyDataSetChanged();
                    persist();
                })
                .setNegativeButton(R.string.cancelar, null);

        builder.show();
    }

    private void persist() {
        // The whole list is written on every change, not just the changed channel.
        CustomChannelStorage.save(this, channels);
    }

    // Lowest channel number, starting at 1, that no channel uses yet.
    private int getNextNumber() {
        int number = 1;
        boolean taken = true;
        // The scan restarts after each hit because the list is unsorted; with numbers 2 then 1, it
        // bumps 1 to 2, restarts, bumps 2 to 3, then finds no match and returns 3.
        while (taken) {
            taken = false;
            for (CustomChannel channel : channels) {
                if (channel.getNumber() == number) {
                    taken = true;
                    number++;
                    break;
                }
            }
        }
        return number;
    }

    private boolean isValidUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
