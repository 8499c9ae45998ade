// Stand-in for the messaging app's open SDK IWXAPI (billing stand-in): no payment is ever made through it.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq req);
}
