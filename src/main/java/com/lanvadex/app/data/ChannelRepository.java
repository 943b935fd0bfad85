/*
 * Builds the channel list from two bundled M3U assets, either by parsing them directly or through
 * the Room channel cache. loadDefaultCategories parses the enabled assets on every call.
 * syncToCache writes the parsed rows into the channel table, tagged by source, and
 * getCachedCategories reads back the rows of the enabled sources. Both load paths drop adult
 * channels when asked, group channels under a normalized uppercase category name, and sort
 * categories and channels by lowercase name. normalizeCategoryName and isAdultChannel are public
 * so other code can apply the same category rules.
 */
package com.lanvadex.app.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Carrega canais dos assets locais: canais_padrao.m3u e canais_padrao_2.m3u.
 */
public class ChannelRepository {

    private static final String DEFAULT_ASSET = "canais_padrao.m3u";
    private static final String DEFAULT_ASSET_2 = "canais_padrao_2.m3u";

    /**
     * Source tags stored on each cached row; deleteBySource, countBySources and
     * getChannelsBySources select rows by these exact strings, so changing a value leaves rows
     * written under the old value unreachable.
     */
    public static final String SOURCE_DEFAULT_1 = "default1";
    public static final String SOURCE_DEFAULT_2 = "default2";

    /**
     * Carrega canais dos arquivos configurados e retorna categorias com seus canais (sem cache).
     */
    public ChannelLoadResult loadDefaultCategories(Context context, boolean hideXxxChannels, boolean useDefault1, boolean useDefault2) throws IOException {
        // Channels from both assets are appended without removing duplicates, so a channel listed
        // in both files appears twice.
        List<Channel> channels = new ArrayList<>();
        int invalidLinksCount = 0;
        if (useDefault1) {
            ParseResult result = loadDefaultChannelsWithReport(context, DEFAULT_ASSET);
            channels.addAll(result.getChannels());
            invalidLinksCount += result.getInvalidLinksCount();
        }
        if (useDefault2) {
            ParseResult result = loadDefaultChannelsWithReport(context, DEFAULT_ASSET_2);
            channels.addAll(result.getChannels());
            invalidLinksCount += result.getInvalidLinksCount();
        }

        // Keyed by the normalized name, so "Notícias" and "noticias " share one NOTICIAS bucket;
        // the HashMap's order does not matter because the list is sorted below.
        Map<String, ChannelCategory> categoryMap = new HashMap<>();

        for (Channel channel : channels) {
            // Filtering happens before the category lookup, so a category whose channels are all
            // adult is never created.
            if (hideXxxChannels && isAdultChannel(channel)) continue;
            String categoryName = normalizeCategory(channel.getCategory());
            if (!categoryMap.containsKey(categoryName)) {
                categoryMap.put(categoryName, new ChannelCategory(categoryName));
            }
            categoryMap.get(categoryName).getChannels().add(channel);
        }

        List<ChannelCategory> categories = new ArrayList<>(categoryMap.values());
        Collections.sort(categories, new AlphabeticalCategoryComparator());
        for (ChannelCategory category : categories) {
            // The loader already sorted each asset, but channels merged from both files must be
            // sorted again inside each category.
            Collections.sort(category.getChannels(), new AlphabeticalChannelComparator());
        }
        return new ChannelLoadResult(categories, invalidLinksCount);
    }

    /**
     * Opens the asset, parses it with M3uParser and sorts the parsed list in place by lowercase
     * name; the returned report also carries the parser's invalid-link count, and an IOException
     * from open or parse propagates to the caller.
     */
    public ParseResult loadDefaultChannelsWithReport(Context context, String assetFileName) throws IOException {
        InputStream inputStream = context.getAssets().open(assetFileName);
        M3uParser parser = new M3uParser();
        ParseResult result = parser.parseWithReport(inputStream);
        Collections.sort(result.getChannels(), new AlphabeticalChannelComparator());
        return result;
    }

    /**
     * Sincroniza canais ao cache. Retorna invalidLinksCount.
     */
    public int syncToCache(Context context, boolean hideXxxChannels, boolean useDefault1, boolean useDefault2) {
        // Each enabled source is replaced as a whole: parse, filter, delete that source's rows,
        // then insert. The delete runs after the parse, so an IOException leaves the previous rows
        // in place and adds nothing to the count. A disabled source has its rows deleted.
        AppDatabase db = AppDatabase.getInstance(context);
        ChannelDao dao = db.channelDao();
        int invalidLinksCount = 0;
        if (useDefault1) {
            try {
                ParseResult result = loadDefaultChannelsWithReport(context, DEFAULT_ASSET);
                invalidLinksCount += result.getInvalidLinksCount();
                List<ChannelEntity> entities = new ArrayList<>();
                for (Channel channel : result.getChannels()) {
                    // Hidden channels are never written to the cache, so turning the flag off
                    // later shows them only after another sync.
                    if (hideXxxChannels && isAdultChannel(channel)) continue;
                    entities.add(new ChannelEntity(channel.getName(), channel.getUrl(), channel.getLogoUrl(), channel.getCategory(), SOURCE_DEFAULT_1));
                }
                dao.deleteBySource(SOURCE_DEFAULT_1);
                // When every channel was filtered out, the insert is skipped but the delete above
                // still leaves the source empty.
                if (!entities.isEmpty()) dao.insertAll(entities);
            } catch (IOException ignored) { }
        } else {
            dao.deleteBySource(SOURCE_DEFAULT_1);
        }
        if (useDefault2) {
            try {
                ParseResult result = loadDefaultChannelsWithReport(context, DEFAULT_ASSET_2);
                invalidLinksCount += result.getInvalidLinksCount();
                List<ChannelEntity> entities = new ArrayList<>();
                for (Channel channel : result.getChannels()) {
                    if (hideXxxChannels && isAdultChannel(channel)) continue;
                    entities.add(new ChannelEntity(channel.getName(), channel.getUrl(), channel.getLogoUrl(), channel.getCategory(), SOURCE_DEFAULT_2));
                }
                dao.deleteBySource(SOURCE_DEFAULT_2);
                if (!entities.isEmpty()) dao.insertAll(entities);
            } catch (IOException ignored) { }
        } else {
            dao.deleteBySource(SOURCE_DEFAULT_2);
        }
        return invalidLinksCount;
    }

    /**
     * Le canais do cache e retorna categorias. Deve ser chamado em background.
     */
    public ChannelLoadResult getCachedCategories(Context context, boolean hideXxxChannels, boolean useDefault1, boolean useDefault2) {
        // Same grouping and sorting as loadDefaultCategories, but built from cached rows of the
        // enabled sources.
        AppDatabase db = AppDatabase.getInstance(context);
        ChannelDao dao = db.channelDao();
        List<String> sources = new ArrayList<>();
        if (useDefault1) sources.add(SOURCE_DEFAULT_1);
        if (useDefault2) sources.add(SOURCE_DEFAULT_2);
        // With no source enabled, an empty result is returned without querying the database.
        if (sources.isEmpty()) return new ChannelLoadResult(new ArrayList<>(), 0);
        List<ChannelEntity> entities = dao.getChannelsBySources(sources);
        Map<String, ChannelCategory> categoryMap = new HashMap<>();
        for (ChannelEntity entity : entities) {
            Channel channel = entity.toChannel();
            // Filtering again here means rows cached while the flag was off are still hidden once
            // it is on.
            if (hideXxxChannels && isAdultChannel(channel)) continue;
            String categoryName = normalizeCategory(channel.getCategory());
            if (!categoryMap.containsKey(categoryName)) {
                categoryMap.put(categoryName, new ChannelCategory(categoryName));
            }
            categoryMap.get(categoryName).getChannels().add(channel);
        }
        List<ChannelCategory> categories = new ArrayList<>(categoryMap.values());
        Collections.sort(categories, new AlphabeticalCategoryComparator());
        for (ChannelCategory category : categories) {
            Collections.sort(category.getChannels(), new AlphabeticalChannelComparator());
        }
        // The cache stores no invalid-link count, so this path always reports 0.
        return new ChannelLoadResult(categories, 0);
    }

    /**
     * Verifica se existem canais no cache. Deve ser chamado em background.
     */
    public boolean hasCachedChannels(Context context, boolean useDefault1, boolean useDefault2) {
        AppDatabase db = AppDatabase.getInstance(context);
        ChannelDao dao = db.channelDao();
        List<String> sources = new ArrayList<>();
        if (useDefault1) sources.add(SOURCE_DEFAULT_1);
        if (useDefault2) sources.add(SOURCE_DEFAULT_2);
        if (sources.isEmpty()) return false;
        // True if at least one row exists for any enabled source.
        return dao.countBySources(sources) > 0;
    }

    /**
     * Normaliza texto para ordenacao alfabetica (minusculas).
     */
    private static String normalize(String text) {
        // A null name becomes "", so it sorts before every non-empty name.
        if (text == null) return "";
        return text.toLowerCase(Locale.getDefault());
    }

    private static class AlphabeticalCategoryComparator implements Comparator<ChannelCategory> {
        @Override
        public int compare(ChannelCategory a, ChannelCategory b) {
            // compareTo orders by UTF-16 code units, so "ávila" (á is 225) sorts after "zebra" (z
            // is 122); category names reach here already stripped of accents by normalizeCategory.
            return normalize(a.getName()).compareTo(normalize(b.getName()));
        }
    }

    private static class AlphabeticalChannelComparator implements Comparator<Channel> {
        @Override
        public int compare(Channel a, Channel b) {
            return normalize(a.getName()).compareTo(normalize(b.getName()));
        }
    }

    private String normalizeCategory(String category) {
        // Null or blank categories all collapse into OUTROS.
        if (category == null || category.trim().isEmpty()) {
            return "OUTROS";
        }
        // Trace: " Notícias  Brasil" is trimmed, split by NFD, stripped of combining marks, its
        // spaces collapsed and lowercased to "noticias brasil", which mapCategory turns into
        // NOTICIAS.
        String normalized = Normalizer.normalize(category.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.getDefault());
        normalized = mapCategory(normalized);
        // Mapped labels are already uppercase; unmatched names such as "musica" become "MUSICA"
        // here.
        return normalized.toUpperCase(Locale.getDefault());
    }

    /**
     * Public entry point so CustomChannelStorage places custom channels in the same category
     * buckets.
     */
    public String normalizeCategoryName(String category) {
        return normalizeCategory(category);
    }

    private String mapCategory(String lower) {
        // Substring checks, with the first rule that matches winning, so order matters: "filmes de
        // esporte" becomes ESPORTES because sport is checked before film, and any name containing
        // "doc" becomes DOCUMENTARIOS.
        if (containsAny(lower, "adult", "porno", "sex", "sexy", "+18", "18+")) return "ADULTO";
        if (containsAny(lower, "noticia", "news", "business news", "jornal", "jornalismo")) return "NOTICIAS";
        if (containsAny(lower, "esporte", "sport", "sports")) return "ESPORTES";
        if (containsAny(lower, "filme", "movies", "movie", "cinema")) return "FILMES";
        if (containsAny(lower, "serie", "series", "shows")) return "SERIES";
        if (containsAny(lower, "infantil", "kids", "desenho", "cartoon")) return "INFANTIL";
        if (containsAny(lower, "relig", "gospel", "catolic", "evangel")) return "RELIGIOSOS";
        if (containsAny(lower, "document", "doc")) return "DOCUMENTARIOS";
        // An unmatched name is returned lowercased; the caller uppercases it.
        return lower.trim();
    }

    private boolean containsAny(String source, String... needles) {
        for (String needle : needles) {
            if (source.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Both the name and the mapped category are checked. Trace: the category "Adultos +18" maps to
     * ADULTO, which lowercases to "adulto" and contains "adult"; a name like "Playboy TV" matches
     * on its own.
     */
    public boolean isAdultChannel(Channel channel) {
        String name = normalize(channel.getName());
        String category = normalize(normalizeCategory(channel.getCategory()));
        return containsAdultKeyword(name) || containsAdultKeyword(category);
    }

    private boolean containsAdultKeyword(String value) {
        // Plain substring matches on the lowercased text, so any word that contains one of these
        // keywords also counts.
        return value.contains("adult")
                || value.contains("porno")
                || value.contains("+18")
                || value.contains("18+")
                || value.contains("sex")
                || value.contains("sexy")
                || value.contains("playboy")
                || value.contains("penthouse");
    }
}
