package com.weldeza.wechat.app.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.WxContactAdapter;
import com.weldeza.wechat.app.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 1: the contacts (contactType 1) from the 204 data the chat tab's scan produced.
 */
public class ContactFragment extends Fragment {
    private List<ContactInfo> contacts = new ArrayList<>();
    private WxContactAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wx_list, container, false);
        ListView listView = rootView.findViewById(R.id.list_view);
        // The adapter wraps the same list that updateData fills, so data that arrived before the
        // view was made shows at once.
        adapter = new WxContactAdapter(getActivity(), contacts, true);
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * The list is shared with the adapter, so it is refilled in place and never replaced. data
     * must be a List of ContactInfo: null throws NullPointerException and anything else throws
     * ClassCastException. Only contactType 1 entries are kept.
     */
    public void updateData(Object data) {
        contacts.clear();
        for (ContactInfo contact : (List<ContactInfo>) data) {
            if (contact.getContactType() == 1) {
                contacts.add(contact);
            }
        }
        // the view is made only when the tab is first shown
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
