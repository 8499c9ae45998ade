/*
 * Shows the activity_reserved4 layout inside BaseActivity, with no views wired, no listeners and
 * no intent data read.
 */
package com.weldeza.wechat.app.view;

import android.os.Bundle;

import com.weldeza.wechat.app.R;

public class Reserved4Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved4);
    }
}
