/*
 * Covers the main screen's controls other than the dial cycle: what shows at launch, the call-log
 * permission request, the three bars and the values they keep across starts, contact picking, the
 * new-number button, the call-history list, and the toasts after a permission answer. launch finds
 * the launcher activity through the manifest. launchWithPermissions, which the other test classes
 * also use, grants permissions first. Rows answers provider queries: serve registers it under an
 * authority and hands back its cursor, which the test fills before the app queries it.
 */
package com.torteren.autodial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tdevm.phone.autodial.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<StartActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so the launched class is the one the
        // phone's launcher would start; the unchecked cast is why the method suppresses warnings.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<StartActivity> launcher = (Class<StartActivity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the window visible, so views and
        // permission requests are in place when it returns.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Starts the app once it holds the call-log and call permissions. */
    static StartActivity launchWithPermissions() throws Exception {
        // Granted on the application before launch, so they are already held when onCreate runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        return launch().get();
    }

    @Test
    public void launchShowsStartScreenAndAsksForCallLog() throws Exception {
        // No permissions are granted here, so the first request at launch must be for the call
        // log; the delay bar shows its starting value as 5s.
        StartActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_call_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.circleButtonRed).getVisibility());
        assertEquals("5s", text(activity, R.id.tv_value_delay));
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals(Manifest.permission.READ_CALL_LOG,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Plays the phone's contacts or call-log provider: answers every query with its rows. */
    public static class Rows extends ContentProvider {
        /**
         * Every query gets this same cursor whatever its URI, projection, selection or order, so
         * the app's query arguments are not checked here.
         */
        MatrixCursor rows;

        static MatrixCursor serve(String authority, String... columns) {
            // The history test relies on a later serve for the same authority answering in place
            // of the earlier provider.
            Rows provider = Robolectric.setupContentProvider(Rows.class, authority);
            return provider.rows = new MatrixCursor(columns);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void barsShowAndSaveTheirValuesForTheNextStart() throws Exception {
        StartActivity activity = launch().get();
        ((SeekBar) activity.findViewById(R.id.sb_delay)).setProgress(7);
        ((SeekBar) activity.findViewById(R.id.sb_attempts)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.sb_stop_time)).setProgress(45);
        // Labels follow the bars: delay and stop time with an s suffix, attempts as a bare count.
        assertEquals("7s", text(activity, R.id.tv_value_delay));
        assertEquals("4", text(activity, R.id.tv_value_attempts));
        assertEquals("45s", text(activity, R.id.tv_value_stop_time));

        // A second launch in the same test must show the values set above, so they are kept
        // outside the activity.
        StartActivity next = launch().get();
        assertEquals(7, ((SeekBar) next.findViewById(R.id.sb_delay)).getProgress());
        assertEquals("4", text(next, R.id.tv_value_attempts));
        assertEquals(45, ((SeekBar) next.findViewById(R.id.sb_stop_time)).getProgress());
        assertEquals("45s", text(next, R.id.tv_value_stop_time));
    }

    @Test
    public void contactPickShowsTheContactAndPutsItsNumberInTheInput() throws Exception {
        StartActivity activity = launch().get();
        activity.findViewById(R.id.iv_dial_contacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // The result for the pick comes back under request code 100.
        assertEquals(100, pick.requestCode);

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", text(activity, R.id.et_enter_number));

        // Rows never reads the id 7 and answers with its single row; the app must show the name
        // and put the number into both the status and the input.
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        Rows.serve(ContactsContract.AUTHORITY, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).addRow(new Object[]{"555 0100", "Ann"});
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("Ann", text(activity, R.id.tv_name_person));
        assertEquals("555 0100", text(activity, R.id.tv_dialer_number));
        assertEquals("555 0100", text(activity, R.id.et_enter_number));
    }

    @Test
    public void newNumberShowsTheInputAndHidesNameAndStatus() throws Exception {
        StartActivity activity = launch().get();
        // Hidden first so the assertion proves the click shows it.
        activity.findViewById(R.id.et_enter_number).setVisibility(View.GONE);
        activity.findViewById(R.id.iv_dial_new_number).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_enter_number).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_name_person).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_dialer_number).getVisibility());
    }

    @Test
    public void callHistoryListsEachNumberOnceOrSaysItIsEmptyOrAsksForPermission() throws Exception {
        StartActivity activity = launchWithPermissions();
        // Three rows, newest first, with 5550100 twice: the list must hold two entries, the named
        // number shown as name and number in brackets and the unnamed one as the number alone.
        MatrixCursor log = Rows.serve(CallLog.AUTHORITY, CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME);
        log.addRow(new Object[]{3, "5550100", "Ann"});
        log.addRow(new Object[]{2, "5550199", null});
        log.addRow(new Object[]{1, "5550100", "Ann"});
        activity.findViewById(R.id.iv_dial_log_history).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann (5550100)", list.getAdapter().getItem(0));
        assertEquals("5550199", list.getAdapter().getItem(1));
        // Tapping an entry fills in only the number, without the name.
        list.performItemClick(null, 0, 0);
        assertEquals("5550100", text(activity, R.id.et_enter_number));

        // A fresh empty cursor makes the history button show a message dialog instead of a list.
        Rows.serve(CallLog.AUTHORITY, CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME);
        activity.findViewById(R.id.iv_dial_log_history).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Call History Available",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        activity.findViewById(R.id.iv_dial_log_history).performClick();
        // With the permission denied no new dialog appears; the latest is still the empty-history
        // one, and the call log is asked for again.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.READ_CALL_LOG,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionAnswerIsToldToTheUser() throws Exception {
        StartActivity activity = launch().get();
        // The request made at launch is answered twice with the same code to see both toasts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted. Go ON!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You just denied the Permission!", ShadowToast.getTextOfLatestToast());
    }
}
