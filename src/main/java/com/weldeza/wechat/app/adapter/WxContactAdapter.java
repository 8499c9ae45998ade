/*
 * Builds rows for a contact list, each with a head image and a name. Unless hideContent is set,
 * each row also has a content line and a date. New rows are inflated 67dp high and reused through
 * a ContactHolder kept in the view tag. A contact's status picks the name color: red for 0 and
 * black for any other value.
 */
package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.ContactInfo;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.Func;

import java.util.List;

/**
 * Contact list rows. When hideContent is set, the content line is hidden.
 */
public class WxContactAdapter extends BaseAdapter {

    private List<ContactInfo> items;
    private Context context;
    /**
     * Set by the constructor; nothing here changes it afterwards.
     */
    private boolean hideContent = false;

    public WxContactAdapter(Context context, List<ContactInfo> items, boolean hideContent) {
        this.context = context;
        this.items = items;
        this.hideContent = hideContent;
    }

    /**
     * Swaps the backing list without notifying observers. The list view must still be told of the
     * change through notifyDataSetChanged before it shows the new items.
     */
    public void setItems(List<ContactInfo> items) {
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
        // position must be below items.size(). getCount reads the current list, so after setItems
        // the count follows the new one.
        ContactInfo item = items.get(position);
        ContactHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_wx_contact, null);
            holder = new ContactHolder(convertView);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(67)));
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        // centerCrop fills the head image view and trims the edges. user_head shows until the file
        // at getHeadPath loads.
        Glide.with(context)
                .load(item.getHeadPath())
                .centerCrop()
                .placeholder(R.mipmap.user_head)
                .into(holder.headImage);
        holder.nameText.setText(item.getName());

        // The time is only set when content is shown. With hideContent true, timeText keeps the
        // text it already had.
        if (!hideContent) {
            holder.contentText.setText(item.getContent());
            // The date shows as year/month/day only, with no time of day.
            holder.timeText.setText(Func.formatTimestamp("yyyy/MM/dd", item.getLastTime()));
        } else {
            // Content is never made visible again on this path. hideContent is fixed for the
            // adapter's lifetime, so every row stays the same.
            holder.contentText.setVisibility(View.GONE);
        }

        // A color is set on every bind, since a recycled row may still carry the color of its
        // previous contact.
        if (item.getStatus() == 0) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.red_word));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black_word));
        }
        return convertView;
    }

    private class ContactHolder {

        ImageView headImage;
        TextView nameText;
        TextView contentText;
        TextView timeText;

        public ContactHolder(View view) {
            headImage = view.findViewById(R.id.im_head);
            nameText = view.findViewById(R.id.tv_name);
            contentText = view.findViewById(R.id.tv_content);
            timeText = view.findViewById(R.id.tv_time);
        }

    }


}
