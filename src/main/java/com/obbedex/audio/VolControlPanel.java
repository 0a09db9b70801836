/*
 * Owns the single on-screen volume panel. showVolumePanel or showVolumePanelNemux builds a
 * system-window dialog, seeds its seek bar from VolControlHelper and wires a VolControlListener to
 * it; hideVolumePanel dismisses the dialog and saves state on a background thread.
 * mCurShowingDialog and mCurDialogView are the shared state: while the dialog is non-null, the
 * update methods move the seek bar instead of calling the helper. On NEMUX a Handler runs
 * mHidePanel three seconds after the panel shows, and clicks restart that delay.
 */
package com.obbedex.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obbedex.audio.widget.RangeSeekBar;

import java.util.Objects;

public class VolControlPanel {

    /**
     * Same property check as VolControlHelper.IS_NEMUX; both are read once per process.
     */
    private static final boolean IS_NEMUX = "true".equals(SystemProperties.get("ro.build.version.nemux"));
    public static VolControlPanel mInstance = new VolControlPanel();
    private VolControlHelper mHelper = VolControlHelper.mInstance;
    private Dialog mCurShowingDialog;
    private View mCurDialogView;
    /**
     * Created with no Looper argument, so it posts to the thread that first initialises this
     * class.
     */
    public final Handler mHandler = new Handler();
    /**
     * Posted with a delay for auto-hide, and removed in hideVolumePanel and before each new post
     * so only one is pending.
     */
    public final Runnable mHidePanel = new Runnable() {
        @Override
        public void run() {
            hideVolumePanel();
        }
    };

    private VolControlPanel() {
    }

    void hideVolumePanel() {
        if (IS_NEMUX) {
            // Cancels any pending auto-hide, since the panel is being closed now.
            mHandler.removeCallbacks(mHidePanel);
        }
        if (mCurShowingDialog != null) {
            // This dismiss is not reported to the listener: the report comes later and would hide
            // the next panel.
            mCurShowingDialog.setOnDismissListener(null);
            mCurShowingDialog.dismiss();
            // Saves the mute state, and the volume on NEMUX, after the panel closes, off the
            // calling thread because the helper commits synchronously.
            new VolInfoSaveThread().start();
            mCurShowingDialog = null;
            if (IS_NEMUX) {
                VolControlUtils.notifyWindowStatus(false);
            }
        }
        // Cleared even when no dialog exists, so getDialogView returns null after any hide.
        mCurDialogView = null;
    }

    /**
     * Listener methods look up views through this; it is null once the panel is hidden.
     */
    View getDialogView() {
        return mCurDialogView;
    }

    void showVolumePanel() {
        ApplicationLoader app = ApplicationLoader.getApp();
        // Built on the Application context with a system window type, so the dialog shows without
        // an activity.
        Dialog dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = LayoutInflater.from(app);	
        mCurDialogView = layoutInflater.inflate(R.layout.dialog_volume_panel, null);
        dialog.setContentView(mCurDialogView);
        View close = mCurDialogView.findViewById(R.id.close);
        VolControlListener listener = new VolControlListener();
        close.setOnClickListener(listener);

        View speakerWrapper = mCurDialogView.findViewById(R.id.speaker_wrapper);
        speakerWrapper.setOnClickListener(listener);

        ImageView speaker = mCurDialogView.findViewById(R.id.speaker);
        RangeSeekBar seekBar = mCurDialogView.findViewById(R.id.seekBar);
        // The upper bound is the stream maximum, so seek bar values are stream volume indices.
        seekBar.setRange(0.0f, mHelper.getMasterMaxVolume());
        // A muted panel starts at 0, matching how the listener treats 0 as mute.
        if (mHelper.isMasterMute()) {
            speaker.setImageResource(R.drawable.speaker_close);
            seekBar.setValue(0.0f);
        } else {
            speaker.setImageResource(R.drawable.speaker_open);
            seekBar.setValue(mHelper.getMasterVolume());
        }

        seekBar.setIndicatorTextDecimalFormat("0");
        // Attached after seeding, so the initial values never reach this listener.
        seekBar.setOnRangeChangedListener( listener);
        Window window = dialog.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        WindowManager.LayoutParams params = window.getAttributes();
        Resources resources = mCurDialogView.getResources();
        params.width = resources.getDimensionPixelSize(R.dimen.volume_panel_width);
        params.height = resources.getDimensionPixelSize(R.dimen.volume_panel_height);
        window.setAttributes(params);
        // Dismissals not made by hideVolumePanel reach onDismiss, which hides the panel and saves
        // state.
        dialog.setOnDismissListener(new VolControlListener());
        dialog.show();
        mCurShowingDialog = dialog;
    }

    void showVolumePanelNemux() {
        ApplicationLoader app = ApplicationLoader.getApp();
        DisplayManager displayManager = app.getSystemService(DisplayManager.class);
        Objects.requireNonNull(displayManager);
        // The focused display id comes from a system property, defaulting to 0; an id with no
        // display falls back to the default display.
        int focusedDisplayId = SystemProperties.getInt("nemud.current.focused_display", 0);
        Display display = displayManager.getDisplay(focusedDisplayId);
        if (display == null) {
            display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            Log.e("MuMuAudio", "focused_display from prop is not exits, fallback to default display");
        } else {
            display = displayManager.getDisplay(focusedDisplayId);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Inflating through the display context takes resources and configuration from that
        // display.
        Context displayContext = app.createDisplayContext(display);
        Dialog dialog = new Dialog(displayContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = LayoutInflater.from(displayContext); 
        mCurDialogView = layoutInflater.inflate(R.layout.dialog_volume_panel_nemux, null);
        dialog.setContentView(mCurDialogView);
        VolControlListener listener = new VolControlListener();
        mCurDialogView.findViewById(R.id.panel).setOnClickListener(listener);
        mCurDialogView.findViewById(R.id.speaker_wrapper).setOnClickListener(listener);
        ImageView speaker = mCurDialogView.findViewById(R.id.speaker);
        RangeSeekBar seekBar = mCurDialogView.findViewById(R.id.seekBar);
        // The fixed 0..100 range matches the percentage scale of the NEMUX backend.
        seekBar.setRange(0.0f, 100.0f);
        // getMasterVolume runs twice here; while muted, each call briefly lifts and then restores
        // the mute.
        Log.d("MuMuAudio", "mastervolume == " + mHelper.getMasterVolume());
        if (mHelper.isMasterMute()) {
            speaker.setImageResource(R.drawable.speaker_close_nemux);
            // Both branches seed the bar with the held level; the mute shows only in the icon.
            seekBar.setValueNemux(mHelper.getMasterVolume(), true, false);
        } else {
            speaker.setImageResource(R.drawable.speaker_open_nemux);
            seekBar.setValueNemux(mHelper.getMasterVolume(), true, false);
        }
        seekBar.setIndicatorTextDecimalFormat("0");
        seekBar.setOnRangeChangedListener(listener);
        Window window = dialog.getWindow();
        // Transparent, undimmed window with top gravity over the focused display.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        window.setDimAmount(0.0f);
        WindowManager.LayoutParams params = window.getAttributes();
        Resources resources = mCurDialogView.getResources();
        if (displayContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = resources.getDimensionPixelSize(R.dimen.landscape_478px);
            params.height = resources.getDimensionPixelSize(R.dimen.landscape_80px);
            // A top offset of 3 dp: density 2.0 gives 6.0 + 0.5 = 6.5, which truncates to 6 px.
            params.y = (int) ((displayMetrics.density * 3.0f) + 0.5f);
            Log.d("MuMuAudio", "params.y ORIENTATION_LANDSCAPE = " + params.y);
        } else if(displayContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = resources.getDimensionPixelSize(R.dimen.portrait_478px);
            params.height = resources.getDimensionPixelSize(R.dimen.portrait_80px);
            // A 5 dp offset, so density 2.0 gives 10 px; other orientations keep the window's
            // default size and offset.
            params.y = (int) ((displayMetrics.density * 5.0f) + 0.5f);
            Log.d("MuMuAudio", "params.y ORIENTATION_PORTRAIT = " + params.y);
        }
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
        dialog.setOnDismissListener(new VolControlListener());
        dialog.show();
        // Starts the 3000 ms auto-hide; removing first leaves only one hide pending.
        mHandler.removeCallbacks(mHidePanel);
        mHandler.postDelayed(mHidePanel, 3000);
        mCurShowingDialog = dialog;
    }

    void updateMasterMuteState(final boolean isMuteEnabled) {
        // With no panel, the mute is applied directly and only when it differs from the current
        // state, then listeners are notified and the state is saved.
        if (mCurShowingDialog == null) {
            if (isMuteEnabled) {
                if (!mHelper.isMasterMute()) {
                    mHelper.setMasterMute(true);
                    VolControlUtils.notifyMuteStateChanged();
                    new VolInfoSaveThread().start();
                }
            } else if (mHelper.isMasterMute()) {
                mHelper.setMasterMute(false);
                VolControlUtils.notifyMuteStateChanged();
                new VolInfoSaveThread().start();
            }
        } else {
            // With a panel showing, only the seek bar moves, to the level or to 0.
            RangeSeekBar seekBar = mCurDialogView.findViewById(R.id.seekBar);
            if (VolControlHelper.IS_NEMUX) {
                seekBar.setValueNemux(!isMuteEnabled ? mHelper.getMasterVolume() : 0, true, false);
            } else {
                seekBar.setValue(!isMuteEnabled ? mHelper.getMasterVolume() : 0);
            }
        }
    }

    void updateMasterVolume(int volume) {
        // While muted, the requested value is replaced by the level held under the mute, e.g.
        // muted at 8 with a request of 12 yields 8.
        if (mHelper.isMasterMute()) {
            volume = mHelper.getMasterVolume();
        }

        // With no panel, any mute is lifted and the level applied directly.
        if (mCurShowingDialog == null) {
            if (mHelper.isMasterMute()) {
                mHelper.setMasterMute(false);
                VolControlUtils.notifyMuteStateChanged();
                new VolInfoSaveThread().start();
            }

            mHelper.setMasterVolume(volume);
        } else {
            // With a panel showing, only the seek bar is moved to the level.
            RangeSeekBar seekBar = mCurDialogView.findViewById(R.id.seekBar);
            if (IS_NEMUX) {
                seekBar.setValueNemux(volume, true, false);
            } else {
                seekBar.setValue(volume);
            }
        }
    }

    /**
     * Saves the current mute state on a background thread, plus the master volume on NEMUX; the
     * helper's lock orders these writes with the other preference access.
     */
    private static class VolInfoSaveThread extends Thread {
        VolControlHelper helper;

        private VolInfoSaveThread() {
            this.helper = VolControlHelper.mInstance;
        }

        @Override
        public void run() {
            this.helper.saveMasterMuteState(this.helper.isMasterMute());
            if (VolControlPanel.IS_NEMUX) {
                this.helper.saveMasterVolume(this.helper.getMasterVolume());
            }
        }
    }

}
