/*
 * Sets the activity_main layout as this screen's content, then passes this activity to
 * FABDialog.show when the activity is created.
 */
package com.miravel.updatedialog;

import android.app.Activity;
import android.os.Bundle;

import org.nornevo.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FABDialog.show(this);
    }
}
