package com.lanvadex.app.data;

import java.util.List;

/**
 * Categorias carregadas e a quantidade de links invalidos encontrados na leitura; a lista e
 * guardada como recebida.
 */
public class ChannelLoadResult {
    private final List<ChannelCategory> categories;
    private final int invalidLinksCount;

    public ChannelLoadResult(List<ChannelCategory> categories, int invalidLinksCount) {
        this.categories = categories;
        this.invalidLinksCount = invalidLinksCount;
    }

    public List<ChannelCategory> getCategories() {
        return categories;
    }

    public int getInvalidLinksCount() {
        return invalidLinksCount;
    }
}
