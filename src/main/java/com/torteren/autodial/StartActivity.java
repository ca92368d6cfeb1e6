/*
 * Runs a redial screen: the user takes a number from contacts, the call log or the keypad, sets a
 * delay, an attempt count and a stop time on three seek bars that persist in shared preferences,
 * and presses call. Pressing call registers CallStateListener; each IDLE state, including the one
 * Android delivers right after registration, shows a countdown and starts a thread that sleeps and
 * then dials through an ACTION_CALL intent. Each OFFHOOK state starts a timer that ends the cycle
 * after the chosen seconds, and the cycle also ends when the attempt count reaches the bar or stop
 * is pressed, always through stopDialing. attemptCount, dialingStopped and the timers are shared
 * by the UI thread, the listener and the dial thread, and dialNextNumber and stopDialing are
 * synchronized on the activity. A navigation drawer adds about, help, share, rating and
 * privacy-policy actions.
 */
package com.torteren.autodial;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import java.util.ArrayList;

import tdevm.phone.autodial.R;

/**
 * Also serves as the drawer's item listener.
 */
public class StartActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    protected DrawerLayout drawerLayout;
    /**
     * redialTimer only updates the on-screen countdown between attempts; stopTimer ends the cycle
     * a set time after the call goes off-hook. stopDialing cancels both.
     */
    CountDownTimer redialTimer, stopTimer;
    /**
     * Checked before registering the call state listener and reset to false wherever a cycle ends.
     */
    Boolean dialingActive = false;
    /**
     * Set true only by stopDialing; dialNextNumber then skips one dial and resets it, and an IDLE
     * callback also clears it.
     */
    boolean dialingStopped;
    /**
     * Dials made in the current cycle; 0 means the next dial is the first, which waits 1 ms
     * instead of the delay and shows no countdown.
     */
    int attemptCount = 0;
    /**
     * Copied from the bars in the IDLE handler; the dial thread overwrites attemptsTarget from the
     * bar again just before comparing.
     */
    int attemptsTarget, delayMillis;
    /**
     * Holds the newest delay thread so stopDialing can interrupt it; each IDLE callback replaces
     * it.
     */
    volatile Thread dialThread;


    boolean offHook = false;

    public static int CALL_PHONE_REQUEST_CODE = 23;

    SharedPreferences preferences;

    CircleButton callButton;
    EditText numberInput;
    TextView statusText, nameText;
    SeekBar delaySeekBar, attemptsSeekBar, stopTimeSeekBar;
    TextView delayValueText, attemptsValueText, stopTimeValueText;
    CircleButton contactsButton, newNumberButton, callHistoryButton, stopButton;
    RelativeLayout contentLayout,progressLayout;
    /**
     * Set from a picked contact; selectedName is cleared to empty for typed or history numbers so
     * the display falls back to the input text.
     */
    String selectedName, selectedNumber;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Must run before the permission check, restoreSeekBarValues and the listener setup below,
        // which all use the bound views.
        bindViews();
        // If either permission is missing only READ_CALL_LOG is requested here; CALL_PHONE is
        // asked for by the call button once a number passes validation.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)

        {
            requestCallLogPermission();
        }

        // Each main button gives a 40 ms vibration on press.
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle
                        (this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                    @Override
                    public void onDrawerOpened(View view) {
                        super.onDrawerOpened(view);
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        Log.d("Start Activity", "Drawer Slide Happened");
                        // Hides the soft keyboard as soon as the drawer starts moving, so the
                        // number input's keyboard does not stay over the drawer.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                    }
                };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The three bar values are stored under keys with a _SEEKBAR_VALUE suffix.
        preferences = getSharedPreferences("seekbarDataPreferences", MODE_PRIVATE);
        // Runs before the seek bar listeners are attached below, so setProgress here does not
        // write the values back to preferences; the value labels are set by hand instead.
        restoreSeekBarValues();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Created once here and registered with the TelephonyManager only while a cycle runs.
        phoneStateListener = new CallStateListener();


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first drawer item checked; dialogs and links set it back when they finish.
        navigationView.getMenu().getItem(0).setChecked(true);


        contactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(40);
                // The result returns to onActivityResult under request code 100 and is read by
                // handleContactResult.
                Intent goToPicker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(goToPicker, 100);
            }
        });

        newNumberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(40);
                numberInput.setVisibility(View.VISIBLE);
                // An empty name makes the dialing display show the typed number instead.
                selectedName = "";
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(numberInput, InputMethodManager.SHOW_IMPLICIT);
                statusText.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
            }
        });

        callHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(40);
                numberInput.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);

                // showCallHistory repeats this check and, without the permission, requests it
                // again and shows no list, so the list appears on a press after the grant.
                if (ContextCompat.checkSelfPermission(StartActivity.this,
                        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    requestCallLogPermission();
                }
                showCallHistory();
                Log.d("TAG", "History Pressed");
                Log.d("Start Activity", String.valueOf(preferences.getInt("REDIAL_SEEKBAR_VALUE", 0)));
                Log.d("Start Activity", String.valueOf(preferences.getInt("STOPDIAL_SEEKBAR_VALUE", 0)));
            }
        });


        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(StartActivity.this,
                        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(StartActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestCallLogPermission();
                }

                vibrator.vibrate(40);


                // Rejects a single space, anything under three characters and anything with a
                // star: 12 fails on length, *100# on the star, 5551234 passes.
                if (numberInput.getText().toString().equals(" ") || numberInput.getText().toString().length() < 3
                        || numberInput.getText().toString().contains("*")) {
                    Snackbar.make(contentLayout, "To make a call, enter a valid number", Snackbar.LENGTH_LONG).show();
                } else if (attemptsSeekBar.getProgress() < 1) {
                    Snackbar.make(contentLayout, "Choose 1 or more attempts", Snackbar.LENGTH_LONG).show();
                } else {
                    callButton.setVisibility(View.GONE);
                    numberInput.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);


                    // CALL_PHONE is requested here only once the input has passed validation.
                    // Without it no dialing starts and the screen returns to its start state. Its
                    // result uses request code 23, which onRequestPermissionsResult does not
                    // handle.
                    if (ContextCompat.checkSelfPermission(StartActivity.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestCallPermission();
                        stopDialing();
                    } else if (!dialingActive) {
                        // Registering for call state makes Android report the current state at
                        // once; with the phone idle that IDLE callback starts the first dial, so
                        // this registration is what begins the cycle.
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        Log.d("Start Activity", "Telephony Manager Listening Started ");
                    }
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Start Activity", "Stop Dialing Pressed: Status From Button On Click");
                stopDialing();
            }
        });

        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move saves the delay in whole seconds; the IDLE handler multiplies it by
                // 1000 for the thread and the countdown adds one second.
                delayValueText.setText(String.valueOf(progress + "s"));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("REDIAL_SEEKBAR_VALUE", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        attemptsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The dial thread reads this bar itself on every wake, so a change takes effect in
                // a running cycle.
                attemptsValueText.setText(String.valueOf(progress));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("ATTEMPTS_SEEKBAR_VALUE", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        stopTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seconds after off-hook before the stop timer ends the cycle; 0 gives a
                // zero-length timer that ends it as soon as the call goes off-hook.
                stopTimeValueText.setText(String.valueOf(progress + "s"));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("STOPDIAL_SEEKBAR_VALUE", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Home needs no action; every item closes the drawer and returns true so the tapped item
        // shows as selected.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

        } else if (id == R.id.nav_settings) {

            startActivity(new Intent(this, SettingsActivity.class));

        } else if (id == R.id.nav_about) {
            showAboutDialog();

        } else if (id == R.id.nav_help) {
            showHelpDialog();

        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_auto_dial) {
            rateApp();
        } else if (id == R.id.privacy_policy) {
            openPrivacyPolicy();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showAboutDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        // The about dialog uses the activity_settings layout as its content; dismissing it
        // rechecks the first drawer item.
        View dialogView = layoutInflater.inflate(R.layout.activity_settings, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichbutton) {
                navigationView.getMenu().getItem(0).setChecked(true);
            }
        });
        dialogBuilder.show();
    }

    private void openPrivacyPolicy() {
        Uri uri = Uri.parse("https://www.dialerapp.example/privacy_policy_dialer.html");
        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no app can open the link, and then nothing is started.
        if (privacyPolicyIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(privacyPolicyIntent);
        }
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    private void rateApp() {
        navigationView.getMenu().getItem(0).setChecked(true);
        final String appName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            navigationView.getMenu().getItem(0).setChecked(true);
        }
    }

    private void showHelpDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.activity_show_help, null);
        dialogBuilder.setView(dialogView);
        // The help layout's link view sends a prefilled help email through a chooser; a missing
        // handler is reported by toast instead of crashing.
        TextView openGmail = (TextView) dialogView.findViewById(R.id.tv_open_gmail);
        openGmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@dialerapp.example    "});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help regarding Auto Dialer Version 1.01");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(StartActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichbutton) {
                navigationView.getMenu().getItem(0).setChecked(true);
            }
        });
        dialogBuilder.show();
    }

    private void shareApp() {
        // Builds a share text ending in the store web link for this package and lets the user pick
        // the target app.
        navigationView.getMenu().getItem(0).setChecked(true);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/*");
        i.putExtra(Intent.EXTRA_SUBJECT, "Auto Dialer");
        String sAux = "Never miss to reach out someone because they are busy, or your network is terrible. Let Auto Dialer handle that for you!  ";
        sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName();
        i.putExtra(Intent.EXTRA_TEXT, sAux);
        startActivity(Intent.createChooser(i, "Share Auto Dialer"));
    }

    /**
     * Runs on the dial thread. Synchronized with stopDialing so a stop cannot fall between the
     * dialingStopped check and sending the call intent. When not stopped it dials whatever the
     * number input holds, picked contacts included since handleContactResult copies them there,
     * and counts the attempt; when stopped it dials nothing and clears the flag and count for the
     * next cycle.
     */
    public synchronized void dialNextNumber() {

        boolean status = dialingStopped;
        Log.d("Start Activity", "Stop Dialing Pressed: Status :" + status);
        if (!dialingStopped) {

            Log.d("Start Activity", "Stop Dialing Pressed: Status: inside loop" + status);
            String dialNumber = numberInput.getText().toString();
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialNumber));
            // The call is started from a background thread, and this flag runs the call screen in
            // its own task.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
            // Counted after the intent is sent: with a target of 3, dials happen at counts 0, 1
            // and 2, and the thread that wakes at 3 ends the cycle.
            attemptCount = attemptCount + 1;
            Log.d("Start Activity", "Number dialled, Attempt :+" + attemptCount);

        } else {
            dialingStopped = false;
            attemptCount = 0;
            Log.d("Start Activity", "Telephony Manager Listening Stopped from Call Method");
        }
    }

    /**
     * Shows a dialog of unique numbers from the call log, labelled with the cached name when there
     * is one; picking a row puts that number in the input through CallHistoryClickListener.
     */
    public void showCallHistory() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            requestCallLogPermission();
        } else {
            Uri callLogUri = CallLog.Calls.CONTENT_URI;

            // Sorted newest first, so each number keeps the label of its most recent log entry.
            Cursor managedCursor = getContentResolver().query(callLogUri,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME},
                    null, null, CallLog.Calls.DATE + " DESC");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> histnumbers = new ArrayList<String>();
            CallHistoryClickListener callHistoryClickListener = new CallHistoryClickListener(managedCursor, histnumbers);

            assert managedCursor != null;
            while (managedCursor.moveToNext()) {
                String phNumber = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                // Eliminate duplicate numbers
                if (histnumbers.indexOf(phNumber) == -1) {
                    histnumbers.add(phNumber);
                    String name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    if (name != null) {
                        items.add(name + " (" + phNumber + ")");
                    } else
                        items.add(phNumber);
                }
            }
            String[] phones = items.toArray(new String[items.size()]);
            // An empty log shows a message instead of rows, so the click listener is never used.
            if (phones.length > 0) {
                alertDialog.setItems(phones, callHistoryClickListener);
            } else
                alertDialog.setMessage("No Call History Available");
            alertDialog.setTitle("Select from call history");
            alertDialog.setCancelable(true);

            // The cursor stays open while the dialog is shown and is closed only when the dialog
            // goes away.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    managedCursor.close();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled contact pick, only logs; only request 100 with
        // RESULT_OK reaches handleContactResult.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 100:
                        handleContactResult(data);
                        break;
                }
                break;
            default:
                Log.e("SettingsActivity", "Failed to pick contact");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the call log request (200) gets a toast, judged by its first result; the CALL_PHONE
        // request (23) gets no response here.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted. Go ON!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "You just denied the Permission!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Starts a new thread per attempt that waits and then, in its finally block, either dials
     * again or ends the cycle. The first wait is 1 ms, later ones the delay: a delay bar of 5
     * gives 5000 ms between the line going idle and the next dial.
     */
    private void startDialDelay(final int delayInMillis) {

        dialThread = new Thread() {

            public void run() {
                try {
                    if (attemptCount == 0) {
                        sleep(1);
                    } else {
                        sleep(delayInMillis);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // Re-reading the bar on every wake means moving it mid-cycle changes where the
                    // cycle ends; with the bar lowered to 2 after three dials, 3 < 2 fails and the
                    // cycle ends.
                    attemptsTarget = attemptsSeekBar.getProgress(); // First, set thread target value
                    if (attemptCount < attemptsTarget) {
                        dialNextNumber();
                    } else {
                        // Target reached: unregistering stops further call states from starting
                        // threads, and the screen reset is posted to the UI thread because this
                        // code runs on the dial thread.
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        dialingActive = false;
                        attemptCount = 0;
                        dialingStopped = false;
                        Log.d("Start Activity", "Stop Dialing Pressed: Status FALSE");
                        stopDialingOnUiThread();
                        Log.d("Start Activity", "Telephony Manager Listening Stopped");
                    }
                    attemptsSeekBar.setProgress(attemptsSeekBar.getProgress());
                }
            }
        };
        // Start the new thread in background
        dialThread.start();
    }

    /**
     * Looks up every view field and gives the name, status and input text views a light font
     * loaded from assets.
     */
    private void bindViews() {

        contactsButton = (CircleButton) findViewById(R.id.iv_dial_contacts);
        newNumberButton = (CircleButton) findViewById(R.id.iv_dial_new_number);
        callHistoryButton = (CircleButton) findViewById(R.id.iv_dial_log_history);

        delaySeekBar = (SeekBar) findViewById(R.id.sb_delay);
        attemptsSeekBar = (SeekBar) findViewById(R.id.sb_attempts);
        stopTimeSeekBar = (SeekBar) findViewById(R.id.sb_stop_time);
        delayValueText = (TextView) findViewById(R.id.tv_value_delay);
        attemptsValueText = (TextView) findViewById(R.id.tv_value_attempts);
        stopTimeValueText = (TextView) findViewById(R.id.tv_value_stop_time);
        stopButton= (CircleButton) findViewById(R.id.circleButtonRed);

        callButton = (CircleButton) findViewById(R.id.iv_call_button);
        statusText = (TextView) findViewById(R.id.tv_dialer_number);
        nameText = (TextView) findViewById(R.id.tv_name_person);
        numberInput = (EditText) findViewById(R.id.et_enter_number);
        Typeface openSansLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSansLight.ttf");
        nameText.setTypeface(openSansLight);
        statusText.setTypeface(openSansLight);
        numberInput.setTypeface(openSansLight);

        contentLayout = (RelativeLayout) findViewById(R.id.content_start);
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);

    }

    /**
     * Each bar is set only when its key exists, so a first launch keeps the layout's default
     * progress and labels.
     */
    private void restoreSeekBarValues() {
        if (preferences.contains("REDIAL_SEEKBAR_VALUE")) {
            int redialSeekBarValue = preferences.getInt("REDIAL_SEEKBAR_VALUE", 0);
            delaySeekBar.setProgress(redialSeekBarValue);
            delayValueText.setText(String.valueOf(redialSeekBarValue + "s"));
        }
        if (preferences.contains("ATTEMPTS_SEEKBAR_VALUE")) {
            int attemptsCountSeekBarValue = preferences.getInt("ATTEMPTS_SEEKBAR_VALUE", 0);
            attemptsSeekBar.setProgress(attemptsCountSeekBarValue);
            attemptsValueText.setText(String.valueOf(attemptsCountSeekBarValue));
        }
        if (preferences.contains("STOPDIAL_SEEKBAR_VALUE")) {
            int stopDialSeekBarValue = preferences.getInt("STOPDIAL_SEEKBAR_VALUE", 0);
            stopTimeSeekBar.setProgress(stopDialSeekBarValue);
            stopTimeValueText.setText(String.valueOf(stopDialSeekBarValue + "s"));
        }
    }

    /**
     * Requests CALL_PHONE under code 23 whether or not Android says a rationale is due.
     */
    private void requestCallPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this,
                Manifest.permission.CALL_PHONE)) {
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE},
                CALL_PHONE_REQUEST_CODE);
    }

    /**
     * Shows a short toast when Android says a rationale is due, then requests READ_CALL_LOG under
     * code 200, the code onRequestPermissionsResult answers.
     */
    private void requestCallLogPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CALL_LOG)) {
            Toast.makeText(this, "Permissions needed to read call logs", Toast.LENGTH_SHORT).show();
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_CALL_LOG}
                , 200);
    }

    /**
     * Resets the screen and all cycle state. The dial thread is interrupted, so a thread still
     * sleeping wakes at once and is kept from dialing by dialingStopped being true.
     */
    private synchronized void stopDialing() {
        statusText.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.VISIBLE);
        numberInput.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        // Unregistering keeps later call states from starting new delay threads.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Log.d("Start Activity", "Stopped AutoDialing");
        Log.d("Start Activity", "Stop Dialing Pressed: Status " + String.valueOf(dialingStopped));

        dialingActive = false;
        attemptCount = 0;
        dialingStopped = true;
        if(dialThread!=null){
            dialThread.interrupt();
            dialThread = null;
        }
        // Cancelling the countdown keeps it from overwriting the status text set below; cancelling
        // the stop timer keeps its onFinish from running stopDialing again.
        if (redialTimer != null) {
            redialTimer.cancel();
        }
        if (stopTimer != null) {
            stopTimer.cancel();
        }
        statusText.setText("Auto Dialing Stopped");
    }

    /**
     * Updates the name and status lines when the line goes idle. Before the first dial it shows
     * Number Dialed; between attempts it runs a per-second countdown of the delay. With the delay
     * bar at 5, timeInMillis is (5 + 1) * 1000 = 6000, and each tick shows the whole seconds left
     * by integer division.
     */
    private void showDialingCountdown() {
        long timeInMillis = ((delaySeekBar.getProgress() + 1) * 1000);
        Log.d("Start Activity", "Value of timeInMillis :" + timeInMillis);

        nameText.setText(" ");
        statusText.setText(" ");
        statusText.setVisibility(View.VISIBLE);
        numberInput.setVisibility(View.GONE);
        nameText.setVisibility(View.VISIBLE);

        // nameText was just set to a single space, so this check finds it non-empty and takes the
        // selectedName branch; the branches below then set the final text.
        if (!nameText.getText().toString().isEmpty()) {
            nameText.setText(selectedName);
        } else {
            nameText.setText(selectedNumber);
        }

        // Delay 0 gives 1000 ms and the status reads 0 sec, unless this is the first dial, whose
        // branch below replaces it.
        if (timeInMillis == 1000) {
            if (selectedName != null && !selectedName.isEmpty()) {
                nameText.setText(selectedName);
            } else {
                nameText.setText(numberInput.getText().toString());
            }
            statusText.setText("0 sec");
        }

        if (attemptCount == 0) {
            if (selectedName != null && !selectedName.isEmpty()) {
                nameText.setText(selectedName);
            } else {
                nameText.setText(numberInput.getText().toString());
            }
            statusText.setText("Number Dialed");
        } else {
            redialTimer = new CountDownTimer(timeInMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("Start Activity", "Value of timeInMillis :" + timeInMillis);
                    Log.d("Start Activity", "Value of millisUntilFinished :" + millisUntilFinished);

                    if (selectedName != null && !selectedName.isEmpty()) {
                        nameText.setText(selectedName);
                    } else {
                        nameText.setText(numberInput.getText().toString());
                    }
                    statusText.setText(String.valueOf((millisUntilFinished / 1000)) + " sec");
                }

                @Override
                public void onFinish() {
                }
            };
            redialTimer.start();
        }
    }

    /**
     * Called on each off-hook. Runs the stop bar's seconds, so 30 gives 30000 ms, then ends the
     * cycle through stopDialing and replaces the status with the reason it stopped. The IDLE
     * handler cancels it when the call ends first, so it fires only while a call is still
     * off-hook.
     */
    private void startStopTimer() {
        stopTimer = new CountDownTimer((stopTimeSeekBar.getProgress() * 1000), 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                dialingActive = false;
                attemptCount = 0;
                stopDialing();
                nameText.setVisibility(View.VISIBLE);
                String stopSeconds = String.valueOf(stopTimeSeekBar.getProgress());
                nameText.setText("Auto Dialing Stopped");
                statusText.setText("After " + stopSeconds + " sec of Call");
                Log.d("Start Activity", "Telephony Manager Listening Stopped");
            }
        };
        stopTimer.start();
    }

    /**
     * stopDialing changes views, so the dial thread hands it to the UI thread.
     */
    private void stopDialingOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopDialing();
            }
        });
    }


    /**
     * Fills the number input from a tapped history row. The row index selects from the
     * deduplicated number list, and selectedName is cleared so the display uses the input text.
     */
    private class CallHistoryClickListener implements DialogInterface.OnClickListener {
        private Cursor callCursor = null;
        private ArrayList<String> historyItems = null;

        public CallHistoryClickListener(Cursor managedCursor, ArrayList<String> items) {
            callCursor = managedCursor;
            historyItems = items;
        }

        public void onClick(DialogInterface dialog, int item) {
            numberInput.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            callCursor.moveToPosition(item);
            selectedName = "";
            numberInput.setText(String.valueOf(historyItems.get(item)));
        }
    }

    /**
     * Reads the first row of the picked phone Uri for number and display name. The number goes
     * into the hidden input, which dialNextNumber dials, and into the status line; the name goes
     * into nameText. Any exception, such as one from a missing result Intent, is printed and the
     * remaining steps are skipped, and the cursor is closed in finally.
     */
    private void handleContactResult(Intent data) {
        Cursor phones = null;
        try {
            Uri uri = data.getData();
            phones = getContentResolver().query(uri, null, null, null, null);
            assert phones != null;
            phones.moveToFirst();
            int indexOfPhoneNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int indexOfPhoneName = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            selectedNumber = phones.getString(indexOfPhoneNumber);
            numberInput.setVisibility(View.GONE);
            numberInput.setText(null);
            statusText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
            selectedName = phones.getString(indexOfPhoneName);
            statusText.setText(selectedNumber);
            numberInput.setText(selectedNumber);
            progressLayout.setVisibility(View.GONE);
            nameText.setText(selectedName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
    }


    /* Listens for call state changes to drive redialing and the stop timer */
    class CallStateListener extends PhoneStateListener {
        /**
         * Set on the first off-hook and never cleared, so IDLE knows stopTimer has been created
         * before cancelling it.
         */
        boolean offHookSeen = false;

        public CallStateListener() {
            super();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {


            switch (state) {
                // IDLE arrives once on registration and again after each call ends. It cancels the
                // stop timer, shows the countdown and starts the next delay thread.
                case TelephonyManager.CALL_STATE_IDLE:
                    // Clearing the flag here lets a new cycle dial after an earlier stop, since
                    // registration delivers IDLE before the first dial.
                    dialingStopped = false;
                    Log.d("Start Activity", "Phone in IDLE State");

                    if (offHookSeen) {
                        stopTimer.cancel();
                    }
                    if (attemptsSeekBar.getProgress() >= 1) {
                        showDialingCountdown();
                        // Run a thread to do the dialing and call delay
                        attemptsTarget = attemptsSeekBar.getProgress();
                        delayMillis = delaySeekBar.getProgress() * 1000;
                        startDialDelay(delayMillis);

                    } else {
                        Toast.makeText(StartActivity.this, "", Toast.LENGTH_SHORT).show();

                    }
                    break;
                // Each off-hook replaces the stop timer with a fresh one and cancels the redial
                // countdown so it no longer updates the status.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("Start Activity", "Phone in OFF-HOOK State");
                    offHook = true;
                    startStopTimer(); // Stop call on completion of timer

                    if (redialTimer != null) {
                        redialTimer.cancel();
                    }
                    offHookSeen = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("Start Activity", "Phone in RINGING State");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
