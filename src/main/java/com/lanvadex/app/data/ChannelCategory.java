package com.lanvadex.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Categoria de canais ao vivo.
 */
public class ChannelCategory {
    private final String name;
    private final List<Channel> channels = new ArrayList<>();

    public ChannelCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The live, mutable list: callers add channels to it and sort it in place.
     */
    public List<Channel> getChannels() {
        return channels;
    }
}
