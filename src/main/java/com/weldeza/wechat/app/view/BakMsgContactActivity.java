/*
 * Hosts four tabs of recovered data, chat, contacts, photos and files, as fragments switched by a
 * bottom menu built at run time. One index ties together menuTitles, the two icon arrays, the
 * fragments list and the mainTab tags, and the casts in onActivityResult and onMessageEvent rely
 * on that order. Scan results arrive as ScanEvent objects on the main thread and are routed by
 * type to the matching fragment, while results from the chat and photo preview screens update
 * ChatFragment and PhotoFragment.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ContactInfo;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.PayConfig;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;
import com.weldeza.wechat.app.util.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BakMsgContactActivity extends BaseActivity {
    private LinearLayout menuLayout;

    private List<ContactInfo> contactItems = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Index-aligned with selectedIcons, normalIcons and the fragments list; adding a tab means
     * extending all four together.
     */
    String[] menuTitles = new String[]{"微信", "通讯录", "相册", "文件"};
    int[] selectedIcons = new int[]{
            R.mipmap.msg_chat_select,
            R.mipmap.msg_contact_select,
            R.mipmap.msg_pic_select,
            R.mipmap.msg_file_select
    };
    int[] normalIcons = new int[]{
            R.mipmap.msg_chat,
            R.mipmap.msg_contact,
            R.mipmap.msg_pic,
            R.mipmap.msg_file
    };
    /**
     * Index of the highlighted tab; selectMenu reads it as the tab to un-highlight, so it is
     * updated only after selectMenu runs.
     */
    int currentTab = 0;

    /**
     * Resets the tab at currentTab to gray text and its normal icon, then colors selectedIndex
     * blue with its selected icon. On the first call both are 0, which leaves tab 0 selected.
     */
    private void selectMenu(int selectedIndex) {
        TextView tvPrevious = menuLayout.getChildAt(currentTab).findViewById(R.id.tv_menu);
        ImageView imPrevious = menuLayout.getChildAt(currentTab).findViewById(R.id.im_menu);
        tvPrevious.setTextColor(getResources().getColor(R.color.gray_word));
        imPrevious.setImageDrawable(getResources().getDrawable(normalIcons[currentTab]));

        TextView tvSelected = menuLayout.getChildAt(selectedIndex).findViewById(R.id.tv_menu);
        ImageView imSelected = menuLayout.getChildAt(selectedIndex).findViewById(R.id.im_menu);
        tvSelected.setTextColor(getResources().getColor(R.color.blue));
        imSelected.setImageDrawable(getResources().getDrawable(selectedIcons[selectedIndex]));
    }

    /**
     * Hides every fragment, adds the chosen one under the tag mainTab plus its index if it is not
     * yet added, otherwise calls its onResume directly, then shows it, all in one committed
     * transaction.
     */
    private void showFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        for (Fragment fragment : fragments) {
            ft.hide(fragment);
        }

        Fragment fg = fragments.get(index);
        if (!fg.isAdded()) {
            LogUtil.logInfo("add fragment = " + index);
            ft.add(R.id.fl_content, fg, "mainTab" + index);
        } else {
            fragments.get(index).onResume();
        }
        ft.show(fg);
        ft.commit();
    }

    private void initViews() {
        setTitleText(AppConfig.isQq ? "恢复QQ消息" : "恢复微信消息");

        // Runs before the menu exists, so showFragment(0) puts the first tab in place while
        // selectMenu(0) below highlights it.
        initFragments();

        menuLayout = findViewById(R.id.ll_bottom_menu);
        menuLayout.removeAllViews();
        for (int i = 0; i < menuTitles.length; i++) {
            // Inflating with menuLayout as root appends the item to it, so child i is the item
            // just added.
            View.inflate(this, R.layout.item_menu, menuLayout);

            TextView tvMenu = menuLayout.getChildAt(i).findViewById(R.id.tv_menu);
            ImageView imMenu = menuLayout.getChildAt(i).findViewById(R.id.im_menu);

            tvMenu.setText(menuTitles[i]);
            imMenu.setImageDrawable(getResources().getDrawable(normalIcons[i]));
            final int index = i;
            menuLayout.getChildAt(i).findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectMenu has to run before currentTab changes, since it un-highlights the
                    // old currentTab.
                    selectMenu(index);
                    showFragment(index);
                    currentTab = index;
                }
            });
        }
        selectMenu(0);

        TextView tvBuy = findViewById(R.id.tv_buy);
        if (!PayConfig.hidePay && AppConfig.vipType != 3) {
            TextView tvNote = findViewById(R.id.tv_pay_note);
            tvNote.setText("标红有被删除的消息，购买后即可查看被**覆盖的内容");

            tvBuy.setVisibility(View.VISIBLE);
            tvBuy.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.blue));
            tvBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BakMsgContactActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 2004);
                    startActivity(intent);
                }
            });
        } else {
            tvBuy.setVisibility(View.GONE);
        }
    }

    private void initFragments() {
        LogUtil.logError("----initFragmentList----");

        // 清除旧的fragment
        fragments.clear();

        fragments.add(new ChatFragment());
        fragments.add(new ContactFragment());
        fragments.add(new PhotoFragment());
        fragments.add(new FileFragment());
        // When recreated, the fragments restored by the system are used in place of the new ones.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("mainTab" + i);
            if (restored != null) {
                fragments.set(i, restored);
            }
        }

        showFragment(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logInfo("requestCode = " + requestCode);

        if (requestCode == 2002) {// 图片预览页面
            LogUtil.logInfo("resultCode = " + resultCode);
            if (resultCode == 100) {
                int deletePosition = data.getIntExtra("delete_pos", -1);
                // The default of -1 means the preview reported no deletion.
                if (deletePosition >= 0) {
                    PhotoFragment picFragment = (PhotoFragment) fragments.get(2);
                    picFragment.removeItem(deletePosition);
                }
            }
        }

        if (requestCode == 1002) {// 微信聊天页面
            LogUtil.logInfo("resultCode = " + resultCode);
            // Matches the 101 code set in BakMsgChatActivity.finishWithResult; the chat is marked
            // only when that screen reported a deleted message.
            if (resultCode == 101) {
                boolean hasDel = data.getBooleanExtra("has_del", false);
                String strUid = data.getStringExtra("uid");
                LogUtil.logInfo("==has_del = " + hasDel);
                LogUtil.logInfo("==strUid = " + strUid);
                if (hasDel) {
                    ChatFragment chatFragment = (ChatFragment) fragments.get(0);
                    chatFragment.markDeleted(strUid);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bak_msg_contact);

        // Read before initViews because the title chosen there depends on it.
        AppConfig.isQq = SettingsPrefs.getBoolean(this, "is_qq", false);

        initViews();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        LogUtil.logInfo("CONTACT scan type = " + event.type);
        // Event 204 feeds the same data to both the chat and contact tabs; 104 and any unlisted
        // type are ignored.
        switch (event.type) {
            case 204:// 更新聊天页面
                ChatFragment chatFragment = (ChatFragment) fragments.get(0);
                chatFragment.updateData(event.data);

                ContactFragment contactFragment = (ContactFragment) fragments.get(1);
                contactFragment.updateData(event.data);
                break;
            case 101:// 更新相机照片
                PhotoFragment cameraFragment = (PhotoFragment) fragments.get(2);
                cameraFragment.addPhoto(event.data);
                break;
            case 201:// 扫描相机结束
                PhotoFragment picFragment = (PhotoFragment) fragments.get(2);
                picFragment.onScanFinished();
                break;
            case 108:// item有更新
                FileFragment fileFragment = (FileFragment) fragments.get(3);
                fileFragment.addItem(event.data);
                break;
            case 208:// 扫描文件结束
                FileFragment fileFragment2 = (FileFragment) fragments.get(3);
                fileFragment2.sortItems();
                break;
            case 104:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When vipType is 3 the purchase prompt built in initViews is hidden and its note emptied.
        if (AppConfig.vipType == 3) {
            findViewById(R.id.tv_buy).setVisibility(View.GONE);
            TextView tvNote = findViewById(R.id.tv_pay_note);
            tvNote.setText("");
        }
    }
}
