package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.FileItem;

import java.util.List;

/**
 * Document entries show the file name, its size and a selection mark. With readOnly set the mark
 * is never shown.
 */
public class DocGridAdapter extends BaseAdapter {

    private Context context;
    private List<FileItem> items;
    private boolean readOnly;

    /**
     * readOnly is fixed at construction. It hides the selection mark whatever each item's selected
     * flag says.
     */
    public DocGridAdapter(Context context, List<FileItem> items, boolean readOnly) {
        this.context = context;
        this.items = items;
        this.readOnly = readOnly;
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
        FileItem fileItem = items.get(i);
        DocHolder holder;
        // The holder is created once per inflated view and kept in its tag, so recycled views skip
        // the lookups.
        if (view == null) {
            view = View.inflate(context, R.layout.item_gridview_doc, null);
            holder = new DocHolder(view);
            view.setTag(holder);
        } else {
            holder = (DocHolder) view.getTag();
        }
        holder.nameText.setText(fileItem.getName());
        holder.sizeText.setText(fileItem.getSizeText());
        // Visibility is set in both cases because a recycled view may still show the mark from
        // another item.
        if (fileItem.isSelected() && !readOnly) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
        return view;
    }

    private class DocHolder {
        ImageView selectIcon;
        TextView nameText, sizeText;

        public DocHolder(View view) {
            selectIcon = view.findViewById(R.id.im_select);
            nameText = view.findViewById(R.id.tv_name);
            sizeText = view.findViewById(R.id.tv_size);
        }
    }
}
