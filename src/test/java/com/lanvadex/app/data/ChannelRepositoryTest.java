/*
 * Checks ChannelRepository's Room-backed channel cache: rows written straight into the channel
 * table are read back as sorted categories, filtered by the source flags, and removed by
 * syncToCache once a source is switched off. Every database call goes through emThread because
 * Room refuses the main thread. nomesCategorias and nomesCanais flatten the results into plain
 * name lists for comparison.
 */
package com.lanvadex.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ChannelRepositoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ChannelRepository repo = new ChannelRepository();

    @Test
    public void cacheAgrupaPorCategoriaNormalizadaOrdenaEApagaFonteDesligada() throws Exception {
        // As linhas sao as que o syncToCache grava (ainda nao ha asset de lista padrao).
        emThread(() -> {
            // The expected results show categories uppercased and stripped of accents and extra
            // spaces: "Notícias" becomes NOTICIAS, "  business   news " lands in NOTICIAS too, and
            // a blank category falls into OUTROS. Rádio is the only row from the second source.
            AppDatabase.getInstance(ctx).channelDao().insertAll(Arrays.asList(
                    new ChannelEntity("Globo News", "http://h/1", null, "Notícias", ChannelRepository.SOURCE_DEFAULT_1),
                    new ChannelEntity("cnn", "http://h/2", null, "  business   news ", ChannelRepository.SOURCE_DEFAULT_1),
                    new ChannelEntity("SporTV", "http://h/3", null, "Esportes", ChannelRepository.SOURCE_DEFAULT_1),
                    new ChannelEntity("Zeta", "http://h/4", null, " ", ChannelRepository.SOURCE_DEFAULT_1),
                    new ChannelEntity("Rádio", "http://h/5", null, "Música", ChannelRepository.SOURCE_DEFAULT_2)));
            return null;
        });

        // With both source flags true all five rows are read, and the categories come back in
        // alphabetical order.
        List<ChannelCategory> ambas = emThread(() -> repo.getCachedCategories(ctx, false, true, true).getCategories());
        assertEquals(Arrays.asList("ESPORTES", "MUSICA", "NOTICIAS", "OUTROS"), nomesCategorias(ambas));
        // Ordem dos canais ignora maiusculas: "cnn" antes de "Globo News".
        assertEquals(Arrays.asList("cnn", "Globo News"), nomesCanais(ambas.get(2)));
        assertEquals(Collections.singletonList("Zeta"), nomesCanais(ambas.get(3)));

        // Leitura so da fonte 1 nao traz as linhas da fonte 2.
        List<ChannelCategory> soUm = emThread(() -> repo.getCachedCategories(ctx, false, true, false).getCategories());
        // MUSICA drops out because its only channel comes from the second source.
        assertEquals(Arrays.asList("ESPORTES", "NOTICIAS", "OUTROS"), nomesCategorias(soUm));

        // Como o app faz (LiveActivity): sincroniza com a fonte 2 desligada; as linhas dela somem.
        assertTrue(emThread(() -> repo.hasCachedChannels(ctx, false, true)));
        emThread(() -> repo.syncToCache(ctx, false, true, false));
        assertFalse(emThread(() -> repo.hasCachedChannels(ctx, false, true)));
        // With only the second source enabled nothing is left, since the sync deleted its rows.
        assertTrue(emThread(() -> repo.getCachedCategories(ctx, false, false, true).getCategories()).isEmpty());
    }

    /** Room recusa a thread principal: roda numa thread de trabalho, como no app. */
    private static <T> T emThread(Callable<T> tarefa) throws Exception {
        // A new single-thread executor per call; get() blocks until the task ends and rethrows its
        // failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(tarefa).get();
    }

    private static List<String> nomesCategorias(List<ChannelCategory> categorias) {
        List<String> out = new ArrayList<>();
        for (ChannelCategory c : categorias) out.add(c.getName());
        return out;
    }

    private static List<String> nomesCanais(ChannelCategory categoria) {
        List<String> out = new ArrayList<>();
        for (Channel c : categoria.getChannels()) out.add(c.getName());
        return out;
    }
}
