/*
 * Shows the settings screen from activity_settings alone; the activity adds no behaviour or state
 * beyond inflating that layout.
 */
package com.torteren.autodial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tdevm.phone.autodial.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
