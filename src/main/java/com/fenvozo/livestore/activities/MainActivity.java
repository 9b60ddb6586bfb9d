/*
 * Only inflates activity_main as its content and overrides no other lifecycle call, so all
 * behaviour on screen comes from the layout's views.
 */
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.os.Bundle;

import com.fenvozo.livestore.R;

/** The launcher: its layout holds just the TmdbFilmes carousel. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
