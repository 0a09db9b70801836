/*
 * Sends explicit service-start intents to one fixed external package to report mute changes, a
 * switch to unmuted and panel window status. Each sender catches any exception and only logs it,
 * so callers are never interrupted by a failed delivery.
 */
package com.obbedex.audio;

import android.content.Intent;
import android.util.Log;

public class VolControlUtils {

    static void notifyMuteStateChanged() {
        try {
            Intent intent = new Intent();
            intent.setAction("mumu.audio.action.MUTE_STATE_CHANGED");
            // Setting the package makes the intent explicit, which startService requires for
            // service intents on newer Android releases.
            intent.setPackage("com.netease.nemu_vapi_android.nemu");
            ApplicationLoader.getApp().startService(intent);
        } catch (Exception e) {
            Log.w("VolControlUtils", "notifyMuteStateChanged, exception: " + e.getMessage());
        }
    }

    //切换到不静音状态
    public static void notifyChangeToUnmute() {
        // Sent only when the master is currently not muted; otherwise nothing is sent.
        if (!VolControlHelper.mInstance.isMasterMute()) {
            try {
                Intent intent = new Intent();
                intent.setAction("mumu.audio.action.CHANGE_TO_UNMUTE");
                intent.setPackage("com.netease.nemu_vapi_android.nemu");
                ApplicationLoader.getApp().startService(intent);
            } catch (Exception e) {
                Log.w("VolControlUtils", "notifyChangeToUnmute, exception: " + e.getMessage());
            }
        }
    }

    public static void notifyWindowStatus(boolean status) {
        try {
            Intent intent = new Intent();
            intent.setAction("mumu.audio.action.WINDOW_STATUS");
            intent.setPackage("com.netease.nemu_vapi_android.nemu");
            // status is true when the panel window is shown.
            intent.putExtra("status", status);
            ApplicationLoader.getApp().startService(intent);
        } catch (Exception e) {
            Log.w("VolControlUtils", "notifyWindowStatus, exception: " + e.getMessage());
        }
    }

}
