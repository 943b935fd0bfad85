/*
 * Builds the movie-source settings screen. It reads each stored flag and the custom URL from
 * PreferencesManager into switches, subtitles and a text field, then attaches listeners that write
 * changes straight back. The API, Git, custom-URL and 2026 switches act as mutually exclusive
 * sources: turning one on turns the other three off, while the adult-filter switch stands alone.
 * Stored state is applied before any listener is attached, and card views in the settings
 * container get a white outline while focused.
 */
package com.lanvadex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.PreferencesManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class FilmesSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmes_settings);

        // Runs right after setContentView because it looks up the settings container in the
        // inflated layout; if the container is missing it simply returns.
        applyCardFocusToSettings();

        PreferencesManager prefs = new PreferencesManager(this);

        SwitchMaterial switchApi = findViewById(R.id.switch_api_filmes);
        TextView subApi = findViewById(R.id.subtitle_api_filmes);

        SwitchMaterial switchGit = findViewById(R.id.switch_git_filmes);
        TextView subGit = findViewById(R.id.subtitle_git_filmes);

        // Switch para Filmes 2026
        SwitchMaterial switchFilmes2026 = findViewById(R.id.switch_filmes_2026);
        TextView subFilmes2026 = findViewById(R.id.subtitle_filmes_2026);

        SwitchMaterial switchAdulto = findViewById(R.id.switch_filmes_adulto);

        SwitchMaterial switchCustom = findViewById(R.id.switch_filmes_custom_enable);
        TextView subCustom = findViewById(R.id.subtitle_filmes_custom);
        EditText editUrl = findViewById(R.id.edit_filmes_custom_url);

        // Initial states are set with setChecked before any OnCheckedChangeListener is attached
        // further down, so restoring a saved value fires no listener and rewrites no preference.
        boolean apiEnabled = prefs.isApiFilmesEnabled();
        switchApi.setChecked(apiEnabled);
        updateSubtitle(subApi, apiEnabled);
        // Each switch label mirrors its state with the same ativar/desativar strings the subtitle
        // uses; every listener below keeps this pairing.
        switchApi.setText(apiEnabled ? R.string.ativar : R.string.desativar);

        boolean gitEnabled = prefs.isFilmesGitEnabled();
        switchGit.setChecked(gitEnabled);
        updateSubtitle(subGit, gitEnabled);
        switchGit.setText(gitEnabled ? R.string.ativar : R.string.desativar);

        // Carregar estado do filme 2026
        boolean filmes2026Enabled = prefs.isFilmes2026Enabled();
        // The 2026 switch and the custom-URL widgets are null-checked; when absent from the
        // layout, their loading and listeners are skipped, and the other listeners skip them too.
        if (switchFilmes2026 != null) {
            switchFilmes2026.setChecked(filmes2026Enabled);
            updateSubtitle(subFilmes2026, filmes2026Enabled);
            switchFilmes2026.setText(filmes2026Enabled ? R.string.ativar : R.string.desativar);
        }

        boolean adultEnabled = prefs.isFilmesAdultFilterEnabled();
        switchAdulto.setChecked(adultEnabled);
        switchAdulto.setText(adultEnabled ? R.string.ativar : R.string.desativar);

        boolean customEnabled = prefs.isFilmesCustomEnabled();
        String customUrl = prefs.getFilmesCustomUrl();

        if (editUrl != null) {
            // A null stored URL shows as empty text, and the field is visible only while the
            // custom source is enabled.
            editUrl.setText(customUrl == null ? "" : customUrl);
            editUrl.setVisibility(customEnabled ? View.VISIBLE : View.GONE);

            editUrl.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            // Losing focus stores the trimmed text, so leftover spaces are not kept.
            editUrl.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    prefs.setFilmesCustomUrl(editUrl.getText().toString().trim());
                }
            });
            // On Done the text is saved, the keyboard hidden and focus cleared; clearing focus
            // also fires the focus listener above, which saves the same trimmed value again.
            // Returning true consumes Done, while other action IDs return false and get default
            // handling.
            editUrl.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                    prefs.setFilmesCustomUrl(editUrl.getText().toString().trim());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    v.clearFocus();
                    return true;
                }
                return false;
            });
            
            // Added after setText above, so filling the field on load writes nothing; from then
            // each edit stores the trimmed text, e.g. typing "abc " stores "abc".
            editUrl.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    prefs.setFilmesCustomUrl(s.toString().trim());
                }
            });
        }

        if (switchCustom != null) {
            switchCustom.setChecked(customEnabled);
            updateSubtitle(subCustom, customEnabled);
            switchCustom.setText(customEnabled ? R.string.ativar : R.string.desativar);
        }

        // Listeners
        switchApi.setOnCheckedChangeListener((btn, isChecked) -> {
            // Turning API on clears the other three sources. Each setChecked(false) on a checked
            // switch fires that switch's own listener with false, which stores false and updates
            // its subtitle and label; the explicit prefs and subtitle calls here set the same
            // values. Turning API off changes nothing else, so no other source is re-enabled.
            prefs.setApiFilmesEnabled(isChecked);
            updateSubtitle(subApi, isChecked);
            switchApi.setText(isChecked ? R.string.ativar : R.string.desativar);
            if (isChecked) {
                if (switchGit.isChecked()) {
                    switchGit.setChecked(false);
                    prefs.setFilmesGitEnabled(false);
                    updateSubtitle(subGit, false);
                }
                if (switchCustom != null && switchCustom.isChecked()) {
                    switchCustom.setChecked(false);
                    prefs.setFilmesCustomEnabled(false);
                    updateSubtitle(subCustom, false);
                    if (editUrl != null) editUrl.setVisibility(View.GONE);
                }
                // Desativar filme 2026
                if (switchFilmes2026 != null && switchFilmes2026.isChecked()) {
                    switchFilmes2026.setChecked(false);
                    prefs.setFilmes2026Enabled(false);
                    updateSubtitle(subFilmes2026, false);
                }
            }
        });

        // Same shape as the API listener, kept in a variable before being attached. Example: with
        // API on, turning Git on calls switchApi.setChecked(false), whose listener stores false
        // and sets its label to desativar, leaving Git as the only source.
        CompoundButton.OnCheckedChangeListener gitListener = (btn, isChecked) -> {
            prefs.setFilmesGitEnabled(isChecked);
            updateSubtitle(subGit, isChecked);
            switchGit.setText(isChecked ? R.string.ativar : R.string.desativar);
            if (isChecked) {
                if (switchApi.isChecked()) {
                    switchApi.setChecked(false);
                    prefs.setApiFilmesEnabled(false);
                    updateSubtitle(subApi, false);
                }
                if (switchCustom != null && switchCustom.isChecked()) {
                    switchCustom.setChecked(false);
                    prefs.setFilmesCustomEnabled(false);
                    updateSubtitle(subCustom, false);
                    if (editUrl != null) editUrl.setVisibility(View.GONE);
                }
                // Desativar filme 2026
                if (switchFilmes2026 != null && switchFilmes2026.isChecked()) {
                    switchFilmes2026.setChecked(false);
                    prefs.setFilmes2026Enabled(false);
                    updateSubtitle(subFilmes2026, false);
                }
            }
        };
        switchGit.setOnCheckedChangeListener(gitListener);

        // The adult filter only stores its flag and relabels; it has no exclusivity with the
        // source switches.
        switchAdulto.setOnCheckedChangeListener((btn, isChecked) -> {
            prefs.setFilmesAdultFilterEnabled(isChecked);
            switchAdulto.setText(isChecked ? R.string.ativar : R.string.desativar);
        });

        if (switchCustom != null) {
            // Enabling the custom URL clears API, Git and 2026 the same way. The URL field's
            // visibility follows this switch in both directions, so when another source unchecks
            // it through setChecked(false), this listener also hides the field.
            switchCustom.setOnCheckedChangeListener((btn, isChecked) -> {
                prefs.setFilmesCustomEnabled(isChecked);
                updateSubtitle(subCustom, isChecked);
                switchCustom.setText(isChecked ? R.string.ativar : R.string.desativar);
                if (isChecked) {
                    // Desativar todas as outras fontes quando ativar a URL personalizada
                    if (switchApi.isChecked()) {
                        switchApi.setChecked(false);
                        prefs.setApiFilmesEnabled(false);
                        updateSubtitle(subApi, false);
                    }
                    if (switchGit.isChecked()) {
                        switchGit.setChecked(false);
                        prefs.setFilmesGitEnabled(false);
                        updateSubtitle(subGit, false);
                    }
                    if (switchFilmes2026 != null && switchFilmes2026.isChecked()) {
                        switchFilmes2026.setChecked(false);
                        prefs.setFilmes2026Enabled(false);
                        updateSubtitle(subFilmes2026, false);
                    }
                }
                if (editUrl != null) {
                    editUrl.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Listener para Filmes 2026
        if (switchFilmes2026 != null) {
            // Enabling 2026 clears API, Git and the custom URL, hiding the URL field; turning it
            // off stores false and touches nothing else.
            switchFilmes2026.setOnCheckedChangeListener((btn, isChecked) -> {
                prefs.setFilmes2026Enabled(isChecked);
                updateSubtitle(subFilmes2026, isChecked);
                switchFilmes2026.setText(isChecked ? R.string.ativar : R.string.desativar);
                if (isChecked) {
                    // Desativar todas as outras fontes quando ativar o filme 2026
                    if (switchApi.isChecked()) {
                        switchApi.setChecked(false);
                        prefs.setApiFilmesEnabled(false);
                        updateSubtitle(subApi, false);
                    }
                    if (switchGit.isChecked()) {
                        switchGit.setChecked(false);
                        prefs.setFilmesGitEnabled(false);
                        updateSubtitle(subGit, false);
                    }
                    if (switchCustom != null && switchCustom.isChecked()) {
                        switchCustom.setChecked(false);
                        prefs.setFilmesCustomEnabled(false);
                        updateSubtitle(subCustom, false);
                        if (editUrl != null) editUrl.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The logs card is optional; a click runs performFeedback on the card before starting
        // FilmesLogsActivity.
        View cardLogs = findViewById(R.id.card_logs_filmes);
        if (cardLogs != null) {
            cardLogs.setOnClickListener(v -> {
                performFeedback(v);
                startActivity(new Intent(this, FilmesLogsActivity.class));
            });
        }
    }

    /**
     * Shows the ativar or desativar string and colors it agora_verde when on and agora_azul when
     * off; callers pass the subtitle that belongs to the switch being updated.
     */
    private void updateSubtitle(TextView sub, boolean isChecked) {
        sub.setText(isChecked ? R.string.ativar : R.string.desativar);
        sub.setTextColor(getColor(isChecked ? R.color.agora_verde : R.color.agora_azul));
    }

    private void applyCardFocusToSettings() {
        ViewGroup container = findViewById(R.id.settings_container);
        if (container == null) return;
        // Three density-independent pixels converted to pixels and truncated by the cast, e.g.
        // density 2.75 gives 8.25, so 8px.
        final int strokePx = (int) (3 * getResources().getDisplayMetrics().density);
        // One listener is shared by every card; it draws the white stroke on gaining focus and
        // removes it (width 0, transparent) on losing it, and ignores any view that is not a
        // MaterialCardView.
        View.OnFocusChangeListener fl = (v, hasFocus) -> {
            if (v instanceof MaterialCardView) {
                MaterialCardView c = (MaterialCardView) v;
                c.setStrokeWidth(hasFocus ? strokePx : 0);
                c.setStrokeColor(hasFocus ? Color.WHITE : Color.TRANSPARENT);
            }
        };
        // Only direct children of the container are visited, so cards nested deeper get no
        // outline. Each card is made focusable so it can receive focus and trigger the listener.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof MaterialCardView) {
                child.setFocusable(true);
                child.setClickable(child.isClickable());
                child.setOnFocusChangeListener(fl);
            }
        }
    }
}
