/*
 * Runs the app with ro.build.version.nemux set and AudioSystem's master volume held by
 * ShadowMasterVolume, then checks what intents, drags and taps do to that volume, the mute, the
 * saved preferences and the panel. In this mode the app's volume runs 0..100 against AudioSystem's
 * 0..1, as 37 becomes 0.37. Host.reset runs before each test. idleFor advances the main looper's
 * clock, which is the only way the panel's hide timer fires.
 */
package com.obbedex.audio;

import static com.obbedex.audio.Host.click;
import static com.obbedex.audio.Host.deliver;
import static com.obbedex.audio.Host.drag;
import static com.obbedex.audio.Host.prefs;
import static com.obbedex.audio.Host.sent;
import static com.obbedex.audio.Host.slider;
import static com.obbedex.audio.Host.sliderValue;
import static com.obbedex.audio.Host.speaker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioSystem;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;

import com.obbedex.audio.stubs.ShadowMasterVolume;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.List;

/**
 * Nemux mode, on the stand-in for the device's master volume. Its JVM of its own loads the app's
 * classes after the property is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NemuxTest.App.class, shadows = ShadowMasterVolume.class)
public class NemuxTest {

    public static class App extends ApplicationLoader {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the startup already sees it; the first test checks that
            // VolControlHelper.IS_NEMUX reads true.
            SystemProperties.set("ro.build.version.nemux", "true");
            super.onCreate();
        }
    }

    private final VolControlHelper helper = VolControlHelper.mInstance;

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due, such as the hide timer;
     * Host.run's idle runs only what is due now.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstStartSetsFullVolumeAndLaterStartsReapplyTheSavedOne() {
        assertTrue(VolControlHelper.IS_NEMUX);
        // The first start gives full volume, 1.0, and records default_volume_initialized; then a
        // saved master_volume of 0 and a second onCreate give volume 0 and a master mute.
        assertEquals(1.0f, AudioSystem.getMasterVolume(), 0.0f);
        assertTrue(prefs("master_default_volume").getBoolean("default_volume_initialized", false));
        // commit writes at once, so the next onCreate reads the 0.
        prefs("master_default_volume").edit().putInt("master_volume", 0).commit();
        ApplicationLoader.getApp().onCreate();
        assertEquals(0, helper.getMasterVolume());
        assertTrue(AudioSystem.getMasterMute());
    }

    @Test
    public void showPanelShowsOnceAndHidesAfterThreeSeconds() {
        deliver("SHOW_PANEL");
        View panel = VolControlPanel.mInstance.getDialogView();
        // Opening sends WINDOW_STATUS true once; reading sent() also drains it, so the second
        // SHOW_PANEL can be checked for sending nothing.
        assertEquals(List.of("WINDOW_STATUS=true"), sent());
        assertEquals(100.0f, sliderValue(), 0.0f);
        assertEquals(R.drawable.speaker_open_nemux, speaker());
        WindowManager.LayoutParams params = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // In this mode the window has these fixed pixel values, where the default-mode test reads
        // dimension resources instead.
        assertEquals(478, params.width);
        assertEquals(80, params.height);
        assertEquals(5, params.y);
        deliver("SHOW_PANEL");
        // A second SHOW_PANEL on the same display keeps the same view instead of building a new
        // one.
        assertSame(panel, VolControlPanel.mInstance.getDialogView());
        assertEquals(List.of(), sent());
        // After 3000 ms with no tap the panel hides and WINDOW_STATUS false is sent.
        idleFor(3000);
        assertNull(slider());
        assertTrue(sent().contains("WINDOW_STATUS=false"));
    }

    @Test
    public void newFocusedDisplayHidesAndReshowsThePanelThere() {
        deliver("SHOW_PANEL");
        int display = ShadowDisplayManager.addDisplay("w640dp-h360dp-land");
        // The panel follows the display id in this property; here it is set to a display just
        // added.
        SystemProperties.set("nemud.current.focused_display", String.valueOf(display));
        // Drains earlier intents so that only those of the move are checked below.
        sent();
        deliver("SHOW_PANEL");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(display, dialog.getContext().getDisplay().getDisplayId());
        List<String> windowStatus = sent();
        // Other actions may be sent on a move, so only window status ones are kept: the old panel
        // must be reported hidden before the new one shows.
        windowStatus.removeIf(action -> !action.startsWith("WINDOW_STATUS"));
        assertEquals(List.of("WINDOW_STATUS=false", "WINDOW_STATUS=true"), windowStatus);
        // The offset here is 3, against 5 on the default display, so it depends on the display.
        assertEquals(3, dialog.getWindow().getAttributes().y);

        // With no display of id 99 the panel goes back to display 0.
        SystemProperties.set("nemud.current.focused_display", "99");
        deliver("SHOW_PANEL");
        assertEquals(0, ShadowDialog.getLatestDialog().getContext().getDisplay().getDisplayId());
    }

    @Test
    public void dragSetsFlooredVolumeAndZeroMutes() {
        deliver("SHOW_PANEL");
        sent();
        // Whatever value a third of the width gives, the volume is its floor, as 32.7 gives 32.
        drag(slider().getWidth() / 3.0f);
        assertEquals((int) Math.floor(sliderValue()), helper.getMasterVolume());
        // x 0 is left of the inset track start, so the value clamps to 0, which mutes and sends
        // MUTE_STATE_CHANGED once.
        drag(0);
        assertTrue(AudioSystem.getMasterMute());
        assertEquals(0, helper.getMasterVolume());
        assertEquals(R.drawable.speaker_close_nemux, speaker());
        assertEquals(List.of("MUTE_STATE_CHANGED"), sent());
        // The full width lies past the track end and clamps to 100, which unmutes.
        drag(slider().getWidth());
        assertFalse(AudioSystem.getMasterMute());
        assertEquals(100, helper.getMasterVolume());
        assertEquals(R.drawable.speaker_open_nemux, speaker());
    }

    @Test
    public void speakerTogglesMasterMuteAndTellsOfUnmute() {
        deliver("SHOW_PANEL");
        sent();
        // A tap on the speaker wrapper sets the master mute, and the icon follows it.
        click(R.id.speaker_wrapper);
        assertTrue(AudioSystem.getMasterMute());
        assertEquals(R.drawable.speaker_close_nemux, speaker());
        assertEquals(List.of("MUTE_STATE_CHANGED"), sent());
        click(R.id.speaker_wrapper);
        assertFalse(AudioSystem.getMasterMute());
        assertEquals(100, helper.getMasterVolume());
        assertEquals(R.drawable.speaker_open_nemux, speaker());
        // contains rather than equals, because the unmute may send more than CHANGE_TO_UNMUTE.
        assertTrue(sent().contains("CHANGE_TO_UNMUTE"));
    }

    @Test
    public void tapOnPanelRestartsTimerAndDismissSavesVolume() {
        deliver("SHOW_PANEL");
        idleFor(2000);
        // At 2000 ms a tap restarts the 3000 ms wait: 2000 ms more leaves the panel up and 1000
        // after that hides it.
        click(R.id.panel);
        idleFor(2000);
        assertNotNull(slider());
        idleFor(1000);
        assertNull(slider());

        deliver("SHOW_PANEL");
        deliver("VOLUME_CHANGED:volume=37");
        // A dismiss not caused by the timer must still save the 37 set while the panel showed; it
        // runs in Host.run so that all it starts has finished before the prefs are read.
        Host.run(() -> ShadowDialog.getLatestDialog().dismiss());
        assertNull(slider());
        assertEquals(37, prefs("master_default_volume").getInt("master_volume", -1));
    }

    @Test
    public void volumeChangeSetsMasterVolumeAndZeroAndFlagToggleMute() {
        deliver("VOLUME_CHANGED:volume=37");
        // 37 is written to AudioSystem as 0.37 and read back by the helper as 37.
        assertEquals(0.37f, AudioSystem.getMasterVolume(), 0.0f);
        assertEquals(37, helper.getMasterVolume());
        deliver("VOLUME_CHANGED:volume=0");
        assertTrue(AudioSystem.getMasterMute());
        // 1061, which is 37 with 1024 or-ed in, unmutes after the 0 muted.
        deliver("VOLUME_CHANGED:volume=" + (1024 | 37));
        assertFalse(AudioSystem.getMasterMute());
    }

    @Test
    public void muteAndUnmuteSaveTheState() {
        deliver("VOLUME_CHANGED:volume=37");
        // Muting saves the volume of that moment, 37, under master_volume_before_unmute, and the
        // mute under master_mute_state.
        deliver("VOLUME_MUTE:ifMute=true");
        assertTrue(AudioSystem.getMasterMute());
        assertEquals(37, prefs("master_volume_before_unmute").getInt("volume", -1));
        assertTrue(prefs("master_mute_state").getBoolean("mute", false));
        deliver("VOLUME_MUTE:ifMute=false");
        assertFalse(AudioSystem.getMasterMute());
        // Unmuting writes the volume to master_default_volume, the value that a later start
        // reapplies, as in the first test.
        assertEquals(37, prefs("master_default_volume").getInt("master_volume", -1));
    }

    @Test
    public void disableMutesAndEnableRestoresTheStateBefore() {
        deliver("DISABLE_AUDIO:ifDisable=true");
        assertTrue(AudioSystem.getMasterMute());
        // Enabling unmutes and removes the saved mute key instead of storing false.
        deliver("DISABLE_AUDIO:ifDisable=false");
        assertFalse(AudioSystem.getMasterMute());
        assertFalse(prefs("master_mute_state").contains("mute"));
    }
}
