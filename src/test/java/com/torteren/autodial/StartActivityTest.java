package com.torteren.autodial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import tdevm.phone.autodial.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<StartActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<StartActivity> launcher = (Class<StartActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void launchShowsStartScreenAndAsksForCallLog() throws Exception {
        StartActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.circleButtonRed).getVisibility());
        assertEquals("5s", ((TextView) activity.findViewById(R.id.tv_value_delay)).getText().toString());
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals(Manifest.permission.READ_CALL_LOG,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
