// Stand-in for the Sophix hot-fix SDK's status codes given to PatchLoadStatusListener.onLoad (no patch server exists).
package com.taobao.sophix;

public class PatchStatus {
    public static final int CODE_LOAD_SUCCESS = 1;
    public static final int CODE_REQ_NOUPDATE = 6;
    public static final int CODE_LOAD_RELAUNCH = 12;
}
