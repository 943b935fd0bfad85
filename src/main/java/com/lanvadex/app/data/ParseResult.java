/*
 * Holds the channels an M3U parse accepted together with the count of link lines it rejected as
 * non-http.
 */
package com.lanvadex.app.data;

import java.util.List;

public class ParseResult {
    private final List<Channel> channels;
    private final int invalidLinksCount;

    public ParseResult(List<Channel> channels, int invalidLinksCount) {
        this.channels = channels;
        this.invalidLinksCount = invalidLinksCount;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public int getInvalidLinksCount() {
        return invalidLinksCount;
    }
}
