/*
 * Shows a customer service chat. Stored messages load from MessageDao, new ones the user sends are
 * saved and shown at once, and event 205 replaces the whole list. onCreate writes two bundled
 * avatar images into the backup directory before initViews, because every message gets one of
 * those file paths as its head image. Type 0 messages get the user avatar and all others get the
 * service avatar. Touching the list hides the soft keyboard, and a layout listener scrolls to the
 * newest message when the keyboard appears.
 */
package com.weldeza.wechat.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.ChatAdapter;
import com.weldeza.wechat.app.model.ChatMessage;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.MessageDao;
import com.weldeza.wechat.app.util.SoftKeyboardAssist;

import java.util.ArrayList;
import java.util.List;

public class CustomerActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ChatAdapter chatAdapter;
    private String selfUid;
    private String cstAvatarPath;
    private String userAvatarPath;
    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * Adds the same gap to the left, right and bottom of every item, and to the top of only the
     * first, so neighbours are one gap apart instead of two. With 30, the first item sits 30 from
     * the top and each later item sits 30 below the one before.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            // Top spacing only for the first item
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }

    private void initViews() {
        setTitleText("在线客服");

        recyclerView = findViewById(R.id.recycler_view);

        // Replaces the initial empty list with the stored chat. The avatar paths must already be
        // set by onCreate, or every head path here would be null.
        messages = MessageDao.getCustomerChatList(this);
        for (ChatMessage chatMessage : messages) {
            if (chatMessage.getType() == 0) {
                chatMessage.setHeadPath(userAvatarPath);
            } else {
                chatMessage.setHeadPath(cstAvatarPath);
            }
        }

        chatAdapter = new ChatAdapter(messages, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingDecoration(30));
        recyclerView.setAdapter(chatAdapter);
        // Opens at the newest message, which is the last in the list.
        recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                LogUtil.logInfo("onRequestDisallowInterceptTouchEvent");
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.logInfo("onInterceptTouchEvent");
                    hideKeyboard();
                }
                // Returning false leaves the touch to the list, so scrolling and item taps still
                // work. Only ACTION_DOWN hides the keyboard.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                LogUtil.logInfo("onTouchEvent");
            }
        });

        final View rootView = findViewById(R.id.rl_root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                // The height the content loses to the keyboard. For example, a 2000 px root and a
                // 1200 px rl_root give 800, which is above the 100 threshold.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // Layout passes run often, so skipping an unchanged difference scrolls once per
                // keyboard change instead of on every pass.
                if (lastHeightDiff == heightDiff) {
                    return;
                }
                lastHeightDiff = heightDiff;
                if (heightDiff > 100) { // 键盘弹出
                    // Scrolls only when there is more than one message to move through.
                    if (chatAdapter.getItemCount() > 1) {
                        recyclerView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                    }
                }
            }
        });

        final EditText editText = findViewById(R.id.et_content);
        Button button = findViewById(R.id.bt_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // Empty input is ignored. A sent message is type 0, so it uses the user avatar; it
                // is added to the list, stored through MessageDao, then shown and scrolled to.
                if (!TextUtils.isEmpty(content)) {
                    ChatMessage message = new ChatMessage();
                    message.setContent(content);
                    message.setType(0);
                    message.setHeadPath(userAvatarPath);
                    messages.add(message);
                    editText.setText("");
                    MessageDao.insertCustomerMsg(CustomerActivity.this, message);
                    chatAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard for this window using the decor view's token. A null manager is
            // skipped.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        SoftKeyboardAssist.assistActivity(this);

        selfUid = getIntent().getStringExtra("self_uid");

        cstAvatarPath = Func.getBackupDirectory(this) + "/head_cst.png";
        LogUtil.logInfo("mCstPath = " + cstAvatarPath);
        // The bundled image is saved to a file because messages refer to avatars by path.
        Func.saveBitmapToFile(Func.loadBitmapResource(this, R.mipmap.customer_cst), cstAvatarPath);

        userAvatarPath = Func.getBackupDirectory(this) + "/head_user.png";
        LogUtil.logInfo("mCstPath = " + userAvatarPath);
        Func.saveBitmapToFile(Func.loadBitmapResource(this, R.mipmap.customer_user), userAvatarPath);

        initViews();
    }

    @Override
    public void onMessageEvent(ScanEvent event) {
        switch (event.type) {
            // Event 105 is accepted and ignored.
            case 105: {
                break;
            }
            case 205: {
                messages.clear();
                // Changes the list in place rather than reassigning the field, then notifies the
                // adapter. The cast expects the data to be a List of ChatMessage.
                messages.addAll((List<ChatMessage>) event.data);

                LogUtil.logInfo("CHAT scan finish = " + messages.size());

                for (ChatMessage chatMessage : messages) {
                    LogUtil.logInfo("time = " + chatMessage.getTime());
                }

                chatAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);

                break;
            }
        }
    }
}
