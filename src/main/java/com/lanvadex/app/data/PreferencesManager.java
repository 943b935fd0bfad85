/*
 * Stores the app's user settings in one private SharedPreferences file, with a getter and a setter
 * per setting that each read or write a single key. Getters keep no cache. Every call reads the
 * current stored value and falls back to a hard-coded default when the key has never been written,
 * so the defaults passed to the getters decide first-run behaviour. Setters commit with apply(),
 * which updates the in-memory preferences at once and writes to disk in the background, so a
 * getter called right after a setter already sees the new value. The one setter that writes two
 * keys is setCustomChannelsJson, which pairs the JSON with a timestamp.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferencesManager - Gerenciador de SharedPreferences
 * 
 * Sistema configurável de preferências do AGORÁ JÁ
 */
public class PreferencesManager {

    /**
     * File name shared by every instance. getSharedPreferences returns one store per name within
     * the app, so instances built from any Context read and write the same data.
     */
    private static final String PREFS_NAME = "agora_ja_prefs";
    
    // Chaves de preferências
    private static final String KEY_DEFAULT_CHANNELS = "default_channels_enabled";
    /**
     * Like every key here, this string is the name saved on disk. Renaming it orphans the saved
     * value, and its getter then falls back to the default.
     */
    private static final String KEY_LAST_CHANNEL_URL = "last_channel_url";
    private static final String KEY_ADULT_FILTER = "adult_filter_enabled";
    private static final String KEY_LAST_CATEGORY = "last_category_name";
    private static final String KEY_SHOW_CLOCK = "show_clock_enabled";
    private static final String KEY_SHOW_NOW_PLAYING = "show_now_playing_enabled";
    private static final String KEY_AUTO_CLOSE_MENU = "auto_close_menu_enabled";
    private static final String KEY_HAPTIC_ENABLED = "haptic_enabled";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_DPAD_VOLUME = "dpad_volume_enabled";
    private static final String KEY_SHOW_LOADING = "show_loading_enabled";
    private static final String KEY_AUTO_HIDE_OVERLAY = "auto_hide_overlay_enabled";
    private static final String KEY_CUSTOM_CHANNELS_ENABLED = "custom_channels_enabled";
    private static final String KEY_CUSTOM_CHANNELS_JSON = "custom_channels_json";
    /**
     * Written only by setCustomChannelsJson, in the same edit as the JSON, and never on its own.
     */
    private static final String KEY_CUSTOM_CHANNELS_VERSION = "custom_channels_version";
    private static final String KEY_NEED_CHANNEL_SYNC = "need_channel_sync";
    private static final String KEY_API_CHANNELS_ENABLED = "api_channels_enabled";
    private static final String KEY_API_FILMES_ENABLED = "api_filmes_enabled";
    
    // Fontes de filmes
    private static final String KEY_FILMES_ADULT_FILTER = "filmes_adult_filter_enabled";
    private static final String KEY_FILMES_GIT_ENABLED = "filmes_git_enabled";
    private static final String KEY_FILMES_2026_ENABLED = "filmes_2026_enabled";
    private static final String KEY_FILMES_CUSTOM_ENABLED = "filmes_custom_enabled";
    private static final String KEY_FILMES_CUSTOM_URL = "filmes_custom_url";
    
    // Fontes de séries
    private static final String KEY_SERIES_2026_ENABLED = "series_2026_enabled";
    private static final String KEY_SERIES_ADULT_FILTER = "series_adult_filter_enabled";
    
    // Futebol: API SportSrc
    private static final String KEY_FUTEBOL_API_SPORTSRC_ENABLED = "futebol_api_sportsrc_enabled";
    
    /**
     * Obtained once in the constructor; every accessor reads and edits through this handle.
     */
    private final SharedPreferences preferences;

    public PreferencesManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===== DEFAULT_CHANNELS - Canais padrão =====
    
    public boolean isDefaultChannelsEnabled() {
        // Off on a fresh install. Many getters below default to true instead, so unset settings
        // are not uniformly off.
        return preferences.getBoolean(KEY_DEFAULT_CHANNELS, false);
    }

    public void setDefaultChannelsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DEFAULT_CHANNELS, enabled).apply();
    }

    // ===== Salvar último canal assistido =====
    
    public String getLastChannelUrl() {
        // Returns null until a URL is saved. Passing null to the setter works like removing the
        // key in SharedPreferences, so the next read returns null again.
        return preferences.getString(KEY_LAST_CHANNEL_URL, null);
    }

    public void setLastChannelUrl(String url) {
        preferences.edit().putString(KEY_LAST_CHANNEL_URL, url).apply();
    }

    // ===== Filtro de categorias adultas =====
    
    public boolean isAdultFilterEnabled() {
        // Defaults to true, so adult categories are filtered from the first launch.
        return preferences.getBoolean(KEY_ADULT_FILTER, true);
    }

    public void setAdultFilterEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ADULT_FILTER, enabled).apply();
    }

    // ===== Última categoria selecionada =====
    
    public String getLastCategoryName() {
        // Returns null until a category name is stored, and again after the setter is given null.
        return preferences.getString(KEY_LAST_CATEGORY, null);
    }

    public void setLastCategoryName(String categoryName) {
        preferences.edit().putString(KEY_LAST_CATEGORY, categoryName).apply();
    }

    // ===== Relógio =====
    
    public boolean isClockEnabled() {
        // Clock display defaults to off.
        return preferences.getBoolean(KEY_SHOW_CLOCK, false);
    }

    public void setClockEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SHOW_CLOCK, enabled).apply();
    }

    // ===== Informações de Programa (Now Playing) =====
    
    public boolean isNowPlayingEnabled() {
        // Defaults to true, as do the auto-close, haptic, sound, loading-indicator and auto-hide
        // getters below.
        return preferences.getBoolean(KEY_SHOW_NOW_PLAYING, true);
    }

    public void setNowPlayingEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SHOW_NOW_PLAYING, enabled).apply();
    }

    // ===== Fechar menu automaticamente =====
    
    public boolean isAutoCloseMenuEnabled() {
        return preferences.getBoolean(KEY_AUTO_CLOSE_MENU, true);
    }

    public void setAutoCloseMenuEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_CLOSE_MENU, enabled).apply();
    }

    // ===== Vibração =====
    
    public boolean isHapticEnabled() {
        return preferences.getBoolean(KEY_HAPTIC_ENABLED, true);
    }

    public void setHapticEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_HAPTIC_ENABLED, enabled).apply();
    }

    // ===== Som =====
    
    public boolean isSoundEnabled() {
        return preferences.getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setSoundEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
    }

    // ===== D-Pad ajusta volume =====
    
    public boolean isDpadVolumeEnabled() {
        // Defaults to false, so the D-pad does not adjust volume until the user turns this on.
        return preferences.getBoolean(KEY_DPAD_VOLUME, false);
    }

    public void setDpadVolumeEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DPAD_VOLUME, enabled).apply();
    }

    // ===== Indicador de carregamento =====
    
    public boolean isLoadingIndicatorEnabled() {
        return preferences.getBoolean(KEY_SHOW_LOADING, true);
    }

    public void setLoadingIndicatorEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SHOW_LOADING, enabled).apply();
    }

    // ===== Esconder sobreposição automaticamente =====
    
    public boolean isAutoHideOverlayEnabled() {
        return preferences.getBoolean(KEY_AUTO_HIDE_OVERLAY, true);
    }

    public void setAutoHideOverlayEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_HIDE_OVERLAY, enabled).apply();
    }

    // ===== Lista personalizada (JSON) =====

    public boolean isCustomChannelsEnabled() {
        // The custom list source defaults to off, even though its JSON getter returns a usable
        // empty array.
        return preferences.getBoolean(KEY_CUSTOM_CHANNELS_ENABLED, false);
    }

    public void setCustomChannelsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_CUSTOM_CHANNELS_ENABLED, enabled).apply();
    }

    public String getCustomChannelsJson() {
        // Defaults to "[]" rather than null, so a first read yields an empty JSON array.
        return preferences.getString(KEY_CUSTOM_CHANNELS_JSON, "[]");
    }

    public void setCustomChannelsJson(String value) {
        // The JSON and a current-time stamp go into a single editor, so both apply together. The
        // stamp changes on every call, even when the same text is written again.
        preferences.edit()
                .putString(KEY_CUSTOM_CHANNELS_JSON, value)
                .putLong(KEY_CUSTOM_CHANNELS_VERSION, System.currentTimeMillis())
                .apply();
    }

    public long getCustomChannelsVersion() {
        // Returns 0 while setCustomChannelsJson has never stored a stamp, since
        // System.currentTimeMillis values are far above zero.
        return preferences.getLong(KEY_CUSTOM_CHANNELS_VERSION, 0L);
    }

    public boolean isNeedChannelSync() {
        // Defaults to true, so a fresh install reports that a sync is needed until false is stored
        // through the setter.
        return preferences.getBoolean(KEY_NEED_CHANNEL_SYNC, true);
    }

    public void setNeedChannelSync(boolean value) {
        preferences.edit().putBoolean(KEY_NEED_CHANNEL_SYNC, value).apply();
    }

    // ===== FONTE: API Canais =====
    
    public boolean isApiChannelsEnabled() {
        // The channel API source is on by default; the movie API source below defaults to off.
        return preferences.getBoolean(KEY_API_CHANNELS_ENABLED, true);
    }

    public void setApiChannelsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_API_CHANNELS_ENABLED, enabled).apply();
    }

    // ===== FONTE: API Filmes =====
    
    public boolean isApiFilmesEnabled() {
        return preferences.getBoolean(KEY_API_FILMES_ENABLED, false);
    }

    public void setApiFilmesEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_API_FILMES_ENABLED, enabled).apply();
    }

    // ===== FILMES: Filtro de categorias adultas =====
    
    public boolean isFilmesAdultFilterEnabled() {
        return preferences.getBoolean(KEY_FILMES_ADULT_FILTER, true);
    }

    public void setFilmesAdultFilterEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FILMES_ADULT_FILTER, enabled).apply();
    }

    // ===== FILMES: Fonte GIT =====
    
    public boolean isFilmesGitEnabled() {
        // The Git movie source defaults to off, while the next movie source defaults to on.
        return preferences.getBoolean(KEY_FILMES_GIT_ENABLED, false);
    }

    public void setFilmesGitEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FILMES_GIT_ENABLED, enabled).apply();
    }

    // ===== FILMES: Fonte 2026 =====
    
    public boolean isFilmes2026Enabled() {
        return preferences.getBoolean(KEY_FILMES_2026_ENABLED, true);
    }

    public void setFilmes2026Enabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FILMES_2026_ENABLED, enabled).apply();
    }

    // ===== FILMES: Fonte Personalizada =====
    
    public boolean isFilmesCustomEnabled() {
        return preferences.getBoolean(KEY_FILMES_CUSTOM_ENABLED, false);
    }

    public void setFilmesCustomEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FILMES_CUSTOM_ENABLED, enabled).apply();
    }

    public String getFilmesCustomUrl() {
        // Returns null until a URL is saved. Storing null removes the key, and storing a URL does
        // not turn the custom source on by itself.
        return preferences.getString(KEY_FILMES_CUSTOM_URL, null);
    }

    public void setFilmesCustomUrl(String url) {
        preferences.edit().putString(KEY_FILMES_CUSTOM_URL, url).apply();
    }

    // ===== SERIES: Fonte 2026 =====
    
    public boolean isSeries2026Enabled() {
        return preferences.getBoolean(KEY_SERIES_2026_ENABLED, true);
    }

    public void setSeries2026Enabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SERIES_2026_ENABLED, enabled).apply();
    }

    // ===== SERIES: Filtro de categorias adultas =====
    
    public boolean isSeriesAdultFilterEnabled() {
        // Series keep their own adult filter, independent of the channel and movie filters, and it
        // also defaults to true.
        return preferences.getBoolean(KEY_SERIES_ADULT_FILTER, true);
    }

    public void setSeriesAdultFilterEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SERIES_ADULT_FILTER, enabled).apply();
    }

    // ===== FUTEBOL: API SportSrc =====
    
    public boolean isFutebolApiSportSrcEnabled() {
        // Defaults to true, so the football API source is active until the user disables it.
        return preferences.getBoolean(KEY_FUTEBOL_API_SPORTSRC_ENABLED, true);
    }

    public void setFutebolApiSportSrcEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FUTEBOL_API_SPORTSRC_ENABLED, enabled).apply();
    }
}
