/*
 * Keeps the user's custom channel list as a single Gson JSON string in PreferencesManager. load
 * falls back to a bundled JSON asset when nothing usable is stored and saves that seed.
 * getEnabledChannels turns the enabled entries into Channel objects whose categories follow
 * ChannelRepository's normalization.
 */
package com.lanvadex.app.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistencia da lista de canais personalizados em SharedPreferences (JSON).
 */
public class CustomChannelStorage {

    private static final String DEFAULT_ASSET = "custom_channels_default.json";
    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE = new TypeToken<List<CustomChannel>>() {}.getType();

    /** Carrega lista de canais personalizados salvos. */
    public static List<CustomChannel> load(Context context) {
        PreferencesManager prefs = new PreferencesManager(context);
        String json = prefs.getCustomChannelsJson();
        // Gson returns null for a null string, so a first run takes the branch below. An empty
        // saved list counts as missing too: saving [] and then loading reseeds the defaults
        // whenever the asset has entries.
        List<CustomChannel> list = GSON.fromJson(json, LIST_TYPE);
        // Se nao ha lista salva, carrega a base padrao do assets
        // e ja grava em prefs.
        if ((list == null || list.isEmpty())) {
            List<CustomChannel> defaults = loadDefaultsFromAssets(context);
            if (!defaults.isEmpty()) {
                save(context, defaults);
                return defaults;
            }
        }
        // If the asset is empty or unreadable, the stored list is returned, or a new empty list
        // when nothing was stored.
        return list != null ? list : new ArrayList<>();
    }

    /** Salva lista de canais personalizados. */
    public static void save(Context context, List<CustomChannel> channels) {
        PreferencesManager prefs = new PreferencesManager(context);
        prefs.setCustomChannelsJson(GSON.toJson(channels));
    }

    private static List<CustomChannel> loadDefaultsFromAssets(Context context) {
        List<CustomChannel> defaults = new ArrayList<>();
        // A missing or unreadable asset gives an empty list instead of an exception.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(DEFAULT_ASSET)))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            List<CustomChannel> parsed = GSON.fromJson(sb.toString(), LIST_TYPE);
            if (parsed != null) defaults.addAll(parsed);
        } catch (IOException ignored) { }
        return defaults;
    }

    /** Converte canais personalizados para Channel (apenas ativos, para exibir na aba). */
    public static List<Channel> getEnabledChannels(Context context) {
        List<CustomChannel> all = load(context);
        List<Channel> channels = new ArrayList<>();
        ChannelRepository repo = new ChannelRepository();
        for (CustomChannel c : all) {
            if (!c.isEnabled()) continue;
            // Categories get the same mapping as M3U channels, so "Esportes" and "sports" both
            // land under ESPORTES. Name and URL are trimmed, with null read as "", while the logo
            // URL is passed through unchanged.
            String category = repo.normalizeCategoryName(c.getCategory());
            channels.add(new Channel(
                    safe(c.getName()),
                    safe(c.getUrl()),
                    c.getLogoUrl(),
                    category));
        }
        return channels;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
