/*
 * Application class that stores itself for getApp before first touching VolControlHelper, whose
 * instance reads getApp while it is set up, then applies the default volume and the saved mute
 * state.
 */
package com.obbedex.audio;

import android.app.Application;

public class ApplicationLoader  extends Application {
    
    private static ApplicationLoader mApplicationLoader = null;
    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationLoader = this;
        VolControlHelper.mInstance.initMasterDefaultVolumeIfNeeded();
        VolControlHelper.mInstance.loadMasterMuteState();
    }

    public static ApplicationLoader getApp() {
        return mApplicationLoader;
    }



}
