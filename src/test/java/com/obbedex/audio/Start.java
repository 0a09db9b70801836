/*
 * Prints the app's state instead of asserting it: the one test prints Host.state before any intent
 * and after each word of the intents property, in order. Words split on runs of whitespace, and an
 * empty property gives one empty word, which is skipped.
 */
package com.obbedex.audio;

import android.content.Intent;
import android.os.SystemProperties;

import com.obbedex.audio.stubs.ShadowMasterVolume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, with Robolectric as Android: it creates ApplicationLoader from the manifest, delivers
 * each intent of -Dintents to VolControlService and prints the state after it; BIND binds to the
 * service. -Dnemux=true sets ro.build.version.nemux before the app starts. Run it with
 * mvn -q test -Dtest=Start -Dintents="SHOW_PANEL VOLUME_CHANGED:volume=9 VOLUME_MUTE:ifMute=true BIND"
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.App.class, shadows = ShadowMasterVolume.class)
public class Start {

    public static class App extends ApplicationLoader {
        @Override
        public void onCreate() {
            // Boolean.getBoolean reads a JVM system property and is true only for the text true,
            // in any case.
            if (Boolean.getBoolean("nemux")) {
                SystemProperties.set("ro.build.version.nemux", "true");
            }
            super.onCreate();
        }
    }

    @Test
    public void start() {
        System.out.println("start: " + Host.state());
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (word.equals("BIND")) {
                // BIND builds a fresh created service, apart from those deliver starts, and prints
                // what onBind returns instead of the state.
                VolControlService service = Robolectric.buildService(VolControlService.class).create().get();
                System.out.println(word + ": onBind gave " + service.onBind(new Intent()));
            } else if (!word.isEmpty()) {
                Host.deliver(word);
                System.out.println(word + ": " + Host.state());
            }
        }
    }
}
