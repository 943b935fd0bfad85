package com.lanvadex.app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * Linha do cache de canais ao vivo.
 *
 * The key (url, source) holds a URL once per source; with REPLACE, a repeated URL in the same
 * source overwrites the earlier row. source is one of ChannelRepository's SOURCE_* tags.
 */
@Entity(tableName = "channel_cache",
        primaryKeys = {"url", "source"},
        indices = {@Index("source")})
public class ChannelEntity {

    public String name;
    @NonNull
    public String url;
    public String logoUrl;
    public String category;
    @NonNull
    public String source;

    public ChannelEntity() {
        this.url = "";
        this.source = "";
    }

    /**
     * A null url or source is stored as "", since both columns are NOT NULL.
     */
    @Ignore
    public ChannelEntity(String name, String url, String logoUrl, String category, String source) {
        this.name = name;
        this.url = url != null ? url : "";
        this.logoUrl = logoUrl;
        this.category = category;
        this.source = source != null ? source : "";
    }

    /** Converte para Channel; a fonte nao faz parte do canal. */
    public Channel toChannel() {
        return new Channel(name, url, logoUrl, category);
    }
}
