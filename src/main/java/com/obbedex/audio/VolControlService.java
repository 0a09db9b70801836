/*
 * Receives volume, mute and audio-disable requests as intents on the IntentService worker thread
 * and turns each into a message for UIHandler, which runs on the main looper and drives the panel
 * and the mute state. Mute and disable requests save the volume or mute state they will later need
 * before the message is sent, and the matching messages read it back. After each mute change the
 * handler notifies the external package, then persists mute and volume on a new thread. Messages
 * run in the order sent, so a queued hide always runs before the show that follows it.
 */
package com.obbedex.audio;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

@SuppressLint("NewApi")
public class VolControlService extends IntentService {

    private static final int MSG_HIDE_VOLUME_PANEL = 1;
    private static final int MSG_SHOW_VOLUME_PANEL = 2;
    private static final int MSG_VOLUME_CHANGED = 3;
    private static final int MSG_ENABLE_MUTE_STATE = 4;
    private static final int MSG_DISABLE_MUTE_STATE = 5;
    private static final int MSG_DISABLE_AUDIO = 6;
    private static final int MSG_ENABLE_AUDIO = 7;

    public VolControlService() {
        super("VolControlService");
    }

    private Handler mUIHandler = new UIHandler();
    /**
     * Read once when the class loads; any value other than the exact string "true" leaves it
     * false.
     */
    private static final boolean IS_NEMUX = "true".equals(SystemProperties.get("ro.build.version.nemux"));
    /**
     * Static so the last focused display id outlives each service instance; it starts at 0, the
     * same default used when the property is absent.
     */
    private static int sFocusDisplayId = 0;
    private VolControlHelper mHelper = VolControlHelper.mInstance;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action, and actions matching no branch below, are ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("com.obbedex.audio.action.SHOW_PANEL")) {
            // Outside IS_NEMUX every show request hides the panel first, so the show always starts
            // from a hidden panel.
            if (!IS_NEMUX) {
                mUIHandler.sendEmptyMessage(MSG_HIDE_VOLUME_PANEL);
            } else {
                //画布切换时，不关闭音量面板，而是刷新;
                int displayId = SystemProperties.getInt("nemud.current.focused_display", 0);
                // Under IS_NEMUX the panel is only reset when the focused display changes, e.g.
                // stored 0 and property 1, so pending hides are dropped, one hide is queued and 1
                // is stored; on the same display only the show is sent.
                if (sFocusDisplayId != displayId) {
                    //移除之前发送的UI显示，刷新;
                    mUIHandler.removeMessages(MSG_HIDE_VOLUME_PANEL);
                    mUIHandler.sendEmptyMessage(MSG_HIDE_VOLUME_PANEL);
                    sFocusDisplayId = displayId;
                }
            }
            mUIHandler.sendEmptyMessage(MSG_SHOW_VOLUME_PANEL);
        }else if ("com.obbedex.audio.action.VOLUME_CHANGED".equals(action)) {
                int volume = intent.getIntExtra("volume", -1);
                // A missing extra gives -1 and is dropped here, so the handler only sees values of
                // 0 and above.
                if (volume >= 0) {
                    Message message = Message.obtain();
                    message.what = MSG_VOLUME_CHANGED;
                    message.arg1 = volume;
                    mUIHandler.sendMessage(message);
                }
            }else if ("com.obbedex.audio.action.VOLUME_MUTE".equals(action)) {
                    boolean ifMute = intent.getBooleanExtra("ifMute", false);
                    boolean ifCancelUnmute = intent.getBooleanExtra("ifCancelUnmute", false);
                    Message message = Message.obtain();
                    if (ifMute) {
                        // Muting with ifCancelUnmute passes the volume saved by an earlier mute,
                        // so the handler restores it before muting; a plain mute saves the current
                        // volume for that later restore instead.
                        if (ifCancelUnmute) {
                            message.arg1 = VolControlHelper.mInstance.loadVolumeBeforeUnmute();
                        } else {
                            int curVolume = VolControlHelper.mInstance.getMasterVolume();
                            VolControlHelper.mInstance.saveVolumeBeforeUnmute(curVolume);
                            message.arg1 = -1;                                          //不修改当前音量
                        }
                        message.what = MSG_ENABLE_MUTE_STATE;
                    } else {
                        // Unmuting leaves arg1 unused, so the current volume is kept.
                        message.what = MSG_DISABLE_MUTE_STATE;
                    }
                    mUIHandler.sendMessage(message);
                }else if ("com.obbedex.audio.action.DISABLE_AUDIO".equals(action)) {
                        boolean ifDisable = intent.getBooleanExtra("ifDisable", false);
                        Message message = Message.obtain();
                        if (ifDisable) {
                            // The mute state in force before disabling is saved so that
                            // re-enabling can return to it rather than always unmuting.
                            boolean preState = VolControlHelper.mInstance.isMasterMute();
                            VolControlHelper.mInstance.saveMuteStateBeforeDisable(preState);
                            message.what = MSG_DISABLE_AUDIO;
                        } else {
                            boolean beforeDisable = VolControlHelper.mInstance.loadMuteStateBeforeDisable();
                            message.what = MSG_ENABLE_AUDIO;
                            // Boxed to Boolean here; the MSG_ENABLE_AUDIO case unboxes it back.
                            message.obj = beforeDisable;                                //禁用前静音状态
                        }
                        mUIHandler.sendMessage(message);
                    }
    }

    /**
     * Bound to the main looper so panel and mute calls run on the main thread, not on the
     * IntentService worker that posts them.
     */
    private static class UIHandler extends Handler {

        UIHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VOLUME_PANEL:
                    VolControlPanel.mInstance.hideVolumePanel();
                    break;
                case MSG_SHOW_VOLUME_PANEL:
                    // Under IS_NEMUX the panel is only built when getDialogView() returns null, so
                    // repeated shows do not rebuild it or send the window status again.
                    if(IS_NEMUX){
                        if(VolControlPanel.mInstance.getDialogView() == null){
                            VolControlPanel.mInstance.showVolumePanelNemux();
                            VolControlUtils.notifyWindowStatus(true);
                        }
                    }else{
                        VolControlPanel.mInstance.showVolumePanel();
                    }
                    break;
                case MSG_VOLUME_CHANGED:
                    int volume = msg.arg1;
                    // Zero means mute; a positive value with bit 1024 set means unmute, e.g. 1030
                    // = 1024 + 6 calls updateMasterMuteState(false), while 6 alone is passed to
                    // updateMasterVolume.
                    if (volume == 0) {
                        VolControlPanel.mInstance.updateMasterMuteState(true);

                    } else if (volume > 0) {
                        //处理除静音外的其他逻辑;
                        if ((volume & 1 << 10) != 0) {  // 音量值带 1 << 10（即1024）标志位时按静音状态处理
                            //go to 静音操作
                            VolControlPanel.mInstance.updateMasterMuteState(false);
                        } else {
                            //go to volume change
                            VolControlPanel.mInstance.updateMasterVolume(volume);
                        }
                    }
                    break;
                case MSG_ENABLE_MUTE_STATE:
                    //处理静音状态切换;
                    int volumeToRestore = msg.arg1;
                    // -1 marks a plain mute where the volume stays as it is; any other value is
                    // the volume saved before an earlier mute.
                    if (volumeToRestore != -1) {
                        VolControlHelper.mInstance.setMasterVolume(volumeToRestore);
                    }

                    VolControlHelper.mInstance.setMasterMute(true);
                    VolControlUtils.notifyMuteStateChanged();

                    // Persisting runs off the main thread; the volume saved is whatever
                    // getMasterVolume() returns when the thread runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VolControlHelper.mInstance.saveMasterMuteState(true);
                            VolControlHelper.mInstance.saveMasterVolume(VolControlHelper.mInstance.getMasterVolume());
                        }
                    }).start();
                    break;
                case MSG_DISABLE_MUTE_STATE:
                    //处理静音状态;
                    VolControlHelper.mInstance.setMasterMute(false);
                    VolControlUtils.notifyMuteStateChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VolControlHelper.mInstance.saveMasterMuteState(false);
                            VolControlHelper.mInstance.saveMasterVolume(VolControlHelper.mInstance.getMasterVolume());

                        }
                    }).start();
                    break;
                case MSG_DISABLE_AUDIO:
                    //处理音频禁用; 静音
                    VolControlHelper.mInstance.setMasterMute(true);

                    VolControlUtils.notifyMuteStateChanged();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VolControlHelper.mInstance.saveMasterMuteState(true);
                            VolControlHelper.mInstance.saveMasterVolume(VolControlHelper.mInstance.getMasterVolume());
                        }
                    }).start();
                    break;
                case MSG_ENABLE_AUDIO:
                    //取消音频禁用; 恢复禁用前的静音状态
                    boolean ifMute = (Boolean) msg.obj;
                    // Applies the mute state saved before the disable, so audio muted before
                    // disabling stays muted.
                    VolControlHelper.mInstance.setMasterMute(ifMute);

                    VolControlUtils.notifyMuteStateChanged();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VolControlHelper.mInstance.saveMasterMuteState(ifMute);
                            VolControlHelper.mInstance.saveMasterVolume(VolControlHelper.mInstance.getMasterVolume());
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    }

}
