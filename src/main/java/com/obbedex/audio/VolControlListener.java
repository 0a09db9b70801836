/*
 * Handles events from the volume panel. Seek bar changes become mute and volume changes through
 * VolControlHelper, the speaker button toggles mute, and the close button or a dismissal hides the
 * panel. Views are reached through VolControlPanel.mInstance.getDialogView, so a panel must be
 * showing. On NEMUX every click restarts the panel's three-second auto-hide.
 */
package com.obbedex.audio;

import android.content.DialogInterface;
import android.media.AudioSystem;
import android.view.View;
import android.widget.ImageView;

import com.obbedex.audio.widget.OnRangeChangedListener;
import com.obbedex.audio.widget.RangeSeekBar;

public class VolControlListener implements OnRangeChangedListener, View.OnClickListener, DialogInterface.OnDismissListener {

    private VolControlHelper mHelper = VolControlHelper.mInstance;
    /**
     * Last integer progress applied; it starts at -1 so the first callback goes through.
     */
    private int mLastProgress = -1;

    @Override
    public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
    }

    @Override
    public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
    }

    @Override
    public void onRangeChanged(RangeSeekBar view, float leftV, float rightV, boolean isFromUser) {
        int curProgress;
        if (VolControlHelper.IS_NEMUX) {
            // NEMUX floors the 0..100 value (45.9 gives 45); the stream backend rounds half up
            // (7.5 gives 8, 7.49 gives 7).
            curProgress = (int) Math.floor(leftV);
        } else {
            curProgress = (int) (leftV + 0.5f);
        }

        // Drag callbacks within the same integer step are dropped, so the audio calls are not
        // repeated.
        if (mLastProgress == curProgress) {
            return;
        }
        mLastProgress = curProgress;

        ImageView speaker = VolControlPanel.mInstance.getDialogView().findViewById(R.id.speaker);
        // Zero mutes instead of setting a volume, so on the stream backend the level under the
        // mute is kept for the next unmute.
        if (curProgress == 0) {
            mHelper.setMasterMute(true);
            if (VolControlHelper.IS_NEMUX) {
                speaker.setImageResource(R.drawable.speaker_close_nemux);
            } else {
                speaker.setImageResource(R.drawable.speaker_close);

            }
            VolControlUtils.notifyMuteStateChanged();
        } else {
            // Any nonzero value lifts a mute first, then applies the level.
            if (mHelper.isMasterMute()) {
                mHelper.setMasterMute(false);
                if (VolControlHelper.IS_NEMUX) {
                    speaker.setImageResource(R.drawable.speaker_open_nemux);
                } else {
                    speaker.setImageResource(R.drawable.speaker_open);
                }
                VolControlUtils.notifyMuteStateChanged();
            }
            if (!VolControlHelper.IS_NEMUX) {
                mHelper.setMasterVolume(curProgress);
            }
        }
        if (VolControlHelper.IS_NEMUX) {
            // On NEMUX the master volume is written for every applied progress, including 0
            // alongside the mute.
            mHelper.setMasterVolume(curProgress);
        }

    }

    @Override
    public void onClick(View v) {
        View dialogView;
        RangeSeekBar seekBar;
        boolean isMasterMute;
        int masterVolume;
        ImageView speaker;
        if (VolControlHelper.IS_NEMUX) {
            // Any click, including one on the panel background, restarts the 3000 ms auto-hide.
            VolControlPanel.mInstance.mHandler.removeCallbacks(VolControlPanel.mInstance.mHidePanel);
            VolControlPanel.mInstance.mHandler.postDelayed(VolControlPanel.mInstance.mHidePanel, 3000);
        }
        switch (v.getId()) {
            case R.id.close:
                VolControlPanel.mInstance.hideVolumePanel();
                return;
            case R.id.speaker_wrapper:
                dialogView = VolControlPanel.mInstance.getDialogView();
                seekBar = dialogView.findViewById(R.id.seekBar);
                isMasterMute = mHelper.isMasterMute();
                masterVolume = mHelper.getMasterVolume();
                // NEMUX sets the seek bar to the current level, then flips the master mute
                // directly.
                if (VolControlHelper.IS_NEMUX) {
                    seekBar.setValueNemux(masterVolume, true, true);
                    if (isMasterMute) {
                        AudioSystem.setMasterMute(false);
                    } else {
                        AudioSystem.setMasterMute(true);
                    }
                } else {
                    // On the stream backend only the seek bar moves, to the level when muted and
                    // to 0 when not; the mute itself is not changed here.
                    seekBar.setValue(isMasterMute ? masterVolume : 0.0f);
                }
                speaker = dialogView.findViewById(R.id.speaker);
                if (VolControlHelper.IS_NEMUX) {
                    // The icon is chosen from the state before the toggle, so a muted panel shows
                    // the open speaker.
                    speaker.setImageResource(isMasterMute ? R.drawable.speaker_open_nemux : R.drawable.speaker_close_nemux);
                } else {
                    speaker.setImageResource(isMasterMute ? R.drawable.speaker_open : R.drawable.speaker_close);
                }
                VolControlUtils.notifyMuteStateChanged();
                if (VolControlHelper.IS_NEMUX && isMasterMute) {
                    // An extra notice is sent when NEMUX goes from muted to unmuted.
                    VolControlUtils.notifyChangeToUnmute();
                    return;
                }
                return;
            default:
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // hideVolumePanel removes this listener before its own dismiss, so this runs only for
        // dismissals started elsewhere.
        VolControlPanel.mInstance.hideVolumePanel();
    }
}
