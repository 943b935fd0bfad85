package com.lanvadex.app.data;

/**
 * Canal personalizado do usuario, salvo em JSON (Gson) na preferencia custom_channels_json e
 * lido do asset custom_channels_default.json.
 *
 * The field names are the JSON keys: id, number, name, url, category, logoUrl, enabled. Renaming
 * one leaves the stored value unread.
 */
public class CustomChannel {
    private String id;
    private int number;
    private String name;
    private String url;
    private String category;
    private String logoUrl;
    /**
     * A Boolean rather than a boolean: Gson does not run a constructor, so an entry saved without
     * "enabled" leaves this null, and null counts as enabled.
     */
    private Boolean enabled;

    public CustomChannel(String id, int number, String name, String url, String category,
                         String logoUrl, boolean enabled) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.url = url;
        this.category = category;
        this.logoUrl = logoUrl;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    /** Pode ser null (sem logo). */
    public String getLogoUrl() {
        return logoUrl;
    }

    /** Ativo quando "enabled" e true ou esta ausente. */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
