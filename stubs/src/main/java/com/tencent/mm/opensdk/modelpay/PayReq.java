// Stand-in for the messaging app's open SDK PayReq (billing stand-in): a plain holder of the pay request fields.
package com.tencent.mm.opensdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
