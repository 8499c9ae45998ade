/*
 * Pulls single values out of JSON response text. Each public getter parses the whole string again
 * and usually descends into the "data" object; some use "retData", the root, a "data" array or
 * data.pay_url instead. It reads one field through the private helpers and returns its preset
 * default when a JSONException is thrown. The helpers decide what a missing level means: string
 * and object lookups give null, int lookups give 0, and array lookups throw. So a getter's default
 * covers only unparseable or mistyped input unless the getter uses the fallback overload or an
 * array.
 */
package com.weldeza.wechat.app.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonParser {

    /**
     * Returns null, not "", when "data" or "wx_id" is absent or JSON null, since getStringField
     * returns null; "" remains only when parsing throws. The other single-field string getters on
     * "data" follow the same rule.
     */
    public static String getWxId(String jsonString) {
        String wx_Id = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            wx_Id = getStringField(jObject,"wx_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wx_Id;
    }

    public static String getWxUrl(String jsonString) {
        String wx_url = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            wx_url = getStringField(jObject,"wx_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wx_url;
    }

    /**
     * The default 1 survives only a parse or type error; a missing "data" object or
     * "discount_type" field yields 0 from getIntField.
     */
    public static int getDiscountType(String jsonString) {
        int type = 1;
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            type = getIntField(jObject,"discount_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Reads from "retData" rather than "data". Example: brand "A" with subBrand "B" gives "A B";
     * an empty or null subBrand gives just "A".
     */
    public static String getBrandName(String jsonString) {
        String brandname = "";
        String subBrand = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "retData");
            brandname = getStringField(jObject,"brand");
            subBrand = getStringField(jObject,"subBrand");
            if (!TextUtils.isEmpty(subBrand)) {
                brandname += " " + subBrand;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return brandname;
    }

    public static int getNeedUpdate(String jsonString) {
        int needUpdate = 0;
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            // A missing field gives 0, the same as the default.
            needUpdate = getIntField(jObject,"needUpdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return needUpdate;
    }

    /**
     * 获取客服微信号
     */
    public static String getWxService(String jsonString) {
        // The fallback overload keeps this placeholder both on parse errors and when "data" or
        // "wx_service" is missing or null.
        String wx_service = "没有获取到客服微信号";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            wx_service = getStringField(jObject, "wx_service", wx_service);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wx_service;
    }

    /**
     * 获取客服QQ号
     */
    public static String getQqService(String jsonString) {
        String qq_service = "没有获取到客服QQ号";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            qq_service = getStringField(jObject, "qq_service", qq_service);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qq_service;
    }

    public static String getQqTwoService(String jsonString) {
        String qq_service = "没有获取到客服QQ号";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            // Same as getQqService but reads "qq_two_service", sharing its placeholder.
            qq_service = getStringField(jObject, "qq_two_service", qq_service);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qq_service;
    }


    /**
     * 获取客服电话
     */
    public static String getPhoneService(String jsonString) {
        String phone_service = "没有获取到客服电话";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            phone_service = getStringField(jObject, "phone_service", phone_service);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phone_service;
    }

    /**
     * 获取充值连接
     */
    public static String getPayUrl(String jsonString) {
        String pay_url = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            pay_url = getStringField(jObject,"pay_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pay_url;
    }

    /**
     * 获取订单号
     */
    public static String getOrderSn(String jsonString) {
        String orderSn = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            orderSn = getStringField(jObject,"order_sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderSn;
    }

    /**
     * 获取请求返回码
     */
    public static int getCode(String jsonString) {
        // Reads "code" from the root object. -1 means the text could not be parsed or code was not
        // a number; a missing or null code gives 0 instead.
        int code = -1;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            code = getIntField(jObject,"code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 获取是否为VIP
     */
    public static int getIsVip(String jsonString) {
        int is_vip = 1;
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            // The default 1 survives only a parse or type error; a missing field gives 0.
            is_vip = getIntField(jObject,"is_vip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return is_vip;
    }



    public static String getDownUrl(String jsonString) {
        String reUrl = null;
        try {
            // Reads "downUrl" at the root; the result is null both on parse errors and when the
            // field is missing.
            JSONObject jObject = new JSONObject(jsonString);
            reUrl = getStringField(jObject,"downUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reUrl;
    }

    public static String getPassCode(String jsonString) {
        String passCode = null;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            passCode = getStringField(jObject,"passCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return passCode;
    }

    /**
     * Keeps, in order, the "data" entries that do not contain "_6_". Example: ["a_6_b", "c",
     * "d_6"] gives ["c", "d_6"]. A missing or null "data" makes getArrayField throw, so the result
     * is null; if every entry is filtered, the result is an empty array.
     */
    public static String[] getFilteredStrings(String jsonString) {
        String[] contents = null;   //返回的字符串集合
        JSONArray jsonArray = null;
        //过滤项
        String restrictRule = "_6_";
        try {
            //字符串过滤处理
            jsonArray = getArrayField(new JSONObject(jsonString), "data");
            List<String> kept = new ArrayList<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                // getString coerces non-string elements such as numbers to text, so they are
                // tested as well.
                if (!jsonArray.getString(index).contains(restrictRule)) {
                    kept.add(jsonArray.getString(index));
                }
            }
            contents = kept.toArray(new String[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /************************************************支付相关部分*********************************************/
    public static String getPrepayId(String jsonString) {
        // The payment getters from here read one field of the object at data.pay_url; if "data" or
        // "pay_url" is missing, getObjectField returns null and the getter returns null rather
        // than "".
        String prepayid = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            prepayid = getStringField(jObject,"prepayid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prepayid;
    }

    public static String getPartnerId(String jsonString) {
        String partnerId = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            partnerId = getStringField(jObject,"partnerid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return partnerId;
    }

    public static String getNonceStr(String jsonString) {
        String nonceStr = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            nonceStr = getStringField(jObject,"noncestr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nonceStr;
    }

    public static String getTimestamp(String jsonString) {
        String timestamp = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            timestamp = getStringField(jObject,"timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    public static String getSign(String jsonString) {
        String sign = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            sign = getStringField(jObject,"sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sign;
    }

    public static String getPackage(String jsonString) {
        String packag = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            jObject = getObjectField(jObject, "pay_url");
            packag = getStringField(jObject,"package");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return packag;
    }

    public static int getRechargeMoney1(String jsonString) {
        // Reads recharge_money from index 1 of the "data" array. 28 is kept when "data" is
        // missing, the array has fewer than two elements or that element is not an object; an
        // element without recharge_money gives 0.
        int rechargeMoney = 28;
        try {
            JSONArray jsonArray = getArrayField(new JSONObject(jsonString), "data");
            JSONObject jObject = jsonArray.getJSONObject(1);
            rechargeMoney = getIntField(jObject,"recharge_money");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rechargeMoney;
    }

    public static int getRechargeMoney0(String jsonString) {
        // Same as above for index 0, defaulting to 98.
        int rechargeMoney = 98;
        try {
            JSONArray jsonArray = getArrayField(new JSONObject(jsonString), "data");
            JSONObject jObject = jsonArray.getJSONObject(0);
            rechargeMoney = getIntField(jObject,"recharge_money");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rechargeMoney;
    }

    public static int getRechargeMoney2(String jsonString) {
        // Same for index 2, defaulting to 70; an array of two elements keeps 70.
        int rechargeMoney = 70;
        try {
            JSONArray jsonArray = getArrayField(new JSONObject(jsonString), "data");
            JSONObject jObject = jsonArray.getJSONObject(2);
            rechargeMoney = getIntField(jObject,"recharge_money");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rechargeMoney;
    }

    public static String getHwBackupUrl(String jsonString) {
        String hw_backup_url = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            hw_backup_url = getStringField(jObject,"hw_backup_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hw_backup_url;
    }

    public static int getForceUpdate(String jsonString) {
        int force_update = 0;
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            // A missing field and the default agree at 0.
            force_update = getIntField(jObject,"force_update");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return force_update;
    }

    public static String getForceUrl (String jsonString) {
        String force_url = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            force_url = getStringField(jObject,"force_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return force_url;
    }

    public static String getVoiceUrl(String jsonString) {
        String voice_url = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            voice_url = getStringField(jObject,"voice_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return voice_url;
    }

    public static String getWxPayIdType (String jsonString) {
        String wx_pay_id_type = "";
        try {
            JSONObject jObject = getObjectField(new JSONObject(jsonString), "data");
            wx_pay_id_type = getStringField(jObject,"wx_pay_id_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wx_pay_id_type;
    }

    /**
     * 判断JSON返回对象中的字段值是否为空值
     *
     * @param json  JSON返回对象
     * @param field 字段
     * @throws JSONException
     */
    private static String getStringField(JSONObject json, String field) throws JSONException {
        // A null return marks a missing object, a missing key or an explicit JSON null; callers
        // needing a non-null string use the overload with a fallback.
        if (json == null || json.isNull(field)) {
            return null;
        }
        // getString coerces numbers and booleans to their text instead of throwing.
        return json.getString(field);
    }

    /** The field's value, or fallback when the object or the field is missing or null. */
    private static String getStringField(JSONObject json, String field, String fallback) throws JSONException {
        String value = getStringField(json, field);
        return value != null ? value : fallback;
    }

    /**
     * Returns 0 for a missing object, key or JSON null. getInt accepts numeric strings such as "5"
     * but throws for "abc", which sends the caller to its default.
     */
    private static int getIntField(JSONObject json, String field) throws JSONException {
        if (json == null) {
            return 0;
        }
        return !(json.isNull(field)) ? json.getInt(field) : 0;
    }

    private static JSONObject getObjectField(JSONObject json, String field) throws JSONException {
        if (json != null && !json.isNull(field)) {
            // Throws if the value exists but is not an object, for example a plain string, so the
            // caller keeps its default.
            return json.getJSONObject(field);
        }
        return null;
    }

    private static JSONArray getArrayField(JSONObject json, String field) throws JSONException {
        if (json != null && !json.isNull(field)) {
            return json.getJSONArray(field);
        }
        // Throws instead of returning null so callers fall into their catch block; this is how
        // getFilteredStrings returns null and the recharge getters keep 98, 28 or 70.
        throw new JSONException(field + " is null");
    }

}
