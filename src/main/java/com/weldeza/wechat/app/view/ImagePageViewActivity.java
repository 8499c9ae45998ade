package com.weldeza.wechat.app.view;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;

/**
 * Shows the recovered images of the "image_path" extra one at a time, starting at "position".
 * A swipe left or right moves to the next or previous image.
 */
public class ImagePageViewActivity extends BaseActivity {
    private String[] paths;
    private int position;
    private int count;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_page_view);
        paths = getIntent().getStringArrayExtra("image_path");
        // The caller fills the array from the start and may leave null slots at its end
        for (String path : paths) {
            if (path != null) {
                count++;
            }
        }
        imageView = findViewById(R.id.im_image);
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative x velocity) moves forward. showImage ignores a step
                // past either end.
                showImage(velocityX < 0 ? position + 1 : position - 1);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        showImage(getIntent().getIntExtra("position", 0));
    }

    /**
     * An index outside 0..count-1 is ignored, so a start position out of range shows no image and
     * leaves position at 0. The title is 1-based: index 2 of 5 shows "3/5".
     */
    private void showImage(int index) {
        if (index < 0 || index >= count) {
            return;
        }
        position = index;
        setTitleText((position + 1) + "/" + count);
        Glide.with(this).load(paths[position]).into(imageView);
    }
}
