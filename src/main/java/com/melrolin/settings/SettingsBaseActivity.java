package com.melrolin.settings;

import android.os.Bundle;

import com.melrolin.BaseActivity;

/**
 * Base of the settings screens: the app theme (BaseActivity), up navigation, and the rows loaded
 * again from the stored settings each time the screen comes to the front.
 */
public abstract class SettingsBaseActivity extends BaseActivity {

    /** Shows the stored settings in the screen's rows. */
    protected abstract void loadSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
