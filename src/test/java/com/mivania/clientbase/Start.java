/*
 * Starts the app under Robolectric with App.start and takes the list from App.list(0). It prints
 * each row's title and description, then stops the app with App.stop.
 */
package com.mivania.clientbase;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app as Android starts it; prints the rows of the root list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        App app = App.start();
        RecyclerView list = app.list(0);
        System.out.println("Root list:");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            TextView desc = (TextView) list.getChildAt(i).findViewById(R.id.item_desc);
            // Lines after the first in a description are indented by two spaces, so a multi-line
            // description stays under its bullet.
            System.out.println("* " + title.getText() + "\n  " + desc.getText().toString().replace("\n", "\n  "));
        }
        App.stop(app);
    }
}
