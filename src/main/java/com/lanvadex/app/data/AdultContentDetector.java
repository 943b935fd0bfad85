/*
 * Classifies a channel as adult from its category or its title: categories by upper-cased
 * substrings, titles by lower-cased substrings and then whole-word regexes.
 */
package com.lanvadex.app.data;

import java.util.Locale;
import java.util.regex.Pattern;

public final class AdultContentDetector {
    /**
     * A word edge is the start or end of the string or any character outside a-z and 0-9, so
     * "canal xxx" matches while "transmissao" does not.
     */
    private static final Pattern WORD_XXX = Pattern.compile("(?i)(^|[^a-z0-9])xxx([^a-z0-9]|$)");
    private static final Pattern WORD_TRANS = Pattern.compile("(?i)(^|[^a-z0-9])trans([^a-z0-9]|$)");

    private static final String[] TITLE_CONTAINS = new String[]{
            "[xxx]",
            "transexual",
            "adulto",
            "homossexual",
            "sexual",
            "sexo",
            "porno",
            "brasileirinhas",
            "[18]",
            "+18",
            "18+"
    };

    private AdultContentDetector() {
    }

    public static boolean isAdultContent(String title, String category) {
        return isAdultCategory(category) || isAdultTitle(title);
    }

    public static boolean isAdultCategory(String category) {
        // Null or blank input is never adult, so a channel with no category is judged by its title
        // alone.
        if (category == null || category.trim().isEmpty()) {
            return false;
        }

        String cat = category.toUpperCase(Locale.ROOT);
        return cat.contains("ADULTO")
                || cat.contains("+18")
                || cat.contains("18+")
                || cat.contains("XXX")
                || cat.contains("PORNO")
                || cat.contains("SEXO")
                || cat.contains("SEXUAL");
    }

    public static boolean isAdultTitle(String title) {
        if (title == null || title.trim().isEmpty()) {
            return false;
        }

        String t = title.trim().toLowerCase(Locale.ROOT);
        for (String token : TITLE_CONTAINS) {
            if (t.contains(token)) {
                return true;
            }
        }

        // Reached only when no listed substring matched; the regexes catch standalone words that
        // the substring list would miss.
        return WORD_XXX.matcher(t).find() || WORD_TRANS.matcher(t).find();
    }
}
