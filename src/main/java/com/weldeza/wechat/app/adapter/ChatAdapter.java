package com.weldeza.wechat.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ChatMessage;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.FileTask;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.view.DetailVideoActivity;

import java.util.List;

/**
 * Chat rows: the user's own messages (type 0) on the right, others on the left. Content type 3
 * is an image, 34 a voice note (tap plays it), 43 a video (tap plays it), anything else text.
 * Deleted messages are red; unless fully paid their content is masked.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatHolder> {

    private List<ChatMessage> messages;
    private FileTask.PlayListener playListener;
    /**
     * At most one voice clip plays at a time. The owner can reach the current task through
     * getPlayTask.
     */
    private FileTask playTask;

    public ChatAdapter(List<ChatMessage> messages, FileTask.PlayListener playListener) {
        this.messages = messages;
        this.playListener = playListener;
    }

    public FileTask getPlayTask() {
        return playTask;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        final Context context = holder.itemView.getContext();
        // Type 0 is the user's own message. Any other value is drawn on the left.
        boolean self = message.getType() == 0;
        // INVISIBLE rather than GONE keeps the hidden head's space in the layout.
        holder.leftHead.setVisibility(self ? View.INVISIBLE : View.VISIBLE);
        holder.rightHead.setVisibility(self ? View.VISIBLE : View.INVISIBLE);
        holder.msgLayout.setGravity(self ? Gravity.END : Gravity.START);
        Glide.with(context).load(message.getHeadPath()).placeholder(R.mipmap.user_head).into(self ? holder.rightHead : holder.leftHead);

        // Null content becomes empty text, so neither the masking nor the plain-text branch
        // receives null.
        String content = message.getContent() == null ? "" : message.getContent();
        // Holders are recycled, so every state the branches below change is reset first. Otherwise
        // a previous row's image, visibility or click handler would carry over.
        holder.contentText.setTextColor(context.getResources().getColor(message.isDeleted() ? R.color.red_word : R.color.black_word));
        holder.contentText.setVisibility(View.VISIBLE);
        holder.picImage.setVisibility(View.GONE);
        holder.msgLayout.setOnClickListener(null);
        // This check comes before the content type checks. A deleted image, voice or video message
        // is shown as masked text, not as media, unless vipType is 3.
        if (message.isDeleted() && AppConfig.vipType != 3) {
            holder.contentText.setText(Func.maskString(content));
        } else if (message.getContentType() == 3) {
            holder.contentText.setVisibility(View.GONE);
            holder.picImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(message.getImgPath()).into(holder.picImage);
        } else if (message.getContentType() == 43) {
            // A video row shows both the play mark and the thumbnail.
            holder.contentText.setText("▶");
            holder.picImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(message.getVideoPath()).into(holder.picImage);
            holder.msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileItem fileItem = new FileItem();
                    // Only the path is set on the FileItem passed under "image_info".
                    fileItem.setPath(message.getVideoPath());
                    Intent intent = new Intent(context, DetailVideoActivity.class);
                    intent.putExtra("image_info", fileItem);
                    context.startActivity(intent);
                }
            });
        } else if (message.getContentType() == 34) {
            holder.contentText.setText("▶");
            holder.msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops a clip started from any earlier tap, in any row, before the new one
                    // starts.
                    if (playTask != null) {
                        playTask.stop();
                    }
                    playTask = new FileTask(playListener);
                    playTask.execute(message.getVoicePath());
                }
            });
        } else {
            holder.contentText.setText(content);
        }
    }

    /**
     * Looks up the row's views once per inflated row.
     */
    static class ChatHolder extends RecyclerView.ViewHolder {
        ImageView leftHead;
        ImageView rightHead;
        LinearLayout msgLayout;
        TextView contentText;
        ImageView picImage;

        ChatHolder(View view) {
            super(view);
            leftHead = view.findViewById(R.id.im_head_left);
            rightHead = view.findViewById(R.id.im_head_right);
            msgLayout = view.findViewById(R.id.ll_msg);
            contentText = view.findViewById(R.id.tv_content);
            picImage = view.findViewById(R.id.im_pic);
        }
    }
}
