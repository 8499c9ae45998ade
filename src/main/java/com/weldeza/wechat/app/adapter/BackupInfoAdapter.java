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
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        BackupFolder item = items.get(arg0);
        if (arg1 == null) {
            arg1 = View.inflate(context, R.layout.item_backup_info, null);
        }
        ((TextView) arg1.findViewById(R.id.tv_name)).setText(new File(item.getPath()).getName());
        ((TextView) arg1.findViewById(R.id.tv_time)).setText(Func.formatTimestamp("yyyy/MM/dd HH:mm", item.getTime()));
        return arg1;
    }
}
