/*
 * Extends AppCompatActivity directly instead of BaseActivity and only inflates activity_reserved5,
 * with no views or listeners set up.
 */
package com.weldeza.wechat.app.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.weldeza.wechat.app.R;

public class Reserved5Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved5);
    }
}
