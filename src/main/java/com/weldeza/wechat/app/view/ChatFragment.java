package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.WxContactAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ContactInfo;
import com.weldeza.wechat.app.thread.ScanDBService;
import com.weldeza.wechat.app.util.MessageDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tab 0: the conversations of the account, newest first. Starts the contacts scan (type 2) whose
 * 204 result the host hands to this tab and the contacts tab. A tap opens the conversation.
 */
public class ChatFragment extends Fragment {
    private List<ContactInfo> chats = new ArrayList<>();
    private WxContactAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wx_list, container, false);
        ListView listView = rootView.findViewById(R.id.list_view);
        adapter = new WxContactAdapter(getActivity(), chats, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(chats.get(position));
            }
        });

        // The result comes back as 204 through the host, which passes it to updateData.
        Intent intent = new Intent(getActivity(), ScanDBService.class);
        intent.putExtra("type", 2);
        intent.putExtra("account_parent", getActivity().getIntent().getStringExtra("account_parent"));
        intent.putExtra("uid", getActivity().getIntent().getStringExtra("uid"));
        intent.putExtra("qq_db_path", getActivity().getIntent().getStringExtra("qq_db_path"));
        getActivity().startService(intent);
        return rootView;
    }

    private void openChat(ContactInfo contact) {
        Intent intent = new Intent(getActivity(), BakMsgChatActivity.class);
        intent.putExtra("uid", contact.getUid());
        intent.putExtra("account_parent", getActivity().getIntent().getStringExtra("account_parent"));
        intent.putExtra("self_uid", getActivity().getIntent().getStringExtra("uid"));
        intent.putExtra("name", contact.getName());
        if (AppConfig.isQq) {
            String qqDbPath = getActivity().getIntent().getStringExtra("qq_db_path");
            intent.putExtra("qq_db_path", qqDbPath);
            // The conversation cached by the type 2 scan under qqDbPath + uid is split here. The
            // newest page goes in the intent; the rest waits under "more" + key for load more.
            intent.putExtra("msg_list", ScanDBService.firstPage(getActivity(), qqDbPath + contact.getUid(), MessageDao.getChatList(getActivity(), qqDbPath + contact.getUid())));
        }
        // Started from the activity, so the 1002 result reaches the host's onActivityResult, not
        // this fragment.
        getActivity().startActivityForResult(intent, 1002);
    }

    public void updateData(Object data) {
        chats.clear();
        for (ContactInfo contact : (List<ContactInfo>) data) {
            // lastTime is set only from messages, so contacts never messaged stay out of this tab.
            if (contact.getLastTime() > 0) {
                chats.add(contact);
            }
        }
        Collections.sort(chats, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo o1, ContactInfo o2) {
                // Newest first. Both values are seconds in int, so their difference does not
                // overflow.
                return o2.getLastTime() - o1.getLastTime();
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Status 0 marks a conversation holding a deleted message. Only the shown list is changed.
     */
    public void markDeleted(String uid) {
        for (ContactInfo contact : chats) {
            if (TextUtils.equals(contact.getUid(), uid)) {
                contact.setStatus(0);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
