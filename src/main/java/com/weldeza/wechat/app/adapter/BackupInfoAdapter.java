package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.BackupFolder;
import com.weldeza.wechat.app.util.Func;

import java.io.File;
import java.util.List;

/**
 * Backup rows: file name and time.
 */
public class BackupInfoAdapter extends BaseAdapter {

    private List<BackupFolder> items;
    private Context context;

    public BackupInfoAdapter(Context context, List<BackupFolder> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackupFolder item = items.get(position);
        // Rows are reused through convertView. Both texts are set on every call, so a reused row
        // never keeps the previous row's name or time.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_backup_info, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(new File(item.getPath()).getName());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(Func.formatTimestamp("yyyy/MM/dd HH:mm", item.getTime()));
        return convertView;
    }
}
