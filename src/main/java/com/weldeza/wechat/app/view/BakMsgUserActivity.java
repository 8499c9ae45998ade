/*
 * Finds the chat accounts inside a chosen backup and lets the user open one. On create it checks
 * whether unpacked WeChat or QQ data already exists under the 数据恢复管家 folder on external storage.
 * If not, it starts ReleaseBakService on the backup file; otherwise it posts event 200. Event 200
 * either unpacks the file named in its data or starts ScanDBService on a path derived from the
 * backup. Event 203 delivers the account list, hides the mask and fills the list or shows tips.
 * Events 301 to 305 only update the progress text.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.WxAccountAdapter;
import com.weldeza.wechat.app.model.AccountInfo;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ReleaseBakService;
import com.weldeza.wechat.app.thread.ScanDBService;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.SettingsPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BakMsgUserActivity extends BaseActivity {
    private List<AccountInfo> accounts = new ArrayList<>();
    private WxAccountAdapter accountAdapter;

    /**
     * Progress text set in initViews and updated by events 301 to 305. It is read only after
     * initViews has run.
     */
    private TextView waitText;

    /**
     * Backup path from the launching Intent's path extra. QQ scans it as given, and WeChat derives
     * its scan path from it.
     */
    private String backupPath;

    /**
     * Passes the file to ReleaseBakService under the bak_file extra.
     */
    private void releaseBakFile(String file) {
        LogUtil.logInfo("releaseBakFile = " + file);

        Intent intent = new Intent(this, ReleaseBakService.class);
        intent.putExtra("bak_file", file);
        startService(intent);
    }

    /**
     * Sends scan type 1 and the path to ScanDBService as Intent extras.
     */
    private void scanAccountDb(String path) {
        LogUtil.logError("BakMsgUserActivity ScanDBService = " + path);
        Intent intent = new Intent(this, ScanDBService.class);
        intent.putExtra("type", 1);
        intent.putExtra("path", path);
        startService(intent);
    }

    private void initViews() {
        setTitleText(AppConfig.isQq ? "QQ账号" : "微信账号");

        ListView listView = findViewById(R.id.list_view);
        accountAdapter = new WxAccountAdapter(this, accounts);
        listView.setAdapter(accountAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BakMsgUserActivity.this, BakMsgContactActivity.class);
                // Extras carry the clicked account's parent and uid. qq_db_path is added only in
                // QQ mode.
                intent.putExtra("account_parent",accounts.get(position).getAccountParent());
                intent.putExtra("uid",accounts.get(position).getUid());
                if (AppConfig.isQq) {
                    intent.putExtra("qq_db_path",accounts.get(position).getQqDbPath());
                }
                startActivity(intent);
            }
        });

        // swallows clicks while the mask is shown
        findViewById(R.id.rl_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        waitText = findViewById(R.id.tv_wait);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bak_msg_user);
        // Loaded before initViews so the title and the branch below both use the saved platform
        // choice.
        AppConfig.isQq = SettingsPrefs.getBoolean(this, "is_qq", false);
        initViews();

        // Null here would make new File(backupPath) throw when case 200 builds the scan path for
        // WeChat.
        backupPath = getIntent().getStringExtra("path");
        // WeChat data is looked for in two places, apps/com.tencent.mm and com.tencent.mm. Either
        // one existing counts as already unpacked.
        String wxDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/" + "数据恢复管家/" + "apps/com.tencent.mm";
        String mmDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/" + "数据恢复管家/" + "com.tencent.mm";
        String qqDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/" + "数据恢复管家/" + "apps/com.tencent.mobileqq";
        // For QQ, the backup is unpacked first when the unpacked QQ folder is missing.
        if (AppConfig.isQq) {
            if (!(new File(qqDir).exists())) {
                releaseBakFile(backupPath);
                return;
            }

            // Unpacking is skipped here, and event 200 reuses the case 200 path, which goes to the
            // account scan when its data holds no file name.
            EventBus.getDefault().post(new ScanEvent(200));
        } else {
            // 判断是否已经存在微信目录，存在，直接去扫描数据文件, 否则去解压备份文件
            if (!(new File(wxDir).exists()) && !(new File(mmDir).exists())) {
                releaseBakFile(backupPath);
            } else {
                EventBus.getDefault().post(new ScanEvent(200));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        switch (event.type) {
            case 200: {
                // A non-empty string in the event data names another file to unpack. Only empty or
                // absent data moves on to the database scan.
                if (!TextUtils.isEmpty((String) event.data)) {
                    releaseBakFile((String) event.data);
                } else {
                    if (AppConfig.isQq) {
                        // QQ scans the backup path itself.
                        scanAccountDb(backupPath);
                    } else {
                        File bakFile = new File(backupPath);
                        // WeChat scans the folder that holds the backup, except on Meizu, where
                        // the backup's own path minus .zip is used. For /sdcard/bak/wx.zip that
                        // gives /sdcard/bak/wx instead of /sdcard/bak.
                        String scanPath = bakFile.getParent();
                        if ("meizu".equals(DeviceInfo.brand)) {
                            scanPath = bakFile.getAbsolutePath().replace(".zip", "");
                        }
                        scanAccountDb(scanPath);
                    }
                }
                break;
            }
            case 103:
                LogUtil.logInfo("TYPE_ACCOUNT");
                break;
            case 203:
                accounts.clear();
                // The list is replaced rather than appended to, so a repeated 203 event does not
                // duplicate accounts. The cast expects the data to be a List of AccountInfo.
                accounts.addAll((List<AccountInfo>)event.data);

                LogUtil.logError("ACCOUNT scan finish = " + accounts.size());

                accountAdapter.notifyDataSetChanged();
                // The mask stays up from creation until the scan result arrives.
                findViewById(R.id.rl_mask).setVisibility(View.GONE);

                // With no accounts, the top area is enlarged to 500 dp and shows the tips. The
                // backup guide link appears only when no PC is connected, and tapping it also
                // finishes this screen.
                if (accounts.size() == 0) {
                    findViewById(R.id.tv_top).setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtil.dp2px(500.0F));
                    findViewById(R.id.rl_top).setLayoutParams(params);
                    TextView tvTip = findViewById(R.id.tv_tips);
                    tvTip.setText("尊敬的用户，感谢您使用本产品。经系统检测，未发现残留数据。" +
                            "有可能导致无残留数据原因基本如下：\n" +
                            "1.使用第三方软件进行数据清理，导致数据丢失。\n" +
                            "2.更换过设备，想恢复的数据未在本设备使用过。\n");

                    if (!AppConfig.pcConnected) {
                        LinearLayout llBackup = findViewById(R.id.ll_backup);
                        llBackup.setVisibility(View.VISIBLE);
                        TextView tvBackup = findViewById(R.id.tv_backup);
                        tvBackup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(BakMsgUserActivity.this, BakMsgGuid2Activity.class);
                                intent.putExtra("from_guid3", true);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                } else if (AppConfig.isQq) {
                    // A single QQ account opens its contacts at once. This screen is not finished,
                    // so Back returns here; WeChat accounts always wait for a tap.
                    if (accounts.size() == 1) {
                        Intent intent = new Intent(this, BakMsgContactActivity.class);
                        intent.putExtra("account_parent", accounts.get(0).getAccountParent());
                        intent.putExtra("uid", accounts.get(0).getUid());
                        if (AppConfig.isQq) {
                            intent.putExtra("qq_db_path", accounts.get(0).getQqDbPath());
                        }
                        startActivity(intent);
                    }
                }

                break;
            case 302: {
                // event.data is appended as a percentage, so data 42 ends the text with 42%.
                waitText.setText("正在解压备份文件" + event.data + "%");
                break;
            }
            case 303:
                waitText.setText("正在整理" + event.data + "%");
                break;
            case 305:
                // Decryption reports no percentage, only a fixed message.
                waitText.setText("正在解密文件...");
                break;
            case 304:
                waitText.setText("正在还原" + event.data + "%");
                break;
            case 301:
                waitText.setText("正在拷贝备份文件" + event.data + "%");
                break;
        }
    }
}
