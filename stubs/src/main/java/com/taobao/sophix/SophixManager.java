// Stand-in for the Sophix hot-fix SDK's SophixManager: no patch server exists, so queryAndLoadNewPatch() loads nothing
// and reports PatchStatus.CODE_REQ_NOUPDATE (no new patch) to the listener set with setPatchLoadStatusStub;
// killProcessSafely() ends the app's process the way Android does.
package com.taobao.sophix;

import android.app.Application;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {
    private static final SophixManager instance = new SophixManager();
    private PatchLoadStatusListener listener;

    public static SophixManager getInstance() {
        return instance;
    }

    public SophixManager setContext(Application application) {
        return this;
    }

    public SophixManager setAppVersion(String appVersion) {
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public void initialize() {
    }

    public void queryAndLoadNewPatch() {
        if (listener != null) {
            listener.onLoad(0, PatchStatus.CODE_REQ_NOUPDATE, "no new patch", 0);
        }
    }

    public void killProcessSafely() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
