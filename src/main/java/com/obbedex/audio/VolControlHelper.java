/*
 * Sends master volume and mute operations to one of two backends, chosen once from a system
 * property. One is the AudioSystem master controls, with volume scaled to 0..100. The other
 * applies AudioManager calls to six stream types and lets STREAM_MUSIC stand for all of them. Mute
 * state, a default volume and values saved before an unmute are kept in private SharedPreferences
 * files, with every access taken under one static lock. The single instance reads the Application
 * when it is built, and ApplicationLoader.onCreate calls initMasterDefaultVolumeIfNeeded before
 * loadMasterMuteState.
 */
package com.obbedex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.SystemProperties;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
class VolControlHelper {

    /**
     * Read once when the class loads, so the backend for volume and mute calls is fixed for the
     * life of the process.
     */
    public static final boolean IS_NEMUX = "true".equals(SystemProperties.get("ro.build.version.nemux"));

    private static final ArrayList<Integer> mAudioStreamTypes = new ArrayList<>();
    private static final Object mRWLock = new Object();
    static VolControlHelper mInstance = new VolControlHelper();
    /**
     * Needs ApplicationLoader.getApp to be set when this class initialises; a null there fails
     * with a NullPointerException.
     */
    private AudioManager mAudioManager = (AudioManager) ApplicationLoader.getApp().getSystemService(Context.AUDIO_SERVICE);

    private VolControlHelper() {
    }

    static {
        mAudioStreamTypes.add(AudioManager.STREAM_MUSIC);
        mAudioStreamTypes.add(AudioManager.STREAM_SYSTEM);
        mAudioStreamTypes.add(AudioManager.STREAM_VOICE_CALL);
        mAudioStreamTypes.add(AudioManager.STREAM_RING);
        mAudioStreamTypes.add(AudioManager.STREAM_ALARM);
        mAudioStreamTypes.add(AudioManager.STREAM_NOTIFICATION);
    }

    boolean isMasterMute() {
        if (IS_NEMUX) {
            return AudioSystem.getMasterMute();
        }
        // Outside NEMUX only STREAM_MUSIC is checked, so the other five streams are taken to share
        // its mute state.
        return mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    void setMasterMute(boolean mute) {
        if (IS_NEMUX) {
            AudioSystem.setMasterMute(mute);
            return;
        }
        for (int streamType : mAudioStreamTypes) {
            // Flags 0 ask for no system volume UI with the change.
            mAudioManager.adjustStreamVolume(streamType, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
    }

    void setMasterVolume(int progress) {
        if (IS_NEMUX) {
            // Progress is a 0..100 percentage mapped onto the 0.0..1.0 master scale, e.g. 45
            // becomes 0.45f.
            AudioSystem.setMasterVolume(progress / 100.0f);
            return;
        }
        for (int streamType : mAudioStreamTypes) {
            // The same index goes to all six streams, and callers take its bound from
            // getMasterMaxVolume, which is STREAM_MUSIC's range.
            mAudioManager.setStreamVolume(streamType, progress, 0);
        }
    }

    int getMasterMaxVolume() {
        if (IS_NEMUX) {
            return 100;
        }
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    int getMasterVolume() {
        if (IS_NEMUX) {
            // A muted master is briefly unmuted so the read returns the level kept under the mute,
            // then muted again; the cast truncates, so 0.299f yields 29.
            if (!isMasterMute()) {
                return (int) (AudioSystem.getMasterVolume() * 100.0f);
            }
            setMasterMute(false);
            float masterVolume = AudioSystem.getMasterVolume();
            setMasterMute(true);
            return (int) (masterVolume * 100.0f);
        } else if (!isMasterMute()) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            // Same unmute, read, re-mute sequence for the stream backend, so a muted stream still
            // reports its held level.
            setMasterMute(false);
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setMasterMute(true);
            return streamVolume;
        }
    }

    void saveMasterMuteState(boolean mute) {
        synchronized (mRWLock) {
            SharedPreferences.Editor edit = ApplicationLoader.getApp().getSharedPreferences("master_mute_state", Context.MODE_PRIVATE).edit();
            // Unmuting clears the whole file, so a missing key, not a false value, means unmuted;
            // loadMasterMuteState tests contains first.
            if (mute) {
                edit.putBoolean("mute", true);
                edit.commit();
            } else {
                edit.clear();
                edit.commit();
            }
        }
    }

    void saveMasterVolume(int volume) {
        // Listeners are notified before the value is written, not after.
        VolControlUtils.notifyMuteStateChanged();
        synchronized (mRWLock) {
            SharedPreferences.Editor edit = ApplicationLoader.getApp().getSharedPreferences("master_default_volume", Context.MODE_PRIVATE).edit();
            edit.putInt("master_volume", volume);
            edit.commit();
        }
    }

    void initMasterDefaultVolumeIfNeeded() {
        synchronized (mRWLock) {
            SharedPreferences sharedPreferences = ApplicationLoader.getApp().getSharedPreferences("master_default_volume", Context.MODE_PRIVATE);
            boolean initialized = sharedPreferences.getBoolean("default_volume_initialized", false);
            // NEMUX reapplies the stored volume on every start (100 if none was saved) and sets
            // 100 only on the first run; the stream backend sets 15 once and after that leaves the
            // system level alone.
            if (IS_NEMUX) {
                if (initialized) {
                    setMasterVolume(sharedPreferences.getInt("master_volume", 100));
                    return;
                } else {
                    setMasterVolume(100);
                }
            } else if (initialized) {
                return;
            } else {
                setMasterVolume(15);
            }
            // Reached only on a first run; setting the flag sends later starts down the
            // initialized branch.
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("default_volume_initialized", true);
            edit.commit();
        }
    }

    void loadMasterMuteState() {
        // A zero volume becomes a mute; on the stream backend two thirds of max is set underneath
        // first, e.g. max 15 gives 30 / 3 = 10, so a later unmute is audible.
        if (getMasterVolume() == 0) {
            if (!IS_NEMUX) {
                setMasterVolume((getMasterMaxVolume() * 2) / 3);
            }
            setMasterMute(true);
        }
        synchronized (mRWLock) {
            SharedPreferences sharedPreferences = ApplicationLoader.getApp().getSharedPreferences("master_mute_state", Context.MODE_PRIVATE);
            // Reapplies a mute saved by saveMasterMuteState and tells listeners about it.
            if (sharedPreferences.contains("mute") && sharedPreferences.getBoolean("mute", false)) {
                setMasterMute(true);
                VolControlUtils.notifyMuteStateChanged();
            }
        }
    }

    void saveVolumeBeforeUnmute(int volume) {
        synchronized (mRWLock) {
            SharedPreferences.Editor edit = ApplicationLoader.getApp().getSharedPreferences("master_volume_before_unmute", Context.MODE_PRIVATE).edit();
            edit.putInt("volume", volume);
            edit.commit();
        }
    }

    int loadVolumeBeforeUnmute() {
        synchronized (mRWLock) {
            SharedPreferences sharedPreferences = ApplicationLoader.getApp().getSharedPreferences("master_volume_before_unmute", Context.MODE_PRIVATE);
            if (!sharedPreferences.contains("volume")) {
                // -1 means no volume was saved, which keeps it apart from a saved 0.
                return -1;
            }
            return sharedPreferences.getInt("volume", -1);
        }
    }

    void saveMuteStateBeforeDisable(boolean mute) {
        synchronized (mRWLock) {
            // Shares the pre-unmute file with saveVolumeBeforeUnmute but uses its own key.
            SharedPreferences.Editor edit = ApplicationLoader.getApp().getSharedPreferences("master_volume_before_unmute", Context.MODE_PRIVATE).edit();
            edit.putBoolean("mute", mute);
            edit.commit();
        }
    }

    boolean loadMuteStateBeforeDisable() {
        synchronized (mRWLock) {
            SharedPreferences sharedPreferences = ApplicationLoader.getApp().getSharedPreferences("master_volume_before_unmute", Context.MODE_PRIVATE);
            if (!sharedPreferences.contains("mute")) {
                return false;
            }
            return sharedPreferences.getBoolean("mute", false);
        }
    }
}
