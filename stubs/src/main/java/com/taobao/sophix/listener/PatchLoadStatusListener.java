// Stand-in for the Sophix hot-fix SDK's patch-load listener (no patch server exists; see SophixManager).
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
