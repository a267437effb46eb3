package br.com.norvirix.cineflow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cinemaws.CinemaWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: MainActivity launched as Android launches it
 * (MAIN/LAUNCHER), printing the screen that opened. With -Dstub=true the web-service stand-in
 * (stubs/) is started first and its address saved as "wslink". Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("stub")) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    .edit().putString("wslink", CinemaWebService.start(0).url()).commit();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("br.com.norvirix.cineflow", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tela aberta: " + activity.tvNomeTela.getText());
    }
}
