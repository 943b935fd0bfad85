package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void loginPeloFormularioAbreHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("cliente@lanvadex.test");
        ((EditText) login.findViewById(R.id.login_senha)).setText("cliente123");
        login.findViewById(R.id.login_entrar).performClick();

        StandInRule.esperar(login::isFinishing);
        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), proxima.getComponent().getClassName());
    }
}
