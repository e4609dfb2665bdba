/*
 * Displays the activity_test layout when created and does nothing else: it reads no extras and
 * starts no other screen.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
