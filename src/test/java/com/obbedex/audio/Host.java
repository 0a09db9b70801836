/*
 * Every helper runs its work through run, which runs it on the main thread, idles Robolectric's
 * main looper and joins each new non-daemon thread, repeating until a pass finds none, so the
 * app's posted work and threads are done before anything is read. deliver builds an intent with
 * intent, drives VolControlService through create, start and destroy, and drains its worker looper
 * in between. sent, state, slider and sliderValue read the results afterwards, and reset puts the
 * shared singletons back before each test.
 */
package com.obbedex.audio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obbedex.audio.widget.RangeSeekBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Android's part, for the start and the tests: delivers intents to VolControlService as the system
 * does, runs the main looper and waits for the threads that the app starts, so that what is read
 * afterwards is settled.
 */
final class Host {

    private Host() {
    }

    /** "VOLUME_MUTE:ifMute=true,ifCancelUnmute=false" becomes that action with those extras. */
    static Intent intent(String word) {
        // The limit of 2 makes only the first colon divide the action from its extras, and a word
        // with no colon gets no extras. Example: "VOLUME_CHANGED:volume=9" becomes action
        // com.obbedex.audio.action.VOLUME_CHANGED with the int extra volume 9.
        String[] parts = word.split(":", 2);
        Intent intent = new Intent("com.obbedex.audio.action." + parts[0]);
        if (parts.length > 1) {
            for (String extra : parts[1].split(",")) {
                String[] pair = extra.split("=", 2);
                // Only the exact words true and false become boolean extras. Any other value must
                // parse as an int or parseInt throws, and an extra with no = throws an index error
                // on pair[1].
                if ("true".equals(pair[1]) || "false".equals(pair[1])) {
                    intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                } else {
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                }
            }
        }
        return intent;
    }

    /** Starts the service for the intent, lets its worker handle it, then stops the service. */
    static void deliver(String word) {
        run(() -> {
            // Threads alive now are remembered, so the loop below idles only the worker that this
            // service starts.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            IntentServiceController<VolControlService> service =
                    Robolectric.buildIntentService(VolControlService.class, intent(word)).create();
            // Flags 0 and start id 1; the intent is queued to the service's worker and is handled
            // only when that worker's looper is idled below.
            service.startCommand(0, 1);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new HandlerThreads are idled here; run skips such threads because their
                // loopers do not end by themselves, so joining one would never return.
                if (!before.contains(thread) && thread instanceof HandlerThread) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            // destroy quits the worker's looper once its intent is handled, so no worker outlives
            // a deliver.
            service.destroy();
        });
    }

    /** Runs a person's or the host's action on the main thread, then lets all it started finish. */
    static void run(Runnable action) {
        // Any thread missing from this snapshot afterwards was started by the action or by what
        // the looper ran.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        boolean waited = true;
        // Repeats because idling the looper can start threads and joined threads can post
        // messages; it stops after a pass that joined nothing.
        while (waited) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Daemon threads and HandlerThreads are left alone, since waiting on them could
                // last forever, and threads that already ended are passed over.
                if (!before.contains(thread) && !thread.isDaemon()
                        && !(thread instanceof HandlerThread) && thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // An interrupt fails the test rather than leaving its threads unsettled.
                        throw new AssertionError(e);
                    }
                    waited = true;
                }
            }
        }
    }

    /** The actions (without their prefix) and status extras sent to the host's service since last asked. */
    static List<String> sent() {
        List<String> sent = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so each call lists only what was
        // started since the last one.
        while ((intent = shadowOf(ApplicationLoader.getApp()).getNextStartedService()) != null) {
            String action = intent.getAction().replace("mumu.audio.action.", "");
            // With the prefix removed, an action WINDOW_STATUS that carries status true is listed
            // as WINDOW_STATUS=true, and one with no status extra as the bare action.
            sent.add(intent.hasExtra("status") ? action + "=" + intent.getBooleanExtra("status", false) : action);
        }
        return sent;
    }

    /** Brings the app's singletons, which outlive a test, back to an unmuted app with no panel. */
    static void reset() {
        run(() -> {
            VolControlHelper.mInstance.setMasterMute(false);
            VolControlPanel.mInstance.hideVolumePanel();
        });
        // Drains what reset itself made the app send, so a test's first sent() sees only its own
        // intents.
        sent();
    }

    /** A person's tap on the panel's view with this id. */
    static void click(int id) {
        run(() -> VolControlPanel.mInstance.getDialogView().findViewById(id).performClick());
    }

    /** A person's drag of the slider's thumb to x. */
    static void drag(float x) {
        RangeSeekBar slider = slider();
        run(() -> {
            // DOWN falls through into MOVE in RangeSeekBar, so the value is set twice at the same
            // x, between one start and one stop of tracking.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // The y is only there to fall on the view; RangeSeekBar reads nothing but x.
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.getHeight() / 2f, 0));
            }
        });
    }

    /** The drawable resource that the panel's speaker shows. */
    static int speaker() {
        ImageView speaker = VolControlPanel.mInstance.getDialogView().findViewById(R.id.speaker);
        // Robolectric's drawable shadow keeps the resource id the drawable was made from, which
        // tests compare with R.drawable constants.
        return shadowOf(speaker.getDrawable()).getCreatedFromResId();
    }

    static SharedPreferences prefs(String name) {
        return ApplicationLoader.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The panel's slider, or null while no panel shows. */
    static RangeSeekBar slider() {
        View panel = VolControlPanel.mInstance.getDialogView();
        // getDialogView being null is how every caller tells that no panel shows.
        return panel == null ? null : (RangeSeekBar) panel.findViewById(R.id.seekBar);
    }

    /** The slider's value; RangeSeekBar has no getter, as the app reads it only through its listener. */
    static float sliderValue() {
        try {
            // The private field is read by its name, so renaming mValue breaks every test that
            // reads the slider; with no panel, slider() is null and getFloat throws
            // NullPointerException.
            Field value = RangeSeekBar.class.getDeclaredField("mValue");
            value.setAccessible(true);
            return value.getFloat(slider());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A one-line account of the app's state and what it sent. */
    static String state() {
        VolControlHelper helper = VolControlHelper.mInstance;
        boolean muted = helper.isMasterMute();
        // The slider is read only while a panel shows, and sent() drains its queue, so calling
        // state twice lists each sent intent only once.
        return "volume " + helper.getMasterVolume() + "/" + helper.getMasterMaxVolume()
                + (muted ? ", muted" : ", unmuted")
                + (slider() == null ? ", no panel" : ", panel shows, slider at " + sliderValue())
                + ", sent " + sent();
    }
}
