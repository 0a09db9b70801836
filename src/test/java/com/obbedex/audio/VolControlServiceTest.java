/*
 * Checks what startup and each intent to VolControlService do to VolControlHelper's volume and
 * mute and to the preferences master_default_volume, master_mute_state and
 * master_volume_before_unmute, in default mode. Later startups are made by calling onCreate again
 * on the same application. Intents go through Host.deliver, so the service's worker has finished
 * before each assertion, and sent() lists what the app started, with Host.reset draining it first.
 */
package com.obbedex.audio;

import static com.obbedex.audio.Host.deliver;
import static com.obbedex.audio.Host.prefs;
import static com.obbedex.audio.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's start and the intents that the host sends to VolControlService, in default mode. */
@RunWith(RobolectricTestRunner.class)
public class VolControlServiceTest {

    private final VolControlHelper helper = VolControlHelper.mInstance;

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void firstStartSetsAndRecordsDefaultVolume() {
        // The first start sets 15 and marks default_volume_initialized.
        assertEquals(15, helper.getMasterVolume());
        assertTrue(prefs("master_default_volume").getBoolean("default_volume_initialized", false));
    }

    @Test
    public void laterStartKeepsVolumeAndRestoresSavedMute() {
        helper.setMasterVolume(5);
        prefs("master_mute_state").edit().putBoolean("mute", true).commit();
        // On a later start the saved mute is applied and announced once with MUTE_STATE_CHANGED,
        // while volume 5 is kept.
        ApplicationLoader.getApp().onCreate();
        assertTrue(helper.isMasterMute());
        assertEquals(5, helper.getMasterVolume());
        assertEquals(List.of("MUTE_STATE_CHANGED"), sent());
    }

    @Test
    public void startAtZeroVolumeRaisesItToTwoThirdsAndMutes() {
        helper.setMasterVolume(0);
        // A start at volume 0 raises it to 10, two thirds of 15, and mutes.
        ApplicationLoader.getApp().onCreate();
        assertTrue(helper.isMasterMute());
        assertEquals(10, helper.getMasterVolume());
    }

    @Test
    public void volumeChangeSetsVolumeAndUnmutesToTheEarlierLevel() {
        deliver("VOLUME_CHANGED:volume=9");
        assertEquals(9, helper.getMasterVolume());
        // After this direct mute, a change to 4 unmutes to the level before the mute, 9, and not
        // to the 4 it carries.
        helper.setMasterMute(true);
        deliver("VOLUME_CHANGED:volume=4");
        assertFalse(helper.isMasterMute());
        assertEquals(9, helper.getMasterVolume());
        assertTrue(sent().contains("MUTE_STATE_CHANGED"));
    }

    @Test
    public void volumeZeroMutesAndTheFlagUnmutes() {
        deliver("VOLUME_CHANGED:volume=0");
        assertTrue(helper.isMasterMute());
        // 1027, which is 3 with 1024 or-ed in, unmutes to 15 and does not set 3.
        deliver("VOLUME_CHANGED:volume=" + (1024 | 3));
        assertFalse(helper.isMasterMute());
        assertEquals(15, helper.getMasterVolume());
    }

    @Test
    public void missingOrNegativeVolumeIsIgnored() {
        // A missing and a negative volume both change nothing and send nothing; reset's drain
        // makes the empty list exact.
        deliver("VOLUME_CHANGED");
        deliver("VOLUME_CHANGED:volume=-3");
        assertEquals(15, helper.getMasterVolume());
        assertFalse(helper.isMasterMute());
        assertEquals(List.of(), sent());
    }

    @Test
    public void volumeChangeWhilePanelShowsMovesTheSlider() {
        deliver("SHOW_PANEL");
        // While the panel shows, a change moves the slider to the same number, and 0 moves it to 0
        // as it mutes.
        deliver("VOLUME_CHANGED:volume=6");
        assertEquals(6.0f, Host.sliderValue(), 0.0f);
        assertEquals(6, helper.getMasterVolume());
        deliver("VOLUME_CHANGED:volume=0");
        assertEquals(0.0f, Host.sliderValue(), 0.0f);
        assertTrue(helper.isMasterMute());
    }

    @Test
    public void muteSavesVolumeAndStateAndUnmuteClearsIt() {
        deliver("VOLUME_MUTE:ifMute=true");
        assertTrue(helper.isMasterMute());
        // Muting at the default records 15; the default of -1 makes an unwritten key fail the
        // assertion.
        assertEquals(15, prefs("master_volume_before_unmute").getInt("volume", -1));
        assertTrue(prefs("master_mute_state").getBoolean("mute", false));
        assertTrue(sent().contains("MUTE_STATE_CHANGED"));
        deliver("VOLUME_MUTE:ifMute=false");
        assertFalse(helper.isMasterMute());
        // Unmuting removes the mute key rather than storing false.
        assertFalse(prefs("master_mute_state").contains("mute"));
    }

    @Test
    public void muteWithCancelUnmuteRestoresTheSavedVolume() {
        // Written with commit so that it is in place before the intent is handled; with
        // ifCancelUnmute, muting also sets the volume to this 7.
        prefs("master_volume_before_unmute").edit().putInt("volume", 7).commit();
        deliver("VOLUME_MUTE:ifMute=true,ifCancelUnmute=true");
        assertTrue(helper.isMasterMute());
        assertEquals(7, helper.getMasterVolume());
    }

    @Test
    public void disableMutesAndEnableRestoresTheStateBefore() {
        deliver("DISABLE_AUDIO:ifDisable=true");
        assertTrue(helper.isMasterMute());
        assertTrue(prefs("master_mute_state").getBoolean("mute", false));
        deliver("DISABLE_AUDIO:ifDisable=false");
        assertFalse(helper.isMasterMute());
        assertFalse(prefs("master_mute_state").contains("mute"));

        // A mute that was on before disabling stays on after enabling, so enabling returns to the
        // earlier state instead of always unmuting.
        helper.setMasterMute(true);
        deliver("DISABLE_AUDIO:ifDisable=true");
        deliver("DISABLE_AUDIO:ifDisable=false");
        assertTrue(helper.isMasterMute());
    }

    @Test
    public void bindHandsBackABinder() {
        VolControlService service = Robolectric.buildService(VolControlService.class).create().get();
        // Start's BIND prints the result of this same call.
        assertTrue(service.onBind(new Intent()) instanceof Binder);
    }
}
