/*
 * Holds master volume and mute in static fields in place of AudioSystem's natives; both setters
 * always return SUCCESS and check nothing.
 */
package com.obbedex.audio.stubs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's master volume and mute, which AudioSystem's natives hold on a device
 * and Robolectric does not keep. It keeps the last values set (full volume and unmuted until then),
 * for the tests and the start only.
 */
@Implements(AudioSystem.class)
public class ShadowMasterVolume {

    private static volatile float sVolume = 1.0f;
    private static volatile boolean sMute = false;

    @Implementation
    protected static int setMasterVolume(float value) {
        sVolume = value;
        return AudioSystem.SUCCESS;
    }

    @Implementation
    protected static float getMasterVolume() {
        return sVolume;
    }

    @Implementation
    protected static int setMasterMute(boolean mute) {
        sMute = mute;
        return AudioSystem.SUCCESS;
    }

    @Implementation
    protected static boolean getMasterMute() {
        return sMute;
    }

    @Resetter
    public static void reset() {
        sVolume = 1.0f;
        sMute = false;
    }
}
