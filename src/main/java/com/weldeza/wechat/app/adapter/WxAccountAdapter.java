/*
 * Builds rows for a list of accounts in one of two forms chosen by AppConfig.isQq. Each new row is
 * inflated with a fixed 90dp height and given an AccountHolder. When isQq is set, the holder shows
 * the QQ layout and hides the WeChat layout at build time. getView then loads the rounded head
 * image in both modes and fills either the QQ number or the nickname, phone and WeChat ID.
 */
package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AccountInfo;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.RoundedCornersTransform;

import java.util.List;

/**
 * Account list rows. Which fields appear depends on AppConfig.isQq.
 */
public class WxAccountAdapter extends BaseAdapter {

    private List<AccountInfo> items;
    private Context context;

    public WxAccountAdapter(Context context, List<AccountInfo> items) {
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

        // A null entry in the list is allowed: the row is still returned but keeps whatever image
        // and text it had before.
        AccountInfo item = items.get(position);
        AccountHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_wx_accout, null);
            holder = new AccountHolder(convertView);
            // The height is set only on newly inflated rows; recycled rows keep the 90dp they got
            // here. MATCH_PARENT fills the list width.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(90)));
            convertView.setTag(holder);
        } else {
            holder = (AccountHolder) convertView.getTag();
        }
        if (item != null) {
            // isQq is read again on each bind, while layout visibility was fixed when the holder
            // was built. Both must agree for a row to show the fields it fills.
            if (AppConfig.isQq) {
                Glide.with(context)
                        .load(item.getHeadUrl())
                        .placeholder(R.mipmap.user_head)
                        .transform(new RoundedCornersTransform(context, 5))
                        .into(holder.headImage);
                // In QQ mode only the qq text is set. The other text views are left as they are and
                // stay hidden, because the holder hides their layout.
                holder.qqText.setText("QQ号:" + item.getAccountId());
            } else {
                // The head image load is the same as in the QQ branch: user_head shows while
                // loading, and RoundedCornersTransform is applied with 5.
                Glide.with(context)
                        .load(item.getHeadUrl())
                        .placeholder(R.mipmap.user_head)
                        .transform(new RoundedCornersTransform(context, 5))
                        .into(holder.headImage);
                // The labels mean nickname, phone number and WeChat ID. String concatenation turns
                // a null value into the text null after its label.
                holder.nameText.setText("昵称:" + item.getNickname());
                holder.phoneText.setText("手机号:" + item.getPhone());
                holder.wxText.setText("微信号:" + item.getAccountId());
            }
        }
        return convertView;
    }

    /**
     * Holds the row's views; all seven lookups run once per inflated row.
     */
    private class AccountHolder {

        ImageView headImage;
        TextView nameText;
        TextView phoneText;
        TextView wxText;
        TextView qqText;
        LinearLayout qqLayout;
        LinearLayout wxLayout;

        public AccountHolder(View view) {
            headImage = view.findViewById(R.id.im_head);
            nameText = view.findViewById(R.id.tv_name);
            phoneText = view.findViewById(R.id.tv_phone);
            wxText = view.findViewById(R.id.tv_wx);
            qqLayout = view.findViewById(R.id.ll_qq);
            wxLayout = view.findViewById(R.id.ll_wx);
            qqText = view.findViewById(R.id.tv_qq);

            // Layout visibility is decided once per inflated view, when the holder is built.
            // Changing isQq later does not update views that already exist.
            if (AppConfig.isQq) {
                qqLayout.setVisibility(View.VISIBLE);
                wxLayout.setVisibility(View.GONE);
            }
        }

    }
}
