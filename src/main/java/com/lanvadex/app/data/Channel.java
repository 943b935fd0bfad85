package com.lanvadex.app.data;

/**
 * Canal ao vivo: nome, URL do stream, logo e categoria.
 * Os valores sao guardados como recebidos (a categoria pode vir sem normalizacao).
 */
public class Channel {
    private final String name;
    private final String url;
    private final String logoUrl;
    private final String category;

    public Channel(String name, String url, String logoUrl, String category) {
        this.name = name;
        this.url = url;
        this.logoUrl = logoUrl;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** Pode ser null quando o canal nao tem logo. */
    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategory() {
        return category;
    }
}
