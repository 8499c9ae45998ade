package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldeza.wechat.app.MainActivity;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;

/** User centre, about, web page, customer chat, support contacts, QR code and the placeholder screens. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
    private Context ctx;
    private MainActivity main;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh main screen for each test. Statics that tests change are reset in tearDown.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppConfig.showPolicy = false;
        AppConfig.contactLockMode = 0;
        AppConfig.qqService = null;
        AppConfig.phoneService = null;
    }

    private Intent click(Activity from, int id) {
        from.findViewById(id).performClick();
        // Idling lets a start posted from the click be recorded before the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> cls, Activity from, int id) {
        Intent intent = click(from, id);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void userCenterCopiesMachineCodeAndOpensWebPagesAndAbout() throws Exception {
        UserCenterActivity center = open(UserCenterActivity.class, main, R.id.tv_user_center);
        String code = Func.getMachineCode(ctx);
        assertEquals(code, text(center, R.id.tv_code));
        assertEquals("普通用户", text(center, R.id.tv_user));
        center.findViewById(R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("机器码已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // feedback page: loads its URL, "refresh" reloads it, the page's closeWindow() ends the screen
        WebActivity web = open(WebActivity.class, center, R.id.ll_contact);
        WebView webView = web.findViewById(R.id.web_view);
        // The feedback URL carries the machine code as device_id.
        String url = "http://service.example/home/enquiry?device_id=" + code;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("意见反馈", text(web, R.id.tv_title));
        // Loading a blank page first means the check below only passes if refresh loads the
        // feedback URL again.
        webView.loadUrl("about:blank");
        web.findViewById(R.id.tv_operation).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // the page's image upload: an image chooser, the picked image goes back to the page
        Uri[][] picked = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Returning the chooser result must deliver the image to the page's callback as a
        // one-element array.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);

        // Invokes closeWindow reflectively on the object registered as "AndroidWebView", the same
        // way the page script would.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView");
        Method close = bridge.getClass().getMethod("closeWindow");
        close.setAccessible(true);
        close.invoke(bridge);
        assertTrue(web.isFinishing());

        // about page with the policy links on: the agreement opens in the web page
        AppConfig.showPolicy = true;
        AboutUsActivity about = open(AboutUsActivity.class, center, R.id.ll_about);
        assertEquals(Func.getVersionName(ctx), text(about, R.id.tv_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_yinsi).getVisibility());
        Intent agreement = click(about, R.id.tv_xieyi);
        assertEquals("用户协议", agreement.getStringExtra("web_title"));
        // Only the address before the query string is checked.
        assertTrue(agreement.getStringExtra("web_url").startsWith("http://info.docsite.example/doc/index/agreement.html?"));
    }

    @Test
    public void customerMessageIsStoredAndListedAfterRestart() {
        ActivityController<CustomerActivity> first =
                Robolectric.buildActivity(CustomerActivity.class, click(main, R.id.tv_customer)).setup();
        RecyclerView list = first.get().findViewById(R.id.recycler_view);
        int before = list.getAdapter().getItemCount();
        EditText input = first.get().findViewById(R.id.et_content);
        // Sending with empty input must not add a message.
        first.get().findViewById(R.id.bt_send).performClick();
        assertEquals(before, list.getAdapter().getItemCount());
        input.setText("订单没有到账");
        first.get().findViewById(R.id.bt_send).performClick();
        assertEquals(before + 1, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        // The first screen is destroyed, so the reopened list can only show the message if it was
        // read back from storage.
        first.pause().stop().destroy();

        CustomerActivity again = open(CustomerActivity.class, main, R.id.tv_customer);
        list = again.findViewById(R.id.recycler_view);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The RecyclerView only binds rows after measure and layout. Without them the view holder
        // lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(before).itemView;
        assertEquals("订单没有到账", text(row, R.id.tv_content));
        assertEquals(View.VISIBLE, row.findViewById(R.id.im_head_right).getVisibility());
        // the avatar written for the user is what the row loads
        Object avatar = row.findViewById(R.id.im_head_right).getTag();
        assertEquals(Func.getBackupDirectory(ctx) + "/head_user.png", ReflectionHelpers.getField(avatar, "model"));
    }

    @Test
    public void supportContactsComeFromTheUpdateReplyOrStayLocked() throws Exception {
        // Settings are given before start, so the startup update reply carries both contacts.
        BackendServer server = new BackendServer();
        server.setSetting("qq_service", "800123456");
        server.setSetting("phone_service", "4006667777");
        server.start();
        System.setProperty("api.base", server.getBaseUrl());
        // The finally block stops the server and clears the property even when the wait fails.
        try {
            Robolectric.buildActivity(StartPageActivity.class).setup();
            long end = System.currentTimeMillis() + 10000;
            // Startup gives no other signal, so the static field is polled while the main looper
            // runs.
            while (!"800123456".equals(AppConfig.qqService)) {
                if (System.currentTimeMillis() > end) fail("no update reply");
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.clearProperty("api.base");
            server.stop();
        }
        Reserved1Activity contacts = open(Reserved1Activity.class, main, R.id.tv_reserved1);
        LinearLayout rows = contacts.findViewById(R.id.ll_contact);
        assertEquals("QQ号：800123456", text(rows.getChildAt(0), R.id.tv_title));
        assertEquals("电话：4006667777", text(rows.getChildAt(1), R.id.tv_title));
        // The buy entry is hidden while the contacts are unlocked.
        assertEquals(View.GONE, contacts.findViewById(R.id.tv_pay).getVisibility());
        rows.getChildAt(0).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800123456", cm.getPrimaryClip().getItemAt(0).getText().toString());
        rows.getChildAt(1).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4006667777", dial.getDataString());

        // locked mode: numbers masked, the buy entry opens the pay page as the contacts entry
        AppConfig.contactLockMode = 1;
        Reserved1Activity locked = open(Reserved1Activity.class, main, R.id.tv_reserved1);
        rows = locked.findViewById(R.id.ll_contact);
        assertEquals("QQ号：********", text(rows.getChildAt(0), R.id.tv_title));
        rows.getChildAt(0).performClick();
        assertEquals("成为会员显示号码", ShadowToast.getTextOfLatestToast());
        Intent pay = click(locked, R.id.tv_pay);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay intent carries the entry type that the pay page reports for this entry.
        assertEquals(7001, pay.getIntExtra("sta_type", 0));
        assertEquals(2, pay.getIntExtra("show_type", 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG coding: MediaStore decodes the saved file
    public void accountIdQrCodeIsGeneratedAndSavedUnderDcim() throws Exception {
        Reserved3Activity qr = open(Reserved3Activity.class, main, R.id.tv_reserved3);
        qr.findViewById(R.id.tv_save).performClick();
        // Saving before generating and confirming with empty input are both refused with a toast.
        assertEquals("请生成二维码", ShadowToast.getTextOfLatestToast());
        qr.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请输入正确的微信号", ShadowToast.getTextOfLatestToast());

        ((EditText) qr.findViewById(R.id.edt_input)).setText("wxid_friend01");
        qr.findViewById(R.id.tv_confirm).performClick();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        // ZXing needs the whole bitmap as ARGB ints. Decoding it proves the code holds the profile
        // link.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("weixin://contacts/profile/wxid_friend01", decoded);
        assertEquals(View.GONE, qr.findViewById(R.id.tv_wait).getVisibility());

        // DCIM is created so the saved file can be listed there.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        qr.findViewById(R.id.tv_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Exactly one non-empty .jpeg must be written.
        File[] saved = dcim.listFiles((dir, name) -> name.endsWith(".jpeg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void placeholderScreensOpenFromTheMainScreen() {
        int[] ids = {R.id.tv_reserved4, R.id.tv_reserved5, R.id.tv_reserved6};
        Class<?>[] screens = {Reserved4Activity.class, Reserved5Activity.class, Reserved6Activity.class};
        // ids[i] opens screens[i]; the two arrays must stay in the same order.
        for (int i = 0; i < ids.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class), main, ids[i]);
            // A child under the content root shows that the screen's layout was inflated.
            assertNotNull(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        }
    }

    @Test
    public void customerScreenLeavesNoCursorOpen() {
        open(CustomerActivity.class, main, R.id.tv_customer);
        // CloseGuard records resources that were never closed. A Cursor left open by the screen
        // would appear in these errors.
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor"));
    }

    @Test
    public void payLinkWithNoAppForItEndsThePageWithoutACrash() {
        UserCenterActivity center = open(UserCenterActivity.class, main, R.id.tv_user_center);
        WebActivity web = open(WebActivity.class, center, R.id.ll_contact);
        // With checking on, starting an intent that nothing resolves throws. The page must catch
        // that and finish instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing handles the scheme
        WebView webView = web.findViewById(R.id.web_view);
        // A true return means the WebView does not try to load the scheme itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx01"));
        assertTrue(web.isFinishing());
    }
}
