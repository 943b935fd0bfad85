package com.lanvadex.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Copia em memoria (por processo) das categorias do Ao Vivo.
 *
 * Written from the loader thread and read from the main thread, so every method is synchronized.
 * setCategories keeps its own snapshot (new category objects and lists holding the same Channel
 * objects), so later changes to the caller's lists do not reach the cache.
 */
public final class ChannelListCache {

    private static final ChannelListCache INSTANCE = new ChannelListCache();

    private List<ChannelCategory> categories;

    private ChannelListCache() {
    }

    public static ChannelListCache getInstance() {
        return INSTANCE;
    }

    /** A null list clears the cache. */
    public synchronized void setCategories(List<ChannelCategory> newCategories) {
        if (newCategories == null) {
            categories = null;
            return;
        }
        List<ChannelCategory> copy = new ArrayList<>(newCategories.size());
        for (ChannelCategory category : newCategories) {
            ChannelCategory newCategory = new ChannelCategory(category.getName());
            newCategory.getChannels().addAll(category.getChannels());
            copy.add(newCategory);
        }
        categories = copy;
    }

    /** Returns the cached categories, or null when nothing is cached. */
    public synchronized List<ChannelCategory> getCategories() {
        return categories;
    }

    /** True when at least one category is cached. */
    public synchronized boolean hasData() {
        return categories != null && !categories.isEmpty();
    }

    public synchronized void clear() {
        categories = null;
    }
}
