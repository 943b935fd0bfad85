/*
 * Stand-in for the device's launcher: starts LanvaDex under Robolectric, its host on this machine.
 * It first starts ApiStandIn (the app's API and SportSRC) on 127.0.0.1, at the port given by
 * -Dlanvadex.stubs.port or a free one, and points the app at it. Robolectric creates the
 * application from the manifest (LanvaDexApp); this class then opens the
 * activity that the manifest names for MAIN/LAUNCHER, prints the texts that its screen shows and
 * saves a picture of it as target/lanvadex-inicio.png. It is started by the README's command:
 *     mvn -B -q test -Dtest=LanvaDexLauncher
 */
package com.lanvadex.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LanvaDexLauncher {

    @Test
    public void iniciar() throws Exception {
        ApiStandIn servidor = ApiStandIn.start(Integer.getInteger("lanvadex.stubs.port", 0));
        System.setProperty("lanvadex.api.url", servidor.baseUrl());
        System.setProperty("lanvadex.sportsrc.url", servidor.sportsrcUrl());
        System.setProperty("lanvadex.filmes.git.url", servidor.filmesGitUrl());
        System.out.println("Stand-in da API: " + servidor.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> tela = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(tela, launch).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("Aplicação: " + app.getClass().getName());
        System.out.println("Tela inicial: " + tela.getName());
        View raiz = activity.getWindow().getDecorView();
        imprimirTextos(raiz);

        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        File png = new File("target", "lanvadex-inicio.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagem da tela: " + png.getAbsolutePath());
        servidor.stop();
    }

    private static void imprimirTextos(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            String nome = view.getId() != View.NO_ID
                    ? view.getResources().getResourceEntryName(view.getId()) : "";
            String conteudo = texto.getText().length() > 0 ? texto.getText().toString()
                    : texto.getHint() != null ? "(" + texto.getHint() + ")" : "";
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + nome + ": " + conteudo);
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) imprimirTextos(grupo.getChildAt(i));
        }
    }
}
