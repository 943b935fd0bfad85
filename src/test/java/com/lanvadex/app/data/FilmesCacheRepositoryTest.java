/*
 * Checks that FilmesCacheRepository keeps films per source name, returns each source's list sorted
 * by name, and that calling replaceBySource again for a source swaps its whole list without
 * touching other sources. All repository calls run on one worker thread because Room refuses the
 * main thread, and the three lists read there are compared by film name on the test thread.
 */
package com.lanvadex.app.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FilmesCacheRepositoryTest {

    @Test
    public void guardaPorFonteOrdenadoPorNomeESubstitui() throws Exception {
        // Room recusa a thread principal: o repositório roda numa thread de trabalho, como no app.
        List<List<Filme>> lidos = Executors.newSingleThreadExecutor().submit(() -> {
            FilmesCacheRepository repo = new FilmesCacheRepository(RuntimeEnvironment.getApplication());
            // Inserted as Zorro then Amelie, so getting Amelie first shows sorting by name, not by
            // id or insertion order.
            repo.replaceBySource("lista_a", Arrays.asList(
                    new Filme(2, "Zorro", "http://h/z.mp4", "", "Acao", 0),
                    new Filme(1, "Amelie", "http://h/a.mp4", "", "Drama", 1)));
            repo.replaceBySource("lista_b", Collections.singletonList(
                    new Filme(3, "Matrix", "http://h/m.mp4", "", "Ficcao", 0)));
            // Read before the replacement so the original list can be compared afterwards.
            List<Filme> primeiro = repo.getBySource("lista_a");
            repo.replaceBySource("lista_a", Collections.singletonList(
                    new Filme(4, "Bravura", "http://h/b.mp4", "", "Acao", 0)));
            // lista_b is read after lista_a was replaced, showing the replacement stays inside its
            // own source.
            return Arrays.asList(primeiro, repo.getBySource("lista_a"), repo.getBySource("lista_b"));
        }).get();

        assertEquals(Arrays.asList("Amelie", "Zorro"), nomes(lidos.get(0)));
        assertEquals(Collections.singletonList("Bravura"), nomes(lidos.get(1)));
        assertEquals(Collections.singletonList("Matrix"), nomes(lidos.get(2)));
    }

    private static List<String> nomes(List<Filme> filmes) {
        String[] out = new String[filmes.size()];
        for (int i = 0; i < out.length; i++) out[i] = filmes.get(i).getNome();
        return Arrays.asList(out);
    }
}
