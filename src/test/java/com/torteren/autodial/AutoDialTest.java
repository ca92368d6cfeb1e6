/*
 * Drives the main screen's auto-dial cycle. Each test sets the delay, attempts and stop-time bars,
 * types a number, presses call, then plays call states through the shadow TelephonyManager.
 * Dialing runs on activity.dialThread and posts its screen changes to the main looper, so settle
 * joins that thread and idles the looper before any view or started intent is read. nextCall pops
 * one started intent per call, so every dial is seen once and null means nothing more was dialed.
 */
package com.torteren.autodial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.TimeUnit;

import tdevm.phone.autodial.R;

@RunWith(RobolectricTestRunner.class)
public class AutoDialTest {

    StartActivity activity;
    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        // Both call-log and call permissions are granted before launch, so pressing call goes
        // straight to dialing unless a test denies one.
        activity = StartActivityTest.launchWithPermissions();
        phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    void setBars(int delay, int attempts, int stopTime) {
        ((SeekBar) activity.findViewById(R.id.sb_delay)).setProgress(delay);
        ((SeekBar) activity.findViewById(R.id.sb_attempts)).setProgress(attempts);
        ((SeekBar) activity.findViewById(R.id.sb_stop_time)).setProgress(stopTime);
    }

    /** Waits for the app's dial thread, then runs what it posted to the screen. */
    void settle() throws InterruptedException {
        Thread thread = activity.dialThread;
        if (thread != null) {
            // The join is bounded at five seconds, so a thread that never ends lets the test carry
            // on to its assertions instead of hanging.
            thread.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void call(String number) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_enter_number)).setText(number);
        activity.findViewById(R.id.iv_call_button).performClick();
        settle();
    }

    String text(int id) {
        return StartActivityTest.text(activity, id);
    }

    /** The dialled call is answered, then hung up. */
    void callEnds() {
        // OFFHOOK is set before IDLE so the app sees a call that was answered and then ended, not
        // just an idle line.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    Intent nextCall() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void callButtonRefusesBadNumbersAndZeroAttempts() throws Exception {
        // Zero delay, two attempts and 30 as stop time; a blank, a two-digit and a starred entry
        // must each be refused with the same snackbar.
        setBars(0, 2, 30);
        for (String bad : new String[]{" ", "12", "1*3"}) {
            call(bad);
            assertEquals("To make a call, enter a valid number", text(android.support.design.R.id.snackbar_text));
        }
        setBars(0, 0, 30);
        call("12345");
        assertEquals("Choose 1 or more attempts", text(android.support.design.R.id.snackbar_text));
        // Neither refusal hides the call button, and nothing is started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertNull(nextCall());

        // With CALL_PHONE denied, Robolectric records the permission request as a started intent,
        // and it must be the only one, with no call after it.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        setBars(0, 2, 30);
        call("12345");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextCall().getAction());
        assertNull(nextCall());
    }

    @Test
    public void callButtonStartsDialingOnFirstIdle() throws Exception {
        setBars(0, 2, 30);
        call("12345");
        // Once dialing starts, the input and call button hide and the red stop button shows.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.et_enter_number).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleButtonRed).getVisibility());
        assertEquals("Number Dialed", text(R.id.tv_dialer_number));
        Intent dialed = nextCall();
        assertEquals(Intent.ACTION_CALL, dialed.getAction());
        assertEquals("tel:12345", dialed.getData().toString());
    }

    @Test
    public void redialsAfterEachCallUntilAttemptsAreDone() throws Exception {
        // Two attempts traced: first dial, the call ends, the status turns to a seconds countdown,
        // the zero delay passes in settle, second dial, second call ends, and no third dial
        // follows.
        setBars(0, 2, 30);
        call("12345");
        assertEquals("tel:12345", nextCall().getDataString());
        callEnds();
        assertTrue(text(R.id.tv_dialer_number).matches("\\d+ sec"));
        settle();
        assertEquals("tel:12345", nextCall().getDataString());
        callEnds();
        settle();
        assertNull(nextCall());
        assertEquals("Auto Dialing Stopped", text(R.id.tv_dialer_number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.circleButtonRed).getVisibility());
    }

    @Test
    public void stopTimeEndsTheCycleDuringACall() throws Exception {
        // Three attempts but a five-second stop time: idling the main looper five seconds while
        // the call is off-hook must end the cycle mid-call.
        setBars(0, 3, 5);
        call("12345");
        nextCall();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals("Auto Dialing Stopped", text(R.id.tv_name_person));
        assertEquals("After 5 sec of Call", text(R.id.tv_dialer_number));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertNull(nextCall());
    }

    @Test
    public void stopButtonKeepsAWaitingRedialFromDialing() throws Exception {
        // A two-second delay keeps the redial thread waiting after the first call, so the stop
        // press lands inside that wait.
        setBars(2, 3, 30);
        call("12345");
        nextCall();
        callEnds();
        // Kept before the stop press, because a later cycle replaces activity.dialThread.
        Thread waiting = activity.dialThread;
        activity.findViewById(R.id.circleButtonRed).performClick();
        waiting.join(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextCall());
        assertEquals("Auto Dialing Stopped", text(R.id.tv_dialer_number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());

        // Started again before the stopped delay would have ended: only the new cycle dials.
        call("12345");
        assertEquals("tel:12345", nextCall().getDataString());
        // Lets the stopped thread outlive its two-second delay, so a null here shows it never
        // dialed.
        waiting.join(5000);
        assertNull(nextCall());
    }
}
