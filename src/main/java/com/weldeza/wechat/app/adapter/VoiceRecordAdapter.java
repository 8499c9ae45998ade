/*
 * Lists voice recordings in a grid, one cell per FileItem, showing when each was recorded and
 * whether it is selected. Cells are reused through a VoiceHolder kept in the view tag. Every
 * getView call rewrites both the time text and the selection mark, so a reused cell shows only its
 * new item.
 */
package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.Func;

import java.util.List;

public class VoiceRecordAdapter extends BaseAdapter {

    private Context context;
    private List<FileItem> items;

    public VoiceRecordAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // position must be below items.size(); the list view asks only for positions under
        // getCount.
        FileItem fileItem = items.get(i);
        VoiceHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_gridview_voice, null);
            holder = new VoiceHolder(view);
            view.setTag(holder);
        } else {
            holder = (VoiceHolder) view.getTag();
        }
        // The pattern holds a newline, so the date and the clock time take two lines in the cell.
        holder.timeText.setText(Func.formatTimestamp("yyyy/MM/dd\nHH:mm:ss", fileItem.getTime()));
        if (fileItem.isSelected()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Holds the only two views a voice cell updates. They are looked up once per inflated cell.
     */
    private class VoiceHolder {

        ImageView selectIcon;
        TextView timeText;

        public VoiceHolder(View view) {
            selectIcon = view.findViewById(R.id.im_select);
            timeText = view.findViewById(R.id.tv_time);
        }

    }
}
