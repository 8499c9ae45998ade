package com.weldeza.wechat.app.customView;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

/**
 * 垂直滚动的单行文字：依次显示列表中的每条文字，停留一段时间后向上滚动到下一条
 */
public class VTextView extends TextSwitcher implements ViewSwitcher.ViewFactory
{
    private ArrayList<CharSequence> textList = new ArrayList<>();
    /**
     * -1 means no text is shown, and clicks are ignored while it stays at -1.
     */
    private int currentIndex = -1;
    private long stillTime = 3000; // 每条文字停留时间
    private OnItemClickListener itemClickListener;
    private Handler handler = new Handler();

    private Runnable scrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // With an empty list the runnable keeps rescheduling itself without changing the text.
            // Text set later then scrolls without another start call.
            if (textList.size() > 0)
            {
                // Wraps after the last item. With 3 items the order is 0, 1, 2, 0.
                currentIndex = (currentIndex + 1) % textList.size();
                setText(textList.get(currentIndex));
            }
            // stillTime is read on every run, so setTextStillTime changes the next wait.
            handler.postDelayed(this, stillTime);
        }
    };

    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public VTextView(Context context)
    {
        this(context, null);
    }

    public VTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFactory(this);
    }

    @Override
    public View makeView()
    {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * 文字大小(sp)、上下内边距(px)、文字颜色
     */
    public void setTextStyle(float textSize, int padding, int textColor)
    {
        // Styles only the two views the factory created in the constructor. It can be called any
        // time after construction.
        for (int i = 0; i < getChildCount(); i++)
        {
            TextView textView = (TextView) getChildAt(i);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textView.setPadding(0, padding, 0, padding);
            textView.setTextColor(textColor);
        }
    }

    public void setTextStillTime(long time)
    {
        stillTime = time;
    }

    /**
     * 滚动动画时长：新文字从下方进入，旧文字向上退出
     */
    public void setAnimTime(long animTime)
    {
        // Offsets are fractions of the view's height. New text moves from 1 (one height below) to
        // 0, and old text moves from 0 to -1.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(animTime);
        setInAnimation(in);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(animTime);
        setOutAnimation(out);
    }

    public void setTextList(ArrayList<CharSequence> list)
    {
        // The caller's list is kept, not copied, so later changes to it show up in the scrolling.
        textList = list;
        currentIndex = -1;
        if (textList.size() > 0)
        {
            currentIndex = 0;
            // setCurrentText shows the first item without animation.
            setCurrentText(textList.get(0));
        }
    }

    public void startAutoScroll()
    {
        // Removing first keeps repeated calls from stacking runnables, which would scroll faster
        // than stillTime.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, stillTime);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only reports a click while some item is shown.
                if (currentIndex >= 0)
                {
                    itemClickListener.onItemClick(currentIndex);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops the rescheduling once detached. startAutoScroll must be called again after
        // reattaching.
        handler.removeCallbacks(scrollRunnable);
    }
}
