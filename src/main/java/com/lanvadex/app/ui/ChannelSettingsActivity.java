/*
 * Builds the live-channel settings screen: each switch is set from its stored PreferencesManager
 * value, and only afterwards gets a listener that writes the new value back and relabels the
 * switch with the ativar or desativar string. The default, API and adult-filter switches also
 * clear the ChannelListCache singleton, and the default and adult-filter ones also set the
 * channel-sync flag. Two switches recolor a subtitle through updateSubtitle. The haptic and sound
 * switches only store their value. Two cards open the custom channel list and the logs screen.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.PreferencesManager;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Configurações da lista de canais (ao vivo).
 * Canais padrão, canais via API, filtro adulto, relógio, etc.
 */
public class ChannelSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_settings);

        // Must run after setContentView because it looks up settings_container; if that container
        // is absent, no card gets the focus border.
        applyCardFocusToSettings();
        // This single instance is captured by every listener below, so all reads and writes on
        // this screen go through it.
        PreferencesManager prefs = new PreferencesManager(this);

        // Canais padrão: ativar ou desativar
        SwitchMaterial switchCanaisPadrao = findViewById(R.id.switch_canais_padrao);
        TextView subtitleCanaisPadrao = findViewById(R.id.subtitle_canais_padrao);
        boolean defaultEnabled = prefs.isDefaultChannelsEnabled();
        // Checked states are applied before any listener is attached further down, so loading them
        // does not write back, set the sync flag or clear the cache.
        switchCanaisPadrao.setChecked(defaultEnabled);
        // The subtitle shows the same ativar/desativar text as the switch label and also gets a
        // state color.
        updateSubtitle(subtitleCanaisPadrao, defaultEnabled);
        switchCanaisPadrao.setText(defaultEnabled ? R.string.ativar : R.string.desativar);

        // Canais via API: ativar ou desativar
        SwitchMaterial switchCanaisApi = findViewById(R.id.switch_canais_api);
        TextView subtitleCanaisApi = findViewById(R.id.subtitle_canais_api);
        boolean apiEnabled = prefs.isApiChannelsEnabled();
        switchCanaisApi.setChecked(apiEnabled);
        updateSubtitle(subtitleCanaisApi, apiEnabled);
        switchCanaisApi.setText(apiEnabled ? R.string.ativar : R.string.desativar);

        // Filtro adulto: ativar ou desativar
        SwitchMaterial switchFiltroAdulto = findViewById(R.id.switch_filtro_adulto);
        boolean adultEnabled = prefs.isAdultFilterEnabled();
        switchFiltroAdulto.setChecked(adultEnabled);
        switchFiltroAdulto.setText(adultEnabled ? R.string.ativar : R.string.desativar);

        // Relógio
        SwitchMaterial switchRelogio = findViewById(R.id.switch_relogio);
        boolean relogioEnabled = prefs.isClockEnabled();
        switchRelogio.setChecked(relogioEnabled);
        switchRelogio.setText(relogioEnabled ? R.string.ativar : R.string.desativar);

        // Agora tocando
        SwitchMaterial switchAgoraTocando = findViewById(R.id.switch_agora_tocando);
        boolean agoraEnabled = prefs.isNowPlayingEnabled();
        switchAgoraTocando.setChecked(agoraEnabled);
        switchAgoraTocando.setText(agoraEnabled ? R.string.ativar : R.string.desativar);

        // Fechar menu após selecionar canal
        SwitchMaterial switchAutoFecharMenu = findViewById(R.id.switch_auto_fechar_menu);
        boolean autoFecharEnabled = prefs.isAutoCloseMenuEnabled();
        switchAutoFecharMenu.setChecked(autoFecharEnabled);
        switchAutoFecharMenu.setText(autoFecharEnabled ? R.string.ativar : R.string.desativar);

        // Configurações de Feedback
        SwitchMaterial switchVibracao = findViewById(R.id.switch_vibracao);
        // The two feedback switches keep their layout label; only their checked state is loaded.
        switchVibracao.setChecked(prefs.isHapticEnabled());

        SwitchMaterial switchSomClique = findViewById(R.id.switch_som_clique);
        switchSomClique.setChecked(prefs.isSoundEnabled());

        // Atalho controle de volume pelo D-pad
        SwitchMaterial switchAtalhoVolume = findViewById(R.id.switch_atalho_volume);
        boolean atalhoVolumeEnabled = prefs.isDpadVolumeEnabled();
        switchAtalhoVolume.setChecked(atalhoVolumeEnabled);
        switchAtalhoVolume.setText(atalhoVolumeEnabled ? R.string.ativar : R.string.desativar);

        // Indicador de carregando/buffering
        SwitchMaterial switchCarregando = findViewById(R.id.switch_carregando);
        boolean carregandoEnabled = prefs.isLoadingIndicatorEnabled();
        switchCarregando.setChecked(carregandoEnabled);
        switchCarregando.setText(carregandoEnabled ? R.string.ativar : R.string.desativar);

        // Ocultar painel automaticamente
        SwitchMaterial switchAutoOcultar = findViewById(R.id.switch_auto_ocultar);
        boolean autoOcultarEnabled = prefs.isAutoHideOverlayEnabled();
        switchAutoOcultar.setChecked(autoOcultarEnabled);
        switchAutoOcultar.setText(autoOcultarEnabled ? R.string.ativar : R.string.desativar);

        // Canais personalizados
        SwitchMaterial switchCanaisPersonalizados = findViewById(R.id.switch_canais_personalizados);
        boolean customEnabled = prefs.isCustomChannelsEnabled();
        switchCanaisPersonalizados.setChecked(customEnabled);
        switchCanaisPersonalizados.setText(customEnabled ? R.string.ativar : R.string.desativar);

        View buttonListaPersonalizados = findViewById(R.id.button_lista_personalizados);

        switchCanaisPadrao.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setDefaultChannelsEnabled(isChecked);
            // Every toggle, on or off, sets the sync flag to true; nothing on this screen sets it
            // back to false.
            prefs.setNeedChannelSync(true);
            com.lanvadex.app.data.ChannelListCache.getInstance().clear();
            updateSubtitle(subtitleCanaisPadrao, isChecked);
            // getString resolves the text here, while the initial setup passes the resource id
            // directly; both produce the same label.
            switchCanaisPadrao.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Clears the cache like the default-channel switch but leaves the sync flag unchanged.
        switchCanaisApi.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setApiChannelsEnabled(isChecked);
            com.lanvadex.app.data.ChannelListCache.getInstance().clear();
            updateSubtitle(subtitleCanaisApi, isChecked);
            switchCanaisApi.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Same steps as the default-channel switch, except that there is no subtitle to update.
        switchFiltroAdulto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setAdultFilterEnabled(isChecked);
            prefs.setNeedChannelSync(true);
            com.lanvadex.app.data.ChannelListCache.getInstance().clear();
            switchFiltroAdulto.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // From here on, the listeners store their value and relabel the switch; none of them touch
        // the channel cache or the sync flag.
        switchRelogio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setClockEnabled(isChecked);
            switchRelogio.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        switchAgoraTocando.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setNowPlayingEnabled(isChecked);
            switchAgoraTocando.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        switchAutoFecharMenu.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setAutoCloseMenuEnabled(isChecked);
            switchAutoFecharMenu.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Feedback switches saving state
        switchVibracao.setOnCheckedChangeListener((v, c) -> prefs.setHapticEnabled(c));
        // These values take effect on the next click, because performFeedback creates a new
        // PreferencesManager and reads both settings every time it runs.
        switchSomClique.setOnCheckedChangeListener((v, c) -> prefs.setSoundEnabled(c));

        // Atalho controle de volume pelo D-pad
        switchAtalhoVolume.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setDpadVolumeEnabled(isChecked);
            switchAtalhoVolume.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Indicador de carregando/buffering
        switchCarregando.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setLoadingIndicatorEnabled(isChecked);
            switchCarregando.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        switchAutoOcultar.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setAutoHideOverlayEnabled(isChecked);
            switchAutoOcultar.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Only stores the flag; the list button below keeps its click listener whatever this
        // switch is set to.
        switchCanaisPersonalizados.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setCustomChannelsEnabled(isChecked);
            switchCanaisPersonalizados.setText(isChecked ? getString(R.string.ativar) : getString(R.string.desativar));
        });

        // Starts CustomChannelsActivity without finishing this screen, so going back returns here.
        buttonListaPersonalizados.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, CustomChannelsActivity.class));
        });

        View cardLogs = findViewById(R.id.card_logs);
        cardLogs.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, LogsActivity.class));
        });
    }

    /**
     * Green marks enabled and blue disabled. The text matches the switch label, so subtitle and
     * switch agree after the initial load and after each toggle.
     */
    private void updateSubtitle(TextView subtitle, boolean enabled) {
        subtitle.setText(enabled ? R.string.ativar : R.string.desativar);
        subtitle.setTextColor(getColor(enabled ? R.color.agora_verde : R.color.agora_azul));
    }

    /**
     * Efeito de foco nos cards: borda branca quando focado.
     */
    private void applyCardFocusToSettings() {
        ViewGroup container = findViewById(R.id.settings_container);
        if (container == null) return;
        // The border is 3 dp converted to pixels and truncated by the cast: density 1.5 gives 4.5,
        // so 4 px; density 2 gives 6 px.
        int strokePx = (int) (3 * getResources().getDisplayMetrics().density);
        // One listener is shared by every card; setting width 0 and a transparent color together
        // removes the border when focus leaves.
        android.view.View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (v instanceof com.google.android.material.card.MaterialCardView) {
                com.google.android.material.card.MaterialCardView card = (com.google.android.material.card.MaterialCardView) v;
                card.setStrokeWidth(hasFocus ? strokePx : 0);
                card.setStrokeColor(hasFocus ? android.graphics.Color.WHITE : android.graphics.Color.TRANSPARENT);
            }
        };
        // Only direct children of the container are scanned, so a card nested inside another
        // layout gets no focus border.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof com.google.android.material.card.MaterialCardView) {
                // Making each card focusable lets key navigation land on it, which is what fires
                // the focus listener.
                child.setFocusable(true);
                child.setClickable(child.isClickable());
                child.setOnFocusChangeListener(focusListener);
            }
        }
    }
}
