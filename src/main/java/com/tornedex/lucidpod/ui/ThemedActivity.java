package com.tornedex.lucidpod.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. The home screen shows the logo in the action bar; the other screens
 * show the Up arrow, which goes back.
 */
public class ThemedActivity extends AppCompatActivity {

    protected void initLayout(int layoutId, boolean home) {
        setContentView(layoutId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(home);
            actionBar.setDisplayUseLogoEnabled(home);
            actionBar.setDisplayHomeAsUpEnabled(!home);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
