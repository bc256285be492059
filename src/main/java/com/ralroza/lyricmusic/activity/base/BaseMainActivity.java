/*
 * Applies the theme chosen by DevModel before super.onCreate, so every subclass's views are
 * inflated with that theme.
 */
package com.ralroza.lyricmusic.activity.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.lyricmusic.common.DevModel;

public class BaseMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(DevModel.Companion.getDevThemeVal());
        super.onCreate(savedInstanceState);
    }
}
