/*
 * Shows one conversation recovered from a backup and lets the user page back through older
 * messages and play voice items. In QQ mode the first messages arrive in the starting intent;
 * otherwise they are requested from ScanDBService. Scans are started by startScanUserChat or
 * startScanQqChat, guarded by the scanning and scanFinished flags, and their results return
 * through onMessageEvent, which fills the messages list that ChatAdapter renders. A mask layout
 * covers the screen while a scan or playback runs, and a progress bar driven by Handler ticks
 * follows audio playback. Leaving through the back key or back icon reports through
 * finishWithResult whether any deleted message was seen.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.ChatAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ChatMessage;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanDBService;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.FileTask;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.PayConfig;
import com.weldeza.wechat.app.util.ReflectionHelper;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;
import com.weldeza.wechat.app.util.SettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BakMsgChatActivity extends BaseActivity {
    /**
     * Taken from the starting intent in onCreate; uid also filters incoming scan events, so
     * results for another chat are ignored.
     */
    String uid, chatName, selfUid, accountParent, qqDbPath;
    RecyclerView recyclerView;
    ChatAdapter adapter;
    /**
     * ChatAdapter is built on this same list, so every change here has to be followed by a notify
     * call before the view reflects it.
     */
    List<ChatMessage> messages = new ArrayList<>();

    /**
     * scanning blocks a second scan while one runs and is cleared by events 205 and 105;
     * scanFinished, set by event 209 or an empty QQ list, blocks every later scan; hasDeleted is
     * reported back in finishWithResult.
     */
    boolean scanning = false;
    boolean scanFinished = false;
    boolean hasDeleted = false;
    /**
     * Created during construction on the activity's thread, so posted tasks such as progressTask
     * and scrollToEndTask run on the UI thread.
     */
    private Handler handler = new Handler();
    private LinearLayout playLayout;
    private ProgressBar progressBar;
    private RelativeLayout maskLayout;

    /**
     * Adds spacing pixels on the left, right and below every item, and above only the first, so
     * neighbouring items are separated by one spacing rather than two.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }

    /**
     * Asks ScanDBService, with type 3, for this contact's messages under accountParent; isLoadMore
     * tells the service whether this is the first read or a request for older messages. The mask
     * is shown first and stays until an event in onMessageEvent hides it.
     */
    private void startScanUserChat(String accountParent, String uid, boolean isLoadMore) {
        if (scanning) {
            return;
        }

        if (scanFinished) {
            return;
        }

        maskLayout.setVisibility(View.VISIBLE);
        scanning = true;

        // Intent
        LogUtil.logInfo("ScanUserChat parent = " + accountParent + ",uid = " + uid);

        Intent intent = new Intent(this, ScanDBService.class);
        intent.putExtra("type", 3);
        intent.putExtra("account_parent", accountParent);
        intent.putExtra("uid", uid);
        intent.putExtra("self_uid", selfUid);
        intent.putExtra("load_more", isLoadMore);

        startService(intent);
    }

    /**
     * QQ counterpart using type 5 and the database path from the intent; in QQ mode it is reached
     * only from the scroll listener, since the first messages come with the intent.
     */
    private void startScanQqChat(String uid) {
        if (scanning) {
            return;
        }

        if (scanFinished) {
            return;
        }

        maskLayout.setVisibility(View.VISIBLE);
        scanning = true;

        // Intent
        Intent intent = new Intent(this, ScanDBService.class);
        intent.putExtra("type", 5);
        intent.putExtra("uid", uid);
        intent.putExtra("self_uid", selfUid);
        intent.putExtra("qq_db_path", qqDbPath);

        startService(intent);
    }

    /**
     * Scrolls to the newest message; after a full reload it is posted 500 ms late so the scroll is
     * repeated once the list has had time to lay out.
     */
    Runnable scrollToEndTask = new Runnable() {
        @Override
        public void run() {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    };

    private int progress = 0;
    private int maxProgress = 0;
    /**
     * Advances one step every 100 ms while progress is below maxProgress. On reaching maxProgress
     * it draws the full bar, bumps progress past the maximum and posts once more, so the next run
     * takes the hide branch. With maxValue 3: runs one and two draw 1 and 2, run three draws 3 and
     * sets progress to 4, run four makes it 5 and hides the panel, about 400 ms after
     * showProgress.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            progress = progress + 1;
            if (progress < maxProgress) {
                progressBar.setProgress(progress);
                handler.postDelayed(progressTask, 100);
            } else if (progress > maxProgress) {
                hideProgress();
            } else {
                progress = maxProgress;
                progressBar.setProgress(maxProgress);
                handler.postDelayed(progressTask, 100);

                progress = progress + 1;
            }
        }
    };

    /**
     * Shows the playback panel and mask, resets the counter and bar to the new maximum, then
     * schedules the first progressTask run 100 ms later.
     */
    private void showProgress(int maxValue) {
        if (playLayout != null) {
            playLayout.setVisibility(View.VISIBLE);
        }

        if (maskLayout != null) {
            maskLayout.setVisibility(View.VISIBLE);
        }

        progress = 0;
        maxProgress = maxValue;

        progressBar.setProgress(0);
        progressBar.setMax(maxProgress);

        handler.postDelayed(progressTask, 100);
    }

    /**
     * Zeroing both counters does not remove an already posted progressTask; that pending run sees
     * progress 1 above the maximum 0 and calls this method again, which ends the chain.
     */
    private void hideProgress() {
        if (playLayout != null) {
            playLayout.setVisibility(View.GONE);
        }

        if (maskLayout != null) {
            maskLayout.setVisibility(View.GONE);
        }

        progress = 0;
        maxProgress = 0;
    }

    private void initViews() {
        setTitleText(chatName);

        maskLayout = findViewById(R.id.rl_mask);
        // An empty click listener makes the mask clickable, so while it is visible it takes the
        // taps instead of letting them reach the list beneath.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // empty
            }
        });
        playLayout = findViewById(R.id.ll_play);
        playLayout.setBackgroundDrawable(new RoundedGradientDrawable(this, 15, R.color.white));

        progressBar = findViewById(R.id.voice_progress_bar);

        // 通过反射关闭进度条的仅不确定模式
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(false));
        // The flag is cleared first so that this switch to determinate mode can take effect.
        progressBar.setIndeterminate(false);

        // 设置圆角进度条样式
        float[] inner = new float[]{DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F)};
        // Eight radii, one x and y pair per corner, each 8 dp; with no inset or inner radii the
        // shape is a solid rounded rectangle.
        RoundRectShape roundRectShape = new RoundRectShape(inner, null, null);

        // mProgress
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.blue_word));
        // Clipped from the left by the drawable level, which ProgressBar sets from the current
        // progress, so the blue fill widens over the gray background as progress grows.
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);

        // mBackground
        ShapeDrawable backgroundDrawable = new ShapeDrawable(new RoundRectShape(inner, null, null));
        backgroundDrawable.getPaint().setColor(getResources().getColor(R.color.gray_bk));
        progressBar.setBackgroundDrawable(backgroundDrawable);

        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        progressBar.setMax(100);
        progressBar.setProgress(0);

        TextView tvStop = findViewById(R.id.tv_stop);
        tvStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before the adapter's play task is stopped; the task may be
                // null when nothing has played.
                hideProgress();
                if (adapter.getPlayTask() != null) {
                    adapter.getPlayTask().stop();
                }
            }
        });

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);

        // Adapter
        adapter = new ChatAdapter(messages, new FileTask.PlayListener() {
            @Override
            public void onStop() {
                LogUtil.logInfo("onStop");
            }

            @Override
            public void onStart(int duration) {
                LogUtil.logInfo("onStart = " + duration);
                showProgress((duration / 100) + 1);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingItemDecoration(30));
        recyclerView.setAdapter(adapter);
        // The list is usually still empty here; the later loads in onMessageEvent and onCreate
        // scroll to the end again.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked whenever the scroll state changes: once the list cannot scroll further
                // up, older messages are requested, and the scan starters return early while a
                // scan runs or after scanFinished is set.
                if (!recyclerView.canScrollVertically(-1)) {
                    LogUtil.logError("load more");
                    if (AppConfig.isQq) {
                        startScanQqChat(uid);
                    } else {
                        startScanUserChat(accountParent, uid, true);
                    }
                }
            }
        });
        TextView tvBuy = findViewById(R.id.tv_buy);
        // The purchase prompt appears only when payment is not hidden and vipType is not 3;
        // onResume hides it later if vipType becomes 3.
        if (!PayConfig.hidePay && AppConfig.vipType != 3) {
            TextView tvNote = findViewById(R.id.tv_pay_note);
            tvNote.setText("标红有被删除的消息，购买后即可查看被**覆盖的内容");

            tvBuy.setVisibility(View.VISIBLE);
            tvBuy.setBackgroundDrawable(new RoundedGradientDrawable(this, 3, R.color.blue));
            tvBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BakMsgChatActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 2004);
                    startActivity(intent);
                }
            });
        } else {
            tvBuy.setVisibility(View.GONE);
        }
    }

    /**
     * Returns result code 101 with has_del and uid; BakMsgContactActivity reads these under
     * request code 1002 and marks the chat in ChatFragment when has_del is true.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("has_del", hasDeleted);
        intent.putExtra("uid", uid);
        setResult(101, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bak_msg_chat);

        uid = getIntent().getStringExtra("uid");
        LogUtil.logInfo("onCreate uid = " + uid);
        accountParent = getIntent().getStringExtra("account_parent");
        selfUid = getIntent().getStringExtra("self_uid");
        chatName = getIntent().getStringExtra("name");
        qqDbPath = getIntent().getStringExtra("qq_db_path");

        initViews();

        // Read after initViews; the scroll listener reads this flag only when scrolling happens,
        // so it sees the stored value.
        AppConfig.isQq = SettingsPrefs.getBoolean(this, "is_qq", false);
        if (AppConfig.isQq) {
            maskLayout.setVisibility(View.GONE);

            // In QQ mode the first page arrives serialized in the msg_list extra, so no scan is
            // started and the mask is hidden at once.
            List<ChatMessage> chatMessageList = (List<ChatMessage>) getIntent().getSerializableExtra("msg_list");
            messages.addAll(chatMessageList);

            // An empty QQ list sets scanFinished, so reaching the top of the list never starts a
            // scan.
            if (messages.size() == 0) {
                scanFinished = true;
                findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                maskLayout.setVisibility(View.GONE);
            } else {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        } else {
            startScanUserChat(accountParent, uid, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the playback panel state and stops the adapter's play task so playback does not
        // go on after the screen is gone.
        hideProgress();

        if (adapter.getPlayTask() != null) {
            adapter.getPlayTask().stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult, so the caller gets the same result as with
        // the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onMessageEvent(ScanEvent event) {
        switch (event.type) {
            // scanning is cleared even for another uid's event, but only this chat's data replaces
            // the list. Messages are sorted ascending by time, the view scrolls to the end now and
            // again 500 ms later, and hasDeleted becomes true if any message is marked deleted.
            case 205:// chat scan finished
                scanning = false;
                if (TextUtils.equals(event.uid, uid)) {
                    messages.clear();
                    messages.addAll((List<ChatMessage>) event.data);
                    LogUtil.logInfo("CHAT scan finish = " + messages.size());

                    if (messages.size() != 0) {
                        Collections.sort(messages, new Comparator<ChatMessage>() {
                            @Override
                            public int compare(ChatMessage o1, ChatMessage o2) {
                                return o1.getTime() - o2.getTime();
                            }
                        });
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        handler.postDelayed(scrollToEndTask, 500);

                        maskLayout.setVisibility(View.GONE);
                        for (ChatMessage chatMessage : messages) {
                            if (chatMessage.isDeleted()) {
                                hasDeleted = true;
                                break;
                            }
                        }
                    } else {
                        findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                        maskLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case 105:// load more finish
                // The mask is hidden whatever the uid, while only events for this chat insert
                // data.
                scanning = false;
                maskLayout.setVisibility(View.GONE);
                if (TextUtils.equals(event.uid, uid)) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Measured before the insert, so the scroll target below can keep about the
                    // same rows on screen.
                    int visibleSpan = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();

                    messages.addAll(0, (List<ChatMessage>) event.data);
                    adapter.notifyDataSetChanged();

                    int msgSize = ((List<ChatMessage>) event.data).size();
                    LogUtil.logInfo("---chat size = " + messages.size() + "");
                    LogUtil.logInfo("---msg size = " + msgSize + "");
                    // Offsets the position by the number of inserted messages, so the view stays
                    // near what was on screen. For example, 20 new messages with visibleSpan 5 gives
                    // position 24.
                    recyclerView.scrollToPosition(msgSize + visibleSpan - 1);
                }
                break;
            case 209:// stop further scans
                // From now on both scan starters return at once, so scrolling to the top no longer
                // loads anything.
                scanFinished = true;
                maskLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once vipType is 3 the purchase prompt is cleared and the existing rows are rebound.
        if (AppConfig.vipType == 3) {
            findViewById(R.id.tv_buy).setVisibility(View.GONE);
            TextView tvNote = findViewById(R.id.tv_pay_note);
            tvNote.setText("");

            if (messages.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
