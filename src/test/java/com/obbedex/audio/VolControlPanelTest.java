/*
 * Exercises the panel in default mode, without the nemux property, where the start volume is 15
 * and a drag to the full width also gives 15. Each test opens the panel with SHOW_PANEL, acts
 * through Host's click and drag, and reads the slider's private value, the speaker's drawable id
 * and the dialog's window. Host.reset before each test undoes mute and panel left by the one
 * before.
 */
package com.obbedex.audio;

import static com.obbedex.audio.Host.click;
import static com.obbedex.audio.Host.deliver;
import static com.obbedex.audio.Host.drag;
import static com.obbedex.audio.Host.sent;
import static com.obbedex.audio.Host.slider;
import static com.obbedex.audio.Host.sliderValue;
import static com.obbedex.audio.Host.speaker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The volume panel that SHOW_PANEL opens, as a person uses it, in default mode. */
@RunWith(RobolectricTestRunner.class)
public class VolControlPanelTest {

    private final VolControlHelper helper = VolControlHelper.mInstance;

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void showPanelShowsTheVolumeInAPanelOfItsSize() {
        deliver("SHOW_PANEL");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(15.0f, sliderValue(), 0.0f);
        assertEquals(R.drawable.speaker_open, speaker());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The size comes from dimension resources, in pixels of the dialog's own context.
        assertEquals(dialog.getContext().getResources().getDimensionPixelSize(R.dimen.volume_panel_width), params.width);
        assertEquals(dialog.getContext().getResources().getDimensionPixelSize(R.dimen.volume_panel_height), params.height);
    }

    @Test
    public void showPanelHidesTheLastAndShowsZeroWhileMuted() {
        deliver("SHOW_PANEL");
        Dialog first = ShadowDialog.getLatestDialog();
        // A mute set on the helper, with no intent, must still show as 0 on the next panel's
        // slider.
        helper.setMasterMute(true);
        deliver("SHOW_PANEL");
        assertFalse(first.isShowing());
        // The old dialog is hidden and its view detached, not merely covered by the new one.
        assertFalse(first.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0.0f, sliderValue(), 0.0f);
        assertEquals(R.drawable.speaker_close, speaker());
    }

    @Test
    public void dragSetsRoundedVolumeAndZeroMutes() {
        deliver("SHOW_PANEL");
        drag(slider().getWidth() / 3.0f);
        // Here the volume is the slider value rounded, as 4.6 gives 5, and a third of the width
        // stays above 0.
        assertEquals(Math.round(sliderValue()), helper.getMasterVolume());
        assertTrue(helper.getMasterVolume() > 0);
        drag(0);
        assertTrue(helper.isMasterMute());
        assertEquals(R.drawable.speaker_close, speaker());
        // Nothing was drained after SHOW_PANEL, so this exact list shows that opening the panel
        // and the first drag send nothing; only reaching 0 sends MUTE_STATE_CHANGED.
        assertEquals(List.of("MUTE_STATE_CHANGED"), sent());
        drag(slider().getWidth());
        assertFalse(helper.isMasterMute());
        assertEquals(15, helper.getMasterVolume());
        assertEquals(R.drawable.speaker_open, speaker());
        // Dragging up from 0 unmutes and sends one more MUTE_STATE_CHANGED.
        assertEquals(List.of("MUTE_STATE_CHANGED"), sent());
    }

    @Test
    public void speakerTogglesMuteThroughTheSlider() {
        deliver("SHOW_PANEL");
        // The speaker mutes by moving the slider to 0, and a second tap brings slider and volume
        // back to 15.
        click(R.id.speaker_wrapper);
        assertTrue(helper.isMasterMute());
        assertEquals(0.0f, sliderValue(), 0.0f);
        assertEquals(R.drawable.speaker_close, speaker());
        click(R.id.speaker_wrapper);
        assertFalse(helper.isMasterMute());
        assertEquals(15.0f, sliderValue(), 0.0f);
        assertEquals(15, helper.getMasterVolume());
        assertEquals(R.drawable.speaker_open, speaker());
    }

    @Test
    public void closeAndDismissHideThePanelAndSaveTheMuteState() {
        deliver("SHOW_PANEL");
        click(R.id.speaker_wrapper);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Close hides the panel and saves the mute made by the tap before it.
        click(R.id.close);
        assertFalse(dialog.isShowing());
        assertNull(slider());
        assertTrue(Host.prefs("master_mute_state").getBoolean("mute", false));

        deliver("SHOW_PANEL");
        // The slider also goes null when the dialog is dismissed from outside its own buttons.
        Host.run(() -> ShadowDialog.getLatestDialog().dismiss());
        assertNull(slider());
    }
}
