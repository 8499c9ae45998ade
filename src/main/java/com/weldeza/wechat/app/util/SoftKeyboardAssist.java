/*
 * Resizes an activity's content view so it ends above the soft keyboard: assistActivity attaches a
 * global-layout listener to the first child of android.R.id.content. On each layout pass, the
 * visible window height is compared with the last one seen. When it has changed, the child's
 * layout height is set to that visible height if the keyboard seems open, or to the full root
 * height otherwise.
 */
package com.weldeza.wechat.app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardAssist {

    private View contentView;
    private int previousUsableHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    private SoftKeyboardAssist(final Activity activity) {

        final FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });

        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int usableHeight = computeUsableHeight();
        // The cached height stops a loop, since the requestLayout below triggers another global
        // layout.
        if (usableHeight != previousUsableHeight) {
            int heightDifference = contentView.getRootView().getHeight() - usableHeight;
            int rootViewHeight = contentView.getRootView().getHeight();

            // With a 2000-pixel root and 1200 visible, the difference 800 exceeds 500, so the
            // height becomes 1200.
            if (heightDifference > (rootViewHeight / 4)) {
                // 大小超过屏幕的1/4为键盘弹起
                contentLayoutParams.height = rootViewHeight - heightDifference;
            } else {
                // 键盘隐藏
                contentLayoutParams.height = rootViewHeight;
            }

            contentView.requestLayout();
            previousUsableHeight = usableHeight;
        }
    }

    public static void assistActivity(Activity activity) {
        new SoftKeyboardAssist(activity);
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);
    }
}
