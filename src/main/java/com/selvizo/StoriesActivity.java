/*
 * Hosts the stories screen by inflating the layout named activity_spot_stories, which it looks up
 * by name in the application's package at runtime.
 */
package com.selvizo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkgName = this.getApplication().getPackageName();
        int layoutId = getApplication().getResources().getIdentifier("activity_spot_stories", "layout", pkgName);
        setContentView(layoutId);
    }
}
