package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alipay.sdk.app.PayTask;
import com.weldeza.wechat.app.MainActivity;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Buying a membership from a gated screen, against the backend stand-in and the Alipay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    private BackendServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        server.start();
        // Set before any activity is built, so requests made during setup already go to this
        // server. It is cleared in tearDown once the server stops.
        System.setProperty("api.base", server.getBaseUrl());
        ctx = RuntimeEnvironment.getApplication();
        // AppConfig fields are static and outlive a test. Each test therefore starts, and tearDown
        // leaves it, as an ordinary type-1 user.
        AppConfig.vipType = 1;
    }

    @After
    public void tearDown() {
        // This flag is static. Leaving it true would change what every later payment in the
        // process returns.
        PayTask.setPaidForTest(false);
        AppConfig.vipType = 1;
        AppConfig.redEnvelopeEnabled = false;
        System.clearProperty("api.base");
        server.stop();
    }

    /** Main screen -> documents -> "recovered files" (gated) -> the intent it sends to PayActivity. */
    private ActivityController<ShowFileActivity> openShowFile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_file).performClick();
        return Robolectric.buildActivity(ShowFileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private Intent tapRecovered(ShowFileActivity showFile) {
        showFile.findViewById(R.id.tv_recovered).performClick();
        return shadowOf(showFile).getNextStartedActivity();
    }

    private ActivityController<PayActivity> openPay(ShowFileActivity showFile) {
        Intent intent = tapRecovered(showFile);
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    /**
     * Polls every 20 ms and fails after 10000 ms. Order and log requests finish on other threads,
     * so this waits on real time. Pass idleMain when the awaited effect (toast, dialog, finish) is
     * delivered through the main looper.
     */
    private static void await(BooleanSupplier condition, boolean idleMain) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            if (idleMain) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * True if any sync log received so far has this event_type. Order and repeats are ignored.
     */
    private boolean logged(String eventType) {
        for (Map<String, String> log : server.getSyncLogs()) {
            if (eventType.equals(log.get("event_type"))) return true;
        }
        return false;
    }

    @Test
    public void purchaseAttemptCreatesOrderAndEndsUnpaid() throws Exception {
        PayActivity pay = openPay(openShowFile().get()).get();
        // The first plan's price shows before any plan is chosen.
        assertEquals("28", ((TextView) pay.findViewById(R.id.tv_28)).getText().toString());

        // notice unticked: toast, no order
        pay.findViewById(R.id.ll_read).performClick();
        pay.findViewById(R.id.tv_pay).performClick();
        assertEquals("请阅读会员须知", ShadowToast.getTextOfLatestToast());

        // tick again, second plan, Alipay
        pay.findViewById(R.id.ll_read).performClick();
        pay.findViewById(R.id.ll_price2).performClick();
        pay.findViewById(R.id.rl_pay_ali).performClick();
        // Counted before the tap, so the wait below only sees toasts caused by this payment.
        int toasts = ShadowToast.shownToastCount();
        pay.findViewById(R.id.tv_pay).performClick();
        // No looper idling is needed here, because the order is observed on the server side.
        await(() -> server.getOrders().size() == 1, false);
        BackendServer.Order order = server.getOrders().get(0);
        assertEquals(2, order.goodsId);
        assertEquals("1", order.payPlatform);
        assertEquals(28, order.amount);
        assertEquals(Func.getMachineCode(ctx), order.deviceId);
        // the stand-in answers "6001": a (blank) toast, nothing paid
        await(() -> ShadowToast.shownToastCount() > toasts, true);
        assertFalse(order.paid);
        assertEquals(1, AppConfig.vipType);
        assertFalse(pay.isFinishing());
        // After an unpaid attempt the order number stays saved on the device until the page is
        // left.
        assertEquals(order.orderSn, SettingsPrefs.getString2(pay, "order_id"));
        // the entry type given by the gated screen is what the pay tap reports
        await(() -> logged("6003"), false);

        // leave dialog: "stay" keeps the page, "leave" drops the pending order and reports 2005
        pay.findViewById(R.id.im_back).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // tv_confirm is the "stay" button. The dialog closes and the page keeps running.
        tip.findViewById(R.id.tv_confirm).performClick();
        assertFalse(tip.isShowing());
        assertFalse(pay.isFinishing());
        pay.findViewById(R.id.im_back).performClick();
        // The second back tap shows the same dialog again, so the earlier reference is reused.
        tip.findViewById(R.id.tv_cancel).performClick();
        assertTrue(pay.isFinishing());
        assertEquals("", SettingsPrefs.getString2(pay, "order_id"));
        await(() -> logged("2005"), false);
        // Leaving clears the saved order number only. The server still holds the one order.
        assertEquals(1, server.getOrders().size());
    }

    @Test
    public void offerCountdownTicksAndStopsWhenThePageCloses() throws Exception {
        ShadowChoreographer.setPaused(true); // animation frames must not move the clock
        ActivityController<PayActivity> controller = openPay(openShowFile().get());
        TextView sec = controller.get().findViewById(R.id.tv_sec);
        // 1100 ms covers the first one-second tick plus margin. After it the counter reads two
        // digits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String first = sec.getText().toString();
        assertTrue(first.matches("\\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(first.equals(sec.getText().toString()));
        // After destroy, 2000 ms of looper time must leave the text unchanged, so the tick
        // callbacks must be removed on close.
        controller.pause().stop().destroy();
        String last = sec.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(last, sec.getText().toString());
    }

    @Test
    public void confirmedPaymentsGiveMembershipAndUnlockGatedScreens() throws Exception {
        // With this set, the SDK result never blocks the purchase. Membership then depends only on
        // the server's paid flag.
        PayTask.setPaidForTest(true);
        ActivityController<ShowFileActivity> showFile = openShowFile();
        Intent gated = tapRecovered(showFile.get());
        // Built from the saved gated intent, so the same entry can open the fix page later.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, gated).setup().get();
        pay.findViewById(R.id.ll_price2).performClick();

        // the SDK says "9000" but the server has no payment: still not a member
        int toasts = ShadowToast.shownToastCount();
        pay.findViewById(R.id.tv_pay).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts, true);
        assertEquals(1, AppConfig.vipType);
        assertFalse(pay.isFinishing());

        // second plan paid and confirmed: VIP1, the recovered-files screen opens instead of the pay page
        pay.findViewById(R.id.tv_pay).performClick();
        await(() -> server.getOrders().size() == 2, false);
        assertEquals(2, server.getOrders().get(1).goodsId);
        // Marking the order paid lets the waiting page confirm it and finish.
        server.markOrderPaid(server.getOrders().get(1).orderSn);
        await(pay::isFinishing, true);
        assertEquals(2, AppConfig.vipType);
        // With vipType 2 the same gated tap goes to RecoverFileActivity instead of PayActivity.
        assertEquals(RecoverFileActivity.class.getName(), tapRecovered(showFile.get()).getComponent().getClassName());

        // a VIP1 member is offered only the fix plan (goods 3); paid, it makes the membership full
        PayActivity fix = Robolectric.buildActivity(PayActivity.class, gated).setup().get();
        assertEquals(View.GONE, fix.findViewById(R.id.ll_price2).getVisibility());
        assertEquals("70", ((TextView) fix.findViewById(R.id.tv_98_fix)).getText().toString());
        fix.findViewById(R.id.tv_pay).performClick();
        await(() -> server.getOrders().size() == 3, false);
        BackendServer.Order order = server.getOrders().get(2);
        assertEquals(3, order.goodsId);
        server.markOrderPaid(order.orderSn);
        await(fix::isFinishing, true);
        assertEquals(3, AppConfig.vipType);

        // user centre shows the full membership, and keeps it when the screen is rebuilt in a new process
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_user_center).performClick();
        ActivityController<UserCenterActivity> center =
                Robolectric.buildActivity(UserCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("VIP2用户", ((TextView) center.get().findViewById(R.id.tv_user)).getText().toString());
        Bundle state = new Bundle();
        center.saveInstanceState(state);
        // The static is reset here, so the assertions below can only pass if the saved bundle
        // restores vipType 3.
        AppConfig.vipType = 1;
        // Built with no intent, only the saved state, as after a process restart.
        UserCenterActivity restored = Robolectric.buildActivity(UserCenterActivity.class).setup(state).get();
        assertEquals(3, AppConfig.vipType);
        assertEquals("VIP2用户", ((TextView) restored.findViewById(R.id.tv_user)).getText().toString());
    }

    @Test
    public void cancelledPaymentOffersRedEnvelopeThatDiscountsTheOrder() throws Exception {
        // a four-character channel and the promotion switch turn the red envelope on
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "ch01");
        // Both the channel and this switch must be set before the pay page opens.
        AppConfig.redEnvelopeEnabled = true;
        PayActivity pay = openPay(openShowFile().get()).get();
        pay.findViewById(R.id.tv_pay).performClick();
        await(() -> server.getOrders().size() == 1, false);
        // The dialog is shown on the main thread after the unpaid result, so the looper is idled
        // while waiting.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), true);
        Dialog red = ShadowDialog.getLatestDialog();
        assertEquals("88", ((TextView) red.findViewById(R.id.tv_discount_amount)).getText().toString());

        // Using the envelope places a second order at once, for goods 1 at 88, while the page
        // stays open. The first order is left on the server.
        red.findViewById(R.id.iv_use).performClick();
        assertFalse(pay.isFinishing());
        await(() -> server.getOrders().size() == 2, false);
        BackendServer.Order discounted = server.getOrders().get(1);
        assertEquals(1, discounted.goodsId);
        assertEquals(88, discounted.amount);
        assertEquals(1, AppConfig.vipType);
    }

    @Test
    public void orderFormCarriesAChannelWithSpacesAndChineseAsItIs() throws Exception {
        // A channel with a space and non-ASCII characters must reach the server byte for byte
        // through the order form encoding.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "应用宝 store");
        PayActivity pay = openPay(openShowFile().get()).get();
        pay.findViewById(R.id.tv_pay).performClick();
        await(() -> server.getOrders().size() == 1, false);
        assertEquals("应用宝 store", server.getOrders().get(0).appChan);
    }
}
