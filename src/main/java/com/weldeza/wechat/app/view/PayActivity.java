/*
 * Runs the membership purchase screen: it shows plan prices, a benefits grid, a scrolling ticker
 * and an hourly countdown, then creates an order on the server and hands it to the Alipay SDK, the
 * WeChat SDK, a payment web page or a QR-code page. onCreate loads prices from AppConfig and any
 * pending order from SettingsPrefs before building views, so view setup and the discount dialog
 * see the right plan type. Orders made by createWxOrder or createAlipayOrder are kept in orderId,
 * orderGoodsMap and preferences. queryOrderStatus later resolves them from the Alipay callback,
 * onResume or onActivityResult. The back key and back button both open a retention dialog, which
 * may open a discount dialog that re-prices the chosen plan and restarts payment.
 */
package com.weldeza.wechat.app.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.gridlayout.widget.GridLayout;

import com.alipay.sdk.app.PayTask;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.api.HttpRequests;
import com.weldeza.wechat.app.api.JsonParser;
import com.weldeza.wechat.app.api.ResultCallback;
import com.weldeza.wechat.app.pay.AuthResult;
import com.weldeza.wechat.app.pay.PayResult;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.BroadcastEntry;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.customView.VTextView;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;
import com.weldeza.wechat.app.util.ScreenUtil;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.SyncLogger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance. Setting it to 0 before opening a payment web page
     * makes onResume query the order on return. onResume handles 0, -1 and -2, then resets the
     * value to 1.
     */
    public static int returnState = 1;
    /**
     * setupPayTypeViews sets this to 1 during initViews, so the initial value only holds until
     * then. A value of 3 sends startPay to the QR-code page and stops the plan clicks from
     * rewriting the amount text.
     */
    private int payType = 2;// 默认微信 1 支付宝 2 微信
    /**
     * Read from the sta_type extra in onCreate and sent to SyncLogger by startPay before each
     * order attempt.
     */
    private int entryType;// 进入支付的类型
    /**
     * Read from the show_type extra in onCreate; initViews uses it to choose the second plan's
     * original-price text.
     */
    private int showType = 1;// showType
    /**
     * startPay stops with a toast while this is false; the ll_read row toggles it together with
     * its icon.
     */
    private boolean agreementRead = true;// 是否勾选了会员须知
    /**
     * Filled when an order is created, restored in onCreate from the preference keyed by the order
     * id, and read by queryOrderStatus to choose the new AppConfig.vipType.
     */
    private Map<String, Integer> orderGoodsMap = new HashMap<>();// key为订单ID，value为商品ID
    /**
     * Chooses both the goods id in startPay and the displayed price. For vipType 2 the second plan
     * is hidden and the first plan's click does nothing, so this stays true.
     */
    private boolean isFirstPlan = true;// 默认第一个套餐是选中的
    /**
     * Number of the last created or restored order; empty means nothing is pending. Cleared after
     * each answered status query.
     */
    private String orderId;
    // 倒计时
    private TextView tvHour;
    private TextView tvMin;
    private TextView tvSec;
    private TextView tvMill;
    /**
     * Set once by calcRemainingSeconds and decremented on each countdown tick. Values at or below
     * -10 skip the end-of-countdown handling.
     */
    private int remainingSeconds; // 剩余秒数
    /**
     * Created with the activity on the UI thread, so countdownRunnable runs there and may touch
     * views; onDestroy removes its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Created and registered in initWxApi, which must run before createWxOrder sends a PayReq
     * through it.
     */
    private IWXAPI wxApi;
    String wxAppId;
    //红包
    Dialog redEnvelopeDialog;
    private boolean showRedEnvelope = false;//是否显示红包dialog
    /**
     * Set by the discount dialog's dismiss listener; once true, the retention dialog no longer
     * offers the discount and leaving finishes the activity.
     */
    private boolean redEnvelopeDismissed = false;//红包弹窗是否已关闭过
    /**
     * Stays null until the discount dialog's use button is pressed; the dismiss listener reads
     * null as "closed without using". Keys are goods-id strings, matching the lookups in the order
     * methods.
     */
    private Map<String, Boolean> discountSelected;
    //拍屁股Dialog
    Dialog tipDialog;
    //套餐的金额
    private TextView tvPrice98;
    private TextView tvPrice28;
    private TextView tvPrice98Fix;
    /**
     * Overwritten in onCreate from AppConfig; the discount dialog's use button lowers the selected
     * one by 10.
     */
    private int price28 = 28, price98 = 98;
    private int priceFix = 70;
    private TextView tvOrg98;
    private TextView tvOrg28;
    private TextView tvPayAmount;
    //会员权益
    private String[] benefitNames = new String[]{"", "",
            "", "", "", "",
            "", "", "", ""};
    /**
     * Read by index together with benefitNames, so both arrays must keep the same length:
     * fillBenefitGrid loops over the icons and indexes the names.
     */
    private int[] benefitIcons = new int[]{R.mipmap.ico_faction01, R.mipmap.ico_faction02,
            R.mipmap.ico_faction03, R.mipmap.ico_faction04, R.mipmap.ico_faction05,
            R.mipmap.ico_faction06, R.mipmap.ico_faction07, R.mipmap.ico_faction08,
            R.mipmap.ico_faction09, R.mipmap.ico_faction10,};
    //倒计时
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            updateCountdown(remainingSeconds);
            if (remainingSeconds > 0) {
                animateMillis();
                handler.postDelayed(this, 1000);
            } else if (remainingSeconds > -10) {// 最小时刻小于10就不特殊处理逻辑了
                tvOrg98.setVisibility(View.GONE);
                tvOrg28.setVisibility(View.GONE);
                findViewById(R.id.tv_flag1).setVisibility(View.GONE);
                findViewById(R.id.tv_flag2).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_left)).setText("");
                // Storing the hour at which the countdown hit zero makes calcRemainingSeconds
                // return -10 for the rest of that hour, so reopening the page does not restart the
                // countdown.
                SettingsPrefs.putString(PayActivity.this, "end_hour", Func.formatTimestamp("HH", System.currentTimeMillis() / 1000));
            }
        }
    };
    //广播
    VTextView broadcastView;
    /**
     * Each row holds name, action and detail in that order; initViews turns every row into a
     * BroadcastEntry for the ticker.
     */
    String[][] broadcastData = new String[][]{
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
            {"", "", ""},
    };
    /**
     * True when the discount dialog was opened after a cancelled Alipay payment. In that case the
     * dismiss listener keeps the activity open instead of finishing it.
     */
    boolean forceRedEnvelope = false;

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000") && !TextUtils.isEmpty(orderId)) {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        queryOrderStatus(orderId);
                    }
                    // The discount dialog is forced open only when the promotion is active and the
                    // selection is one the dialog prices: the first plan, or the vipType 2 plan.
                    // forceRedEnvelope then keeps the page open if the user closes the dialog.
                    if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(PayActivity.this, "", Toast.LENGTH_SHORT).show();
                        // 开启红包促销时，取消支付后强制弹出红包
                        if (showRedEnvelope && (isFirstPlan || AppConfig.vipType == 2)) {
                            forceRedEnvelope = true;
                            showRedEnvelope();
                        }
                    }
                    break;
                }
                case 2: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        TextUtils.equals(authResult.getResultCode(), "200");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Inflates one item_pay cell with the given icon and title; fillBenefitGrid adds one per shown
     * benefit.
     */
    private View buildPayItem(int iconId, String text) {
        View view = View.inflate(PayActivity.this, R.layout.item_pay, null);
        ImageView iv = view.findViewById(R.id.im_icon);
        Drawable drawable = getResources().getDrawable(iconId);
        iv.setImageDrawable(drawable);
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(text);
        return view;
    }

    /**
     * 拼接修复会员已有（isGet为true）或没有的权益名称
     */
    private String buildBenefitText(boolean isGet) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < benefitNames.length; i++) {
            if (AppConfig.vipType == 2 && (TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i])
                    || TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i])
                    || TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i]))) {
                if (isGet) {
                    stringBuilder.append(benefitNames[i]).append("");
                }
            } else if (!isGet) {
                stringBuilder.append(benefitNames[i]).append("");
            }
        }
        // Every name is followed by the same appended suffix, so when the text is longer than one
        // character its last character is dropped to trim that trailing suffix.
        return stringBuilder.length() > 1 ? stringBuilder.substring(0, stringBuilder.length() - 1) : stringBuilder.toString();
    }

    /**
     * 根据剩余秒数更新倒计时显示
     */
    private void updateCountdown(long remainingSeconds) {
        if (remainingSeconds < 0) {
            remainingSeconds = 0;
        }
        long hours = remainingSeconds / 3600;
        long minutes = (remainingSeconds / 60) % 60;
        long seconds = remainingSeconds % 60;
        // 转换为字符串并补零
        String hoursText = String.valueOf(hours);
        if (hours < 10) hoursText = "0" + hoursText;
        String minutesText = String.valueOf(minutes);
        if (minutes < 10) minutesText = "0" + minutesText;
        String secondsText = String.valueOf(seconds);
        if (seconds < 10) secondsText = "0" + secondsText;
        tvHour.setVisibility(View.VISIBLE);
        tvMin.setVisibility(View.VISIBLE);
        tvSec.setVisibility(View.VISIBLE);
        tvHour.setText(hoursText);
        tvMin.setText(minutesText);
        tvSec.setText(secondsText);
        tvMill.setText("00");
    }

    // 拍屁股挽留弹框
    private void showTipDialog(final Context context) {
        tipDialog = new Dialog(context, R.style.MyDialogStyle);//创建Dialog并设置样式主题
        tipDialog.setContentView(R.layout.dialog_tip);//设置布局
        TextView tvCancel = tipDialog.findViewById(R.id.tv_cancel);
        TextView tvConfirm = tipDialog.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                // Clearing the saved order id means the next onCreate starts without a pending
                // order from this visit.
                SettingsPrefs.putString(PayActivity.this, "order_id", "");
                SyncLogger.syncLog(2005);
                // The discount is offered at most once per visit. If the dialog was already
                // dismissed, or the promotion is off, leaving finishes the activity at once.
                if (showRedEnvelope && !redEnvelopeDismissed && (AppConfig.vipType == 2 || isFirstPlan)) {
                    //红包弹框还没有关闭过，就弹出红包
                    forceRedEnvelope = false;
                    showRedEnvelope();
                } else {
                    finish();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        // A touch outside only dismisses the dialog, the same as the confirm button, so the user
        // stays on the page.
        tipDialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
    }

    /**
     * For vipType 2, entries matched by the condition are skipped. index counts only the cells
     * actually placed, so cells fill a five-column grid without gaps. Example: if entries 0 and 1
     * are skipped, entry 2 gets index 0 at row 0, column 0, and entry 7 gets index 5 at row 1,
     * column 0.
     */
    private void fillBenefitGrid(GridLayout glTp1) {
        // 添加子视图，并根据索引指定单元格位置
        for (int i = 0, index = 0; i < benefitIcons.length; i++) {
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            if (AppConfig.vipType == 2 && (TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i]) ||
                    TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i]) ||
                    TextUtils.equals("", benefitNames[i]) || TextUtils.equals("", benefitNames[i]))) {
                continue;
            }
            layoutParams.rowSpec = GridLayout.spec(index / 5, 1f);
            layoutParams.columnSpec = GridLayout.spec(index % 5, 1f);
            index = index + 1;
            layoutParams.topMargin = DensityUtil.dp2px(14.0F);
            glTp1.addView(buildPayItem(benefitIcons[i], benefitNames[i]), layoutParams);
        }
    }

    /**
     * The ticker view is looked up and configured only on the first call; each later call just
     * replaces its text list.
     */
    private void setupBroadcast(List<BroadcastEntry> list) {
        if (broadcastView == null) {
            broadcastView = findViewById(R.id.tv_broadcast);
            broadcastView.setTextStyle(15f, 5, getResources().getColor(R.color.black_word));
            broadcastView.setTextStillTime(5000L);
            broadcastView.setAnimTime(500L);
            broadcastView.startAutoScroll();
        }
        ArrayList<CharSequence> arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String str = list.get(i).getName() + " " + list.get(i).getAction() + " " + list.get(i).getDetail();
            int nameLength = list.get(i).getName().length();
            SpannableStringBuilder spannableStr = new SpannableStringBuilder(str);
            // Only the leading name is coloured: the span covers characters 0 up to the name's
            // length. A three-character name colours positions 0 to 2 and leaves the space, action
            // and detail in the default colour.
            spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_word)), 0, nameLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            arrayList.add(spannableStr);
        }
        broadcastView.setTextList(arrayList);
        broadcastView.setOnItemClickListener(new VTextView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }
        });
    }

    // 红包
    private void showRedEnvelopeDialog(final Context context) {
        redEnvelopeDialog = new Dialog(context, R.style.MyDialogStyle);//创建Dialog并设置样式主题
        redEnvelopeDialog.setContentView(R.layout.dialog_red_envelope_tip);//设置布局
        ImageView ivClose = redEnvelopeDialog.findViewById(R.id.iv_close);
        ImageView ivUse = redEnvelopeDialog.findViewById(R.id.iv_use);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redEnvelopeDialog.dismiss();
            }
        });
        ivUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating the map before any price change marks the discount as used, which the
                // dismiss listener checks. clear() keeps at most one goods id discounted.
                if (discountSelected == null) {
                    discountSelected = new HashMap<>();
                }
                discountSelected.clear();
                //目前只支持StringKey
                if (AppConfig.vipType == 1) {
                    if (isFirstPlan) {
                        discountSelected.put("1", true);
                        price98 = AppConfig.firstPlanPrice - 10;
                        tvPrice98.setText(price98 + "");
                        tvPayAmount.setText("" + price98 + "");
                        price28 = AppConfig.secondPlanPrice;
                        tvPrice28.setText(price28 + "");
                    } else {
                        discountSelected.put("2", true);
                        price28 = AppConfig.secondPlanPrice - 10;
                        tvPrice28.setText(price28 + "");
                        tvPayAmount.setText("" + price28 + "");
                        price98 = AppConfig.firstPlanPrice;
                        tvPrice98.setText(price98 + "");
                    }
                } else if (AppConfig.vipType == 2) {
                    discountSelected.put("3", true);
                    priceFix = AppConfig.fixPlanPrice - 10;
                    tvPrice98Fix.setText(priceFix + "");
                    tvPayAmount.setText("" + priceFix + "");
                }
                // startPay runs before dismiss, so the order already carries the discount flag.
                // The dismiss listener then sees a non-null map and does not finish the activity.
                startPay();
                redEnvelopeDialog.dismiss();
            }
        });
        // Runs on every dismissal, from the close icon, the use button or a back press. It marks
        // the dialog as seen and clears AppConfig.redEnvelopeFlag.
        redEnvelopeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                redEnvelopeDismissed = true;
                AppConfig.redEnvelopeFlag = 0;// 关闭后置空
                // Null means the dialog was closed without using the discount. The activity then
                // finishes, unless it was forced open after a cancelled Alipay payment.
                if (discountSelected == null) {
                    //没有点击"使用"按钮
                    if (!forceRedEnvelope) {
                        finish();// 点击关闭后，需要关闭页面
                    }
                }
            }
        });
    }

    /**
     * 查询订单状态
     */
    private void queryOrderStatus(final String orderSn) {
        Map<String, String> map = new HashMap<>();
        String appChan = Func.getUmengChannel(PayActivity.this);
        String appTime = String.valueOf(System.currentTimeMillis());
        String appVersion = Func.getVersionName(PayActivity.this);
        String deviceId = Func.getMachineCode(PayActivity.this);
        map.put("at", "order/getOrderPayStatus");
        map.put("app_chan", appChan);
        map.put("app_time", appTime);
        map.put("", appVersion);
        map.put("device_id", deviceId);
        map.put("order_sn", orderSn);
        map.put("app_sign", Func.md5Hash(appChan + "" + appTime + "_" + appVersion + "_" + deviceId + "_" + orderSn));
        HttpRequests.post2(PayActivity.this, map, new ResultCallback() {
            @Override
            public void onSuccess(Activity activity, String json) {
                int code = JsonParser.getCode(json);
                // Code 8003 is the only branch that changes AppConfig.vipType and finishes the
                // page: goods 1 or 3 set it to 3, and goods 2 sets it to 2. Both answered outcomes
                // then clear the stored order; a failure leaves it stored.
                if (code == 8003) {
                    Toast.makeText(PayActivity.this, "", Toast.LENGTH_LONG).show();
                    if (orderGoodsMap.size() > 0) {
                        if (orderGoodsMap.get(orderSn) == 1 || orderGoodsMap.get(orderSn) == 3) {
                            AppConfig.vipType = 3;
                        } else if (orderGoodsMap.get(orderSn) == 2) {
                            AppConfig.vipType = 2;
                        }
                    }
                    finish();
                } else {
                    Toast.makeText(PayActivity.this, "", Toast.LENGTH_LONG).show();
                }
                SettingsPrefs.putString(PayActivity.this, "order_id", "");
                orderId = "";
            }

            @Override
            public void onFailure(int code, String result) {

            }
        });
    }

    /**
     * 创建微信支付订单
     */
    private void createWxOrder(final int goodsId) {
        String tip = "";
        int duration = Toast.LENGTH_SHORT;
        if ("1".equals(SettingsPrefs.getString2(PayActivity.this, "down_click"))) {
            tip = "";
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(PayActivity.this, tip, duration).show();

        Map<String, String> map = new HashMap<>();
        String appChan = Func.getUmengChannel(PayActivity.this);
        String appTime = String.valueOf(System.currentTimeMillis());
        String appVersion = Func.getVersionName(PayActivity.this);
        String deviceId = Func.getMachineCode(PayActivity.this);
        String goodsIdStr = String.valueOf(goodsId);
        String discountType = "";
        // discount_type changes only when the discount dialog marked this goods id string as true.
        if (discountSelected != null && discountSelected.get(goodsIdStr) != null
                && discountSelected.get(goodsIdStr)) {
            discountType = "";
        }
        map.put("at", "order/create");
        map.put("app_chan", appChan);
        map.put("app_time", appTime);
        map.put("", appVersion);
        map.put("device_id", deviceId);
        map.put("goods_id", goodsIdStr);
        map.put("pay_platform", "2");
        map.put("wx_pay_id_type", AppConfig.wxPayIdType);
        map.put("discount_type", discountType);
        // The signed string joins channel, time, version, device id, discount type, goods id, the
        // platform 2 and wxPayIdType, in the same values as the request map.
        String beforeSign = appChan + "" + appTime + "_" + appVersion + "_" + deviceId + "_" + discountType + "_" + goodsIdStr + "_2_" + AppConfig.wxPayIdType;
        LogUtil.logInfo("sign before = " + beforeSign);
        map.put("app_sign", Func.md5Hash(beforeSign));
        HttpRequests.post2(PayActivity.this, map, new ResultCallback() {
            @Override
            public void onSuccess(Activity activity, String json) {
                // 该渠道通过网页地址支付
                if (TextUtils.equals("cengliang2", Func.getUmengChannel(PayActivity.this))) {
                    final String url = JsonParser.getPayUrl(json);
                    orderId = JsonParser.getOrderSn(json);
                    LogUtil.logInfo("url = " + url);
                    LogUtil.logInfo("mOrderId = " + orderId);
                    // Saving order_id, vip_type and the order id mapped to its goods id lets
                    // onCreate rebuild orderId, AppConfig.vipType and orderGoodsMap if the
                    // activity is recreated before the order is resolved.
                    SettingsPrefs.putString(activity, "order_id", orderId);
                    SettingsPrefs.putString(activity, "vip_type", String.valueOf(AppConfig.vipType));
                    SettingsPrefs.putString(activity, orderId, String.valueOf(goodsId));
                    if (!TextUtils.isEmpty(url)) {
                        returnState = 0;
                        Intent intent = new Intent(PayActivity.this, WebActivity.class);
                        intent.putExtra("web_title", "");
                        intent.putExtra("web_url", url);
                        startActivity(intent);
                        orderGoodsMap.put(orderId, goodsId);
                    } else {
                        Toast.makeText(activity, "支付地址错误", Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Without a prepay id nothing is sent to WeChat. Otherwise PayReq is filled from
                // the response and sent, and the order is saved the same way as on the web path.
                final String prepayId = JsonParser.getPrepayId(json);
                if (!TextUtils.isEmpty(prepayId)) {
                    final PayReq request = new PayReq();
                    request.appId = wxAppId;
                    request.prepayId = prepayId;
                    request.packageValue = JsonParser.getPackage(json);
                    request.partnerId = JsonParser.getPartnerId(json);
                    request.nonceStr = JsonParser.getNonceStr(json);
                    request.timeStamp = JsonParser.getTimestamp(json);
                    request.sign = JsonParser.getSign(json);
                    wxApi.sendReq(request);
                    orderId = JsonParser.getOrderSn(json);
                    SettingsPrefs.putString(activity, "order_id", orderId);
                    SettingsPrefs.putString(activity, "vip_type", String.valueOf(AppConfig.vipType));
                    SettingsPrefs.putString(activity, orderId, String.valueOf(goodsId));
                    orderGoodsMap.put(orderId, goodsId);
                } else {
                    Toast.makeText(PayActivity.this, "", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int code, String result) {

            }
        });
    }

    /**
     * 创建支付宝支付订单
     */
    private void createAlipayOrder(final int goodsId) {
        Map<String, String> map = new HashMap<>();
        String appChan = Func.getUmengChannel(PayActivity.this);
        String appTime = String.valueOf(System.currentTimeMillis());
        String appVersion = Func.getVersionName(PayActivity.this);
        String deviceId = Func.getMachineCode(PayActivity.this);
        String goodsIdStr = String.valueOf(goodsId);
        String discountType = "2";
        if (discountSelected != null && discountSelected.get(goodsIdStr) != null
                && discountSelected.get(goodsIdStr)) {
            discountType = "1";
        }
        map.put("at", "order/create");
        map.put("app_chan", appChan);
        map.put("app_time", appTime);
        map.put("", appVersion);
        map.put("device_id", deviceId);
        map.put("goods_id", goodsIdStr);
        map.put("pay_platform", "1");
        map.put("discount_type", discountType);
        map.put("app_sign", Func.md5Hash(appChan + "" + appTime + "_" + appVersion + "_" + deviceId + "_" + discountType + "_" + goodsIdStr + "_1"));
        HttpRequests.post2(PayActivity.this, map, new ResultCallback() {
            @Override
            public void onSuccess(Activity activity, String json) {
                // The response's pay URL field is passed to PayTask as the order info string. The
                // order is saved before payment starts so it can be resolved even if the page is
                // recreated.
                final String payInfo = JsonParser.getPayUrl(json);
                orderId = JsonParser.getOrderSn(json);
                SettingsPrefs.putString(activity, "order_id", orderId);
                SettingsPrefs.putString(activity, "vip_type", String.valueOf(AppConfig.vipType));
                SettingsPrefs.putString(activity, orderId, String.valueOf(goodsId));
                orderGoodsMap.put(orderId, goodsId);
                // payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result
                // map is sent to payHandler with what 1 and is handled on the UI thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PayActivity.this);
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        payHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }

            @Override
            public void onFailure(int code, String result) {

            }
        });
    }

    /**
     * 倒计时奖励图片左右平移动画
     */
    private void startRewardAnimation() {
        ImageView ivRewardAni = findViewById(R.id.im_time_reward_ani);
        TranslateAnimation rewardAnimation = new TranslateAnimation(-300, 300, 0, 0);
        rewardAnimation.setDuration(2000);
        rewardAnimation.setRepeatCount(Animation.INFINITE);
        rewardAnimation.setRepeatMode(Animation.RESTART);
        ivRewardAni.setAnimation(rewardAnimation);
        rewardAnimation.start();
    }

    /**
     * 依据当前时间，计算倒计时起始秒数
     */
    private int calcRemainingSeconds() {
        long curTime = System.currentTimeMillis() / 1000;
        int curH = Integer.valueOf(Func.formatTimestamp("HH", curTime));
        int m = Integer.valueOf(Func.formatTimestamp("mm", curTime));
        int s = Integer.valueOf(Func.formatTimestamp("ss", curTime));
        int countdownSeconds = (59 - m) * 60 + (60 - s); // 剩余秒数
        // 查询是否查看过小时了
        String hourOfLastView = SettingsPrefs.getString2(PayActivity.this, "has_view_hour");
        if (!TextUtils.isEmpty(hourOfLastView)) {
            int lastViewH = Integer.valueOf(hourOfLastView);
            // The recorded hour is the previous one, so that countdown has already run out.
            // Example: has_view_hour 14 at 15:10 gives -10.
            if (lastViewH + 1 == curH) {// 重置状态
                countdownSeconds = -10;
            } else if (lastViewH - 1 == curH) {
                if (countdownSeconds <= 300) {// 记录的是下个小时且剩余不足5分钟，倒计时顺延一小时
                    countdownSeconds = countdownSeconds + 60 * 60;
                }
            }
        } else {// 没查看过该小时
            // First visit. With 300 seconds or less left, the countdown targets the end of the
            // next hour and stores that hour. Example: at 14:56:30, 3*60 + 30 = 210 becomes 3810
            // and has_view_hour becomes 15.
            if (countdownSeconds <= 300) {
                // 从未查看过该小时，本次进入页面，如果页面小于5分钟，就直接跳转下个小时的倒计时
                countdownSeconds = countdownSeconds + 60 * 60;
                SettingsPrefs.putString(PayActivity.this, "has_view_hour", String.valueOf(curH + 1));
            } else {
                SettingsPrefs.putString(PayActivity.this, "has_view_hour", String.valueOf(curH));
            }
        }
        // end_hour is written when a countdown reaches zero. While the current hour equals it, the
        // result is -10 whatever the branches above chose.
        String endHour = SettingsPrefs.getString2(PayActivity.this, "end_hour");
        if (!TextUtils.isEmpty(endHour)) {
            if (curH == Integer.valueOf(endHour)) {
                countdownSeconds = -10;
            }
        }
        return countdownSeconds;
    }

    /**
     * wxAppId is also used as PayReq.appId in createWxOrder, so both the API and the id must be
     * set before any WeChat order.
     */
    private void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxAppId = getResources().getString(R.string.wx_app_id);
        wxApi.registerApp(wxAppId);
    }

    /**
     * Order matters: the countdown text views are looked up here before countdownRunnable first
     * runs, and setupPriceViews must run before setupPayTypeViews because the latter writes to
     * tvPayAmount.
     */
    private void initViews() {
        tvOrg98 = findViewById(R.id.tv_org98);
        tvOrg98.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvOrg28 = findViewById(R.id.tv_org28);
        tvOrg28.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (showType == 1) {
            tvOrg28.setText("");
        } else {
            tvOrg28.setText("");
        }
        LinearLayout llJj = findViewById(R.id.ll_jj);
        llJj.setBackgroundDrawable(new RoundedGradientDrawable(this, new
                float[]{DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), 0, 0, DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), 0, 0}
                , R.color.red_bk1, R.color.red_bk2));
        LinearLayout llYj1 = findViewById(R.id.ll_yj1);
        llYj1.setBackgroundDrawable(new RoundedGradientDrawable(this, 4, R.color.white, 1, R.color.red_word3));
        LinearLayout llYj2 = findViewById(R.id.ll_yj2);
        llYj2.setBackgroundDrawable(new RoundedGradientDrawable(this, 4, R.color.white, 1, R.color.red_word3));

        tvHour = findViewById(R.id.tv_hour);
        tvHour.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.black));
        tvMin = findViewById(R.id.tv_min);
        tvMin.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.black));
        tvSec = findViewById(R.id.tv_sec);
        tvSec.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.black));
        tvMill = findViewById(R.id.tv_mill);
        tvMill.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.black));
        // 广播
        List<BroadcastEntry> broadcastList = new ArrayList<>();
        for (int i = 0; i < broadcastData.length; i++) {
            BroadcastEntry entry = new BroadcastEntry();
            entry.setName(broadcastData[i][0]);
            entry.setAction(broadcastData[i][1]);
            entry.setDetail(broadcastData[i][2]);
            broadcastList.add(entry);
        }
        setupBroadcast(broadcastList);
        // 返回键
        setTitleText("");
        // The on-screen back button behaves like the back key: both open the retention dialog
        // instead of closing the page.
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 按返回键的时候弹窗
                showExitTip();
            }
        });
        // 立即购买
        findViewById(R.id.tv_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay();
            }
        });
        //套餐的那部分
        setupPriceViews();
        setupPayTypeViews();

        // 会员须知
        TextView tvNote = findViewById(R.id.tv_note);
        tvNote.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNote.getPaint().setAntiAlias(true);
        tvNote.setText(Html.fromHtml("《会员须知》"));
        tvNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayActivity.this, WebActivity.class);
                intent.putExtra("web_title", "");
                intent.putExtra("web_url", "http://pay.service.example/home/userNotice?name=" + getResources().getString(R.string.app_name));
                startActivity(intent);
            }
        });
        // 阅读会员须知勾选
        final ImageView readIcon = findViewById(R.id.im_read);
        findViewById(R.id.ll_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the agreement flag and swaps the tick icon to match; startPay checks only
                // the flag.
                if (agreementRead) {
                    agreementRead = false;
                    readIcon.setImageDrawable(getResources().getDrawable(R.mipmap.pay_un_read));
                } else {
                    agreementRead = true;
                    readIcon.setImageDrawable(getResources().getDrawable(R.mipmap.pay_read));
                }
            }
        });

    }

    /**
     * 毫秒设置一个动画，产生变化的效果
     */
    private void animateMillis() {
        ValueAnimator animator = ValueAnimator.ofInt(99, 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String value = String.valueOf(animation.getAnimatedValue());
                if (value.length() < 2) {
                    value = "" + value;
                }
                tvMill.setText(value);
            }
        });
        animator.start();
    }

    /**
     * Plan one starts selected, with its price and highlight shown. Each plan's click listener
     * swaps the highlight and the amount text, except while payType is 3.
     */
    private void setupPriceViews() {
        findViewById(R.id.gl_tp2).setVisibility(View.GONE);
        //套餐的那部分
        tvPayAmount = findViewById(R.id.tv_pay);
        tvPrice98 = findViewById(R.id.tv_98);
        tvPrice28 = findViewById(R.id.tv_28);
        tvPrice98Fix = findViewById(R.id.tv_98_fix);
        tvPrice98.setText(price98 + "");
        tvPayAmount.setText("" + price98 + "");
        final LinearLayout llPrice1 = findViewById(R.id.ll_price1);
        final LinearLayout llPrice2 = findViewById(R.id.ll_price2);
        // 默认选中第一个套餐
        llPrice1.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.yellow_bk2, 1, R.color.red_word4));
        llPrice2.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.white, 1, R.color.gray_line2));

        llPrice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstPlan = true;
                llPrice1.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.yellow_bk2, 1, R.color.red_word4));
                llPrice2.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.white, 1, R.color.gray_line2));
                if (payType != 3) {
                    tvPayAmount.setText("" + price98 + "");
                }
            }
        });
        llPrice2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstPlan = false;
                llPrice1.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.white, 1, R.color.gray_line2));
                llPrice2.setBackgroundDrawable(new RoundedGradientDrawable(PayActivity.this, 8, R.color.yellow_bk2, 1, R.color.red_word4));
                if (payType != 3) {
                    tvPayAmount.setText("" + price28 + "");
                }
            }
        });

        // 会员权益
        LogUtil.logInfo("GlobalData.vipType = " + AppConfig.vipType);
        GridLayout glTp1 = findViewById(R.id.gl_1);
        fillBenefitGrid(glTp1);
        // For vipType 2, plan two and the plan-one price parts are hidden and the fix panel is
        // shown. Plan one gets an empty click listener, so isFirstPlan stays true and startPay
        // picks goods 3.
        if (AppConfig.vipType == 2) {
            findViewById(R.id.ll_price2).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DensityUtil.dp2px(0.0F), DensityUtil.dp2px(0.0F), DensityUtil.dp2px(0.0F), DensityUtil.dp2px(15.0F));
            glTp1.setLayoutParams(params);
            LinearLayout llFix = findViewById(R.id.ll_fix);
            llFix.setVisibility(View.VISIBLE);
            // The height keeps a 345:130 ratio to the width left after 30 dp of margins. Example:
            // a 1080 px short side with 30 dp = 90 px gives 990 * 130 / 345 = 373 px with integer
            // division.
            int h = (ScreenUtil.getShortSide() - DensityUtil.dp2px(30.0F)) * 130 / 345;
            LinearLayout.LayoutParams paramsFix = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, h);
            paramsFix.setMargins(DensityUtil.dp2px(15.0F), DensityUtil.dp2px(4.0F), DensityUtil.dp2px(15.0F), DensityUtil.dp2px(0.0F));
            llFix.setLayoutParams(paramsFix);
            findViewById(R.id.tv_title_fix).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_98_flag).setVisibility(View.GONE);
            findViewById(R.id.tv_98).setVisibility(View.GONE);
            findViewById(R.id.tv_flag1).setVisibility(View.GONE);
            findViewById(R.id.tv_org98).setVisibility(View.GONE);
            llPrice1.setBackgroundDrawable(null);
            llPrice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pf.setMargins(DensityUtil.dp2px(15.0F), DensityUtil.dp2px(0.0F), DensityUtil.dp2px(15.0F), DensityUtil.dp2px(0.0F));
            llPrice1.setLayoutParams(pf);
            findViewById(R.id.im_tuijian).setVisibility(View.GONE);
            tvPrice98Fix.setText(priceFix + "");
            if (payType != 3) {
                tvPayAmount.setText("" + priceFix + "");
            }
            findViewById(R.id.tv_zk).setVisibility(View.GONE);
            findViewById(R.id.ll_time_count).setVisibility(View.GONE);
            TextView tvBucong = findViewById(R.id.tv_bucong);
            String missingBenefits = buildBenefitText(false);
            String ownedBenefits = buildBenefitText(true);
            // The red span has the length of missingBenefits, so only the list of benefits not yet
            // owned is highlighted.
            String textValue = "" + price28 + "元，拥有使用恢复" + ownedBenefits + "功能。\n如需恢复" + missingBenefits + "，\n需要另外支付" + priceFix + "";
            int i = textValue.indexOf("");
            SpannableStringBuilder spannableString = new SpannableStringBuilder(textValue);
            // 设置文字颜色
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_word3)), i + 4, i + missingBenefits.length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tvBucong.setText(spannableString);
        }
    }

    /**
     * The WeChat and QR-code rows are hidden, so Alipay is selected by default and payType becomes
     * 1. The Alipay row's click handler repeats the same selection and amount update.
     */
    private void setupPayTypeViews() {
        final ImageView imWx = findViewById(R.id.im_wx_select);
        final ImageView imAli = findViewById(R.id.im_ali_select);
        final ImageView imCode = findViewById(R.id.im_code_select);
        final RelativeLayout wxLayout = findViewById(R.id.rl_pay_wx);
        wxLayout.setVisibility(View.GONE);
        // 支付宝支付
        final RelativeLayout aliLayout = findViewById(R.id.rl_pay_ali);
        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imWx.setImageDrawable(getResources().getDrawable(R.mipmap.pay_un_check));
                imAli.setImageDrawable(getResources().getDrawable(R.mipmap.pay_check));
                imCode.setImageDrawable(getResources().getDrawable(R.mipmap.pay_un_check));
                if (AppConfig.vipType == 2) {
                    tvPayAmount.setText("" + priceFix + "");
                } else {
                    if (isFirstPlan) {
                        tvPayAmount.setText("" + price98 + "");
                    } else {
                        tvPayAmount.setText("" + price28 + "");
                    }
                }
                payType = 1;
            }
        });
        if (AppConfig.vipType == 2) {
            tvPayAmount.setText("" + priceFix + "");
        } else {
            if (isFirstPlan) {
                tvPayAmount.setText("" + price98 + "");
            } else {
                tvPayAmount.setText("" + price28 + "");
            }
        }
        imWx.setImageDrawable(getResources().getDrawable(R.mipmap.pay_un_check));
        imAli.setImageDrawable(getResources().getDrawable(R.mipmap.pay_check));
        imCode.setImageDrawable(getResources().getDrawable(R.mipmap.pay_un_check));
        payType = 1;

        final RelativeLayout codeLayout = findViewById(R.id.rl_pay_code);
        codeLayout.setVisibility(View.GONE);
    }

    /**
     * Goods id: vipType 2 uses 3 for the first plan and 2 otherwise; other types use 1 or 2. The
     * agreement check comes first, so nothing is logged or ordered until it passes.
     */
    private void startPay() {
        if (!agreementRead) {
            Toast.makeText(PayActivity.this, "请阅读会员须知", Toast.LENGTH_LONG).show();
            return;
        }
        // 同步服务端
        SyncLogger.syncLog(entryType);
        int goodsId = 1;// 默认商品ID 1
        if (AppConfig.vipType == 2) {
            if (isFirstPlan) {
                goodsId = 3;
            } else {
                goodsId = 2;
            }
        } else {
            if (isFirstPlan) {
                goodsId = 1;
            } else {
                goodsId = 2;
            }
        }
        if (payType == 2) {// 微信支付
            createWxOrder(goodsId);
        } else if (payType == 1) {// 支付宝支付
            createAlipayOrder(goodsId);
        } else if (payType == 3) {// 扫码支付
            String discountType = "2";
            if (discountSelected != null && discountSelected.get(goodsId) != null
                    && discountSelected.get(goodsId)) {
                discountType = "1";
            }
            Intent intent = new Intent(PayActivity.this, WebActivity.class);
            intent.putExtra("web_title", "");
            intent.putExtra("web_url", "http://pay.service.example/public/qrcode/index.html?" +
                    "app_chan=" + Func.getUmengChannel(PayActivity.this) + "" +
                    Func.getVersionName(PayActivity.this) + "&device_id=" + Func.getMachineCode(PayActivity.this) + "&goods_id=" + goodsId + "&discount_type=" + discountType);
            // Stored for onActivityResult, which gets only an order id back from the QR page and
            // pairs it with this goods id.
            pendingGoodsId = goodsId;
            startActivityForResult(intent, 1001);
        }
    }

    private int pendingGoodsId;// 扫码支付时记录的商品ID

    /**
     * Shows the dialog built in showTipDialog during onCreate.
     */
    private void showExitTip() {
        tipDialog.show();
    }

    /**
     * Fills the amounts from AppConfig each time the dialog is shown, so they follow the current
     * plan. The discounted amount is always that price minus 10, the same cut the use button
     * applies.
     */
    private void showRedEnvelope() {
        TextView tvDiscountAmount = redEnvelopeDialog.findViewById(R.id.tv_discount_amount);
        TextView tvOriginalAmount = redEnvelopeDialog.findViewById(R.id.tv_original_amount);
        TextView tvRedEnvelopeTip = redEnvelopeDialog.findViewById(R.id.tv_red_tip);
        tvOriginalAmount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvOriginalAmount.getPaint().setAntiAlias(true);
        if (AppConfig.vipType == 2) {
            tvDiscountAmount.setText("" + (AppConfig.fixPlanPrice - 10));
            tvOriginalAmount.setText("" + (AppConfig.fixPlanPrice));
            tvRedEnvelopeTip.setText("");
        } else {
            tvRedEnvelopeTip.setText("微信恢复VIP会员");
            if (isFirstPlan) {
                tvDiscountAmount.setText("" + (AppConfig.firstPlanPrice - 10));
                tvOriginalAmount.setText("" + (AppConfig.firstPlanPrice));
            } else {
                tvDiscountAmount.setText("" + (AppConfig.secondPlanPrice - 10));
                tvOriginalAmount.setText("" + (AppConfig.secondPlanPrice));
            }
        }
        redEnvelopeDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // 初始化套餐金额
        price28 = AppConfig.secondPlanPrice;
        price98 = AppConfig.firstPlanPrice;
        priceFix = AppConfig.fixPlanPrice;
        showTipDialog(this);
        entryType = getIntent().getIntExtra("sta_type", 0);
        showType = getIntent().getIntExtra("show_type", 1);

        // 查询最近有没有下单
        orderId = SettingsPrefs.getString2(PayActivity.this, "order_id");
        // A saved vip_type is restored only while the current type is 1, so the plan type at order
        // time wins over the default.
        if (AppConfig.vipType == 1) {// 从SP恢复下单时的会员类型
            String vipType = SettingsPrefs.getString2(PayActivity.this, "vip_type");
            if (!TextUtils.isEmpty(vipType)) {
                AppConfig.vipType = Integer.valueOf(vipType);
            }
        }
        // The preference keyed by the order id holds its goods id, written when the order was
        // created. Restoring it lets queryOrderStatus set the right vipType.
        String eventId = SettingsPrefs.getString2(PayActivity.this, orderId);
        if (!TextUtils.isEmpty(eventId)) {
            orderGoodsMap.put(orderId, Integer.valueOf(eventId));
        }
        // 设置弹框信息
        if (Func.hasValidChannel(PayActivity.this)) {
            if (AppConfig.vipType == 1 || AppConfig.vipType == 2) {
                if (AppConfig.redEnvelopeEnabled) {// 红包促销开关
                    showRedEnvelope = true;
                    showRedEnvelopeDialog(PayActivity.this);
                }
            }
        } else {
            showRedEnvelope = false;
        }

        // 初始化控件
        initViews();
        // 初始化微信API
        initWxApi();
        // 倒计时启动
        remainingSeconds = calcRemainingSeconds();
        handler.postDelayed(countdownRunnable, 100);
        // 奖励图片左右移动动画
        startRewardAnimation();
    }

    @Override
    protected void onDestroy() {
        // Clears the animation and removes pending countdown ticks so countdownRunnable does not
        // run after the page is destroyed.
        super.onDestroy();
        findViewById(R.id.im_time_reward_ani).clearAnimation();
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the page closes only through the retention
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitTip();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMessageEvent(ScanEvent event) {

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (returnState == 0) {// 查询订单，返回对应状态信息
            if (!TextUtils.isEmpty(orderId)) {
                queryOrderStatus(orderId);
            }
        } else {
            if (returnState == -1) {
                Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                SettingsPrefs.putString(PayActivity.this, "order_id", "");
                orderId = "";
            } else if (returnState == -2) {
                Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                SettingsPrefs.putString(PayActivity.this, "order_id", "");
                orderId = "";
            } else {
                // Any other value, such as the reset value 1, returns without changes, so ordinary
                // resumes do nothing.
                return;
            }
        }
        // Resetting after handling keeps a later resume from repeating the query or the message.
        returnState = 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 comes from the QR-code path in startPay, and result code 100 is the only
        // case handled. The returned order_id is paired with pendingGoodsId and then queried.
        if (requestCode == 1001 && resultCode == 100) {
            orderId = data.getStringExtra("order_id");
            if (!TextUtils.isEmpty(orderId)) {
                orderGoodsMap.put(orderId, pendingGoodsId);
                queryOrderStatus(orderId);
            }
        }
    }
}
