/*
 * Feeds a grid of image thumbnails from a list of FileItem objects, one square cell per item.
 * getView reuses cells through a ThumbHolder stored as the view tag. It loads each image from its
 * file path with Glide and shows the item's size text and a selection mark. getCount reads
 * items.size() on every call, so a change the caller makes to the same list shows up on the next
 * redraw.
 */
package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.DisplayState;

import java.util.List;

public class MediaGridAdapter extends BaseAdapter {

    private Context context;
    private List<FileItem> items;

    public MediaGridAdapter(Context context, List<FileItem> items) {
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
        // Reads straight from the list, so position must be below items.size(); the grid only asks
        // for positions under getCount.
        FileItem fileItem = items.get(i);
        ThumbHolder holder = null;
        // A null view means there is no recycled cell, so one is inflated and its holder is kept
        // in the tag. Later calls for that cell then skip the findViewById lookups.
        if (view == null) {
            view = View.inflate(context, R.layout.item_gridview_image, null);
            holder = new ThumbHolder(view);
            view.setTag(holder);
        } else {
            holder = (ThumbHolder) view.getTag();
        }
        Glide.with(context)
                .load(fileItem.getPath())
                .into(holder.thumbnail);

        holder.sizeText.setText(fileItem.getSizeText());
        // Both branches are needed because a recycled cell may still show the selection mark of
        // the item it held before.
        if (fileItem.isSelected()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
        return view;
    }

    private class ThumbHolder {
        ImageView thumbnail, selectIcon;
        TextView sizeText;
        RelativeLayout itemLayout;

        public ThumbHolder(View rootview) {
            thumbnail = rootview.findViewById(R.id.im_image);
            selectIcon = rootview.findViewById(R.id.im_select);
            sizeText = rootview.findViewById(R.id.tv_size);
            itemLayout = rootview.findViewById(R.id.rl_item);
            // Each side is DisplayState.width / 4 - 5, using integer division, before dp2px. For
            // example, a width of 360 gives 85. Both sides get the same value, so cells stay
            // square at about four per row.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(DensityUtil.dp2px(DisplayState.width / 4 - 5), DensityUtil.dp2px(DisplayState.width / 4 - 5));
            itemLayout.setLayoutParams(layoutParams);
        }
    }

}
