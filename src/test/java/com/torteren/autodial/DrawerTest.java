/*
 * Checks each item of the main screen's navigation drawer. choose opens the drawer without
 * animation, fires the item through the NavigationView menu, and runs the closing slide to its end
 * before the test reads what was started or shown. With checkActivities(true) from setUp,
 * Robolectric's startActivity throws ActivityNotFoundException when no installed activity matches,
 * which lets tests reach the app's fallbacks. installViewer adds such an activity for one URI
 * scheme, and started() pops started intents one at a time.
 */
package com.torteren.autodial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import tdevm.phone.autodial.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    StartActivity activity;
    DrawerLayout drawer;
    Menu menu;

    @Before
    public void setUp() throws Exception {
        activity = StartActivityTest.launchWithPermissions();
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Opens the drawer as a swipe does and picks an item from it. */
    void choose(int id) {
        // Opening without animation makes isDrawerOpen true at once, as after a finished swipe.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Flag 0 runs the item's selection listener as a tap on it would.
        menu.performIdentifierAction(id, 0);
        nextFrame();
    }

    /** Runs the drawer's slide to its end, as the next drawn frame does. */
    void nextFrame() {
        // Advancing the clock a second outlasts the close animation; computeScroll then lets the
        // drawer settle closed, and the last idle runs what that settling posted.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that opens links of this scheme. */
    void installViewer(String scheme) throws Exception {
        // The class name carries the scheme, so installing two schemes gives two separate
        // activities.
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View" + scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity adds CATEGORY_DEFAULT, so a filter without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpensSettingsActivity() {
        choose(R.id.nav_settings);
        Intent intent = started();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is built into a real SettingsActivity to check the version text its
        // layout shows.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(shadowOf(settings.getWindow().getDecorView()).innerText().contains("Version 1.01"));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aboutShowsTheAboutLayoutWithDismiss() {
        choose(R.id.nav_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains("Version 1.01"));
        assertEquals("DISMISS", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Home is unchecked first, so the check after dismissing shows that the app re-checks it.
        menu.findItem(R.id.nav_home).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.nav_home).isChecked());
    }

    @Test
    public void helpMailLinkOffersAMailChooserOrSaysThereIsNoMailApp() {
        choose(R.id.nav_help);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking is off here, so the chooser is recorded even though nothing handles mail; once
        // it is turned back on below, the same tap finds no activity and the app shows its toast
        // instead.
        shadowOf(activity.getApplication()).checkActivities(false);
        dialog.findViewById(R.id.tv_open_gmail).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Help regarding Auto Dialer Version 1.01", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.tv_open_gmail).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheTextWithTheStoreLinkOfThisPackage() {
        // Checks are off so the share chooser is recorded without any handler being installed.
        shadowOf(activity.getApplication()).checkActivities(false);
        choose(R.id.nav_share);
        Intent chooser = started();
        assertEquals("Share Auto Dialer", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("store/apps/details?id=" + activity.getPackageName()));
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebStorePage() throws Exception {
        // With only an https viewer the app falls back to the web store page; once a market viewer
        // exists, the market URI is chosen.
        installViewer("https");
        choose(R.id.nav_rate_auto_dial);
        assertEquals("https://play.google.com/store/apps/details?id=tdevm.phone.autodial", started().getDataString());

        installViewer("market");
        choose(R.id.nav_rate_auto_dial);
        assertEquals("market://details?id=tdevm.phone.autodial", started().getDataString());
    }

    @Test
    public void privacyPolicyOpensOnlyWhenSomethingCan() throws Exception {
        // With no viewer installed and checks on, nothing is started at all.
        choose(R.id.privacy_policy);
        assertNull(started());
        installViewer("https");
        choose(R.id.privacy_policy);
        assertEquals("https://www.dialerapp.example/privacy_policy_dialer.html", started().getDataString());
    }

    @Test
    public void choicesCloseTheDrawerAndBackClosesAnOpenDrawer() {
        // Unchecked first so the later check shows that any choice, here privacy policy, returns
        // the highlight to home.
        menu.findItem(R.id.nav_home).setChecked(false);
        choose(R.id.privacy_policy);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(menu.findItem(R.id.nav_home).isChecked());

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer and leaves the activity running.
        activity.onBackPressed();
        nextFrame();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }
}
