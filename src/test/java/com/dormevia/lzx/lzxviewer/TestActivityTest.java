/*
 * Opens TestActivity alone and checks the text its layout shows.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Job 12: TestActivity shows its layout. */
public class TestActivityTest extends AppTestBase {

    @Test
    public void showsItsLayout() {
        TestActivity test = open(TestActivity.class, new Intent(app, TestActivity.class));
        ViewGroup content = test.findViewById(android.R.id.content);
        // The content frame's first child is the layout root, whose first child must read "Test".
        assertEquals("Test", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
