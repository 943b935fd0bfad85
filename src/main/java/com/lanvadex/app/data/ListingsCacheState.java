package com.lanvadex.app.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Contador global de "geração" usado para invalidar caches locais de listagens.
 */
public final class ListingsCacheState {
    private static final AtomicLong GENERATION = new AtomicLong(0L);

    private ListingsCacheState() {}

    /**
     * Atomic across threads. The first call returns 1, because the counter starts at 0.
     */
    public static long bump() {
        return GENERATION.incrementAndGet();
    }

    public static long current() {
        return GENERATION.get();
    }
}
