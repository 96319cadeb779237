/*
 * Robolectric tests that drive MainActivity through its lifecycle, feeding it simulated GPS fixes,
 * key presses, menu picks and dialog buttons, then checking its views, saved preferences, location
 * requests, shared intents and speech output. Tests reach the activity's package-visible fields
 * directly instead of going through the UI alone. The main looper runs in paused mode, so idle,
 * advance and refresh must run after an action before its posted UI work shows up. Each activity
 * built here goes into a list so the @After method can tear down whatever a test left running.
 */
package com.calvano.sattimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final long FIX_TIME = 1767268800000L; // 2026-01-01 12:00:00 UTC
    /**
     * Expected position text for the coordinates set in location(), in the single-line form that
     * captured events end with.
     */
    private static final String POSITION = "lat 10:45:00.0, long 20:30:56.2, alt 123.46 m";

    /**
     * Every controller a test creates, including ones made by later start() calls in the same
     * test, so none is left alive after the test.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    /**
     * The controller most recently built, which tests use to recreate, destroy or get the current
     * instance after a theme switch.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> c : controllers) {
            // Some tests already destroy their activity, and one calls this method itself before
            // @After runs it again, so destroyed ones are skipped to avoid a second teardown.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private MainActivity start(boolean locationGranted, Bundle savedState) {
        if (locationGranted) {
            // The grant must come before building the activity so the permission is already in
            // place when onCreate runs.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        controllers.add(controller);
        // setup() drives create, start and resume; passing a Bundle also takes the activity
        // through state restore, as after a recreation.
        return savedState == null ? controller.setup().get() : controller.setup(savedState).get();
    }

    private MainActivity start() {
        return start(true, null);
    }

    private static Location location(String provider, long ageMs) {
        Location location = new Location(provider);
        location.setTime(FIX_TIME);
        // Back-dates the fix on the monotonic clock: with ageMs 200 the fix appears 200 ms old,
        // which the activity uses to work out the satellite time at a later moment.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1000 * 1000);
        // Chosen so the sexagesimal output is exact: 0.75 degrees is 45 minutes, so "10:45:00.0";
        // 0.515625 degrees is 30.9375 minutes, so 30 minutes and 56.25 seconds, shown as
        // "20:30:56.2".
        location.setLatitude(10.75);
        location.setLongitude(20.515625);
        location.setAltitude(123.456);
        location.setAccuracy(3.5f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        location.setExtras(extras);
        return location;
    }

    private Location sendFix(MainActivity activity, long ageMs) {
        Location fix = location(LocationManager.GPS_PROVIDER, ageMs);
        // Goes through the shadow location manager so the fix reaches the listener the activity
        // registered, not a listener the test calls by hand.
        shadowOf(activity.locationManager).simulateLocation(fix);
        idle();
        return fix;
    }

    private static void idle() {
        // Runs every task already posted to the paused main looper without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the refresh thread post and runs what it posted. */
    private static void refresh() throws InterruptedException {
        // The refresh thread runs in real time, so the test must really sleep before its posted
        // updates exist for idle() to run.
        Thread.sleep(50);
        idle();
    }

    private static void advance(long ms) {
        // Moves the looper clock forward, which also moves SystemClock.elapsedRealtime(), so fixes
        // age and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String utc(long time) {
        // Matches the format the activity uses for UTC times, so expected strings can be built
        // from raw milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS dd-MM-yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "UTC " + format.format(time);
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        // Builds a fresh menu each call so checked states reflect what the activity sets when it
        // creates the menu, not a stale item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    private static void seedEvents(String... events) {
        // Writes to the same preferences file and key the activity reads its event list from,
        // before the activity is started.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putStringSet("event_list", new HashSet<>(Arrays.asList(events))).commit();
    }

    private static Set<String> savedEvents(MainActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getStringSet("event_list", null);
    }

    @Test
    public void startsFromLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvano.sattimer");
        // Resolves the class named by the launcher intent and fails if it is not a MainActivity,
        // proving the manifest launches this screen.
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch);
        controllers.add(controller);
        MainActivity activity = controller.setup().get();
        assertEquals("accurate time from satellites", activity.getActionBar().getSubtitle());
        assertFalse(activity.capture.isEnabled());
        assertEquals(View.GONE, activity.countdownTime.getVisibility());
    }

    @Test
    public void locationUpdatesFollowThePermission() {
        MainActivity activity = start(false, null);
        LocationManager locationManager = activity.locationManager;
        // Without the grant the activity must ask for the permission and register no GPS updates
        // until the result arrives.
        assertEquals(35, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        activity.onRequestPermissionsResult(35, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", shadowOf(latestDialog()).getTitle());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is made on the application first because a granted result alone would not let
        // the location manager accept the request.
        activity.onRequestPermissionsResult(35, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // A second activity started with permission shows the request parameters: a 5000 ms
        // interval and no minimum distance.
        LocationRequest request = shadowOf(start().locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(0f, request.getMinUpdateDistanceMeters(), 0f);

        destroyActivities();
        // After destroy, the first activity's GPS request must have been removed.
        assertTrue(shadowOf(activity.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // On SDK level 22 the activity is expected to request updates straight away; the level is
        // set back in finally so later tests do not run with it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(1, shadowOf(start().locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void gpsFixShowsPositionInfoAndTicks() throws Exception {
        MainActivity activity = start();
        sendFix(activity, 200);
        assertEquals("lat  10:45:00.0\nlong 20:30:56.2\nalt  123.46 m", activity.latLonAlt.getText().toString());
        String info = activity.gpsInfo.getText().toString();
        // ϵ is the label for the fix accuracy, 3.5 m here, and #sat comes from the "satellites"
        // extra set in location().
        assertTrue(info, info.startsWith("last sat update " + utc(FIX_TIME) + ", #sat 7\n\u03f5(location)=3.5 m, "));
        assertTrue(info, info.contains("device time ahead of satellite by "));
        assertTrue(activity.capture.isEnabled());
        refresh();
        String shown = activity.correctedTime.getText().toString();
        // The fix was 200 ms old when sent, so the corrected time should still be within the same
        // second as the fix time.
        assertTrue(shown, shown.startsWith("UTC 12:00:00."));
        advance(1000);
        refresh();
        // One second on the looper clock should move the shown satellite time by one second.
        assertTrue(activity.correctedTime.getText().toString().startsWith("UTC 12:00:01."));

        Location south = location(LocationManager.GPS_PROVIDER, 0);
        south.setLatitude(-10.75);
        south.setLongitude(-20.515625);
        // Null extras check that a fix without a satellite count is still handled, while negative
        // coordinates keep their sign in the output.
        south.setExtras(null);
        activity.locationListener.onLocationChanged(south);
        assertEquals("lat  -10:45:00.0\nlong -20:30:56.2\nalt  123.46 m", activity.latLonAlt.getText().toString());
    }

    @Test
    public void restoredFixOfAnotherProviderIsKeptButEnablesNothing() {
        Bundle state = new Bundle();
        // A fix from the network provider, restored through the saved-state Bundle rather than
        // sent by the location manager.
        state.putParcelable("location", location(LocationManager.NETWORK_PROVIDER, 0));
        MainActivity activity = start(true, state);
        assertEquals(LocationManager.NETWORK_PROVIDER, activity.lastLocation.getProvider());
        assertFalse(activity.capture.isEnabled());
        assertEquals("", activity.latLonAlt.getText().toString());
    }

    @Test
    public void captureRecordsFixTimePlusItsAgeAndPosition() {
        MainActivity activity = start();
        // A volume-up release before any fix must not record an event.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue("no capture before a GPS fix", activity.events.isEmpty());

        Location fix = sendFix(activity, 300);
        advance(1500);
        long now = SystemClock.elapsedRealtime();
        activity.capture.performClick();
        // The event time is the fix time plus the fix's age at capture: 300 ms old when sent plus
        // 1500 ms advanced gives 1800 ms past the fix time.
        assertEquals(Arrays.asList(utc(FIX_TIME + now - fix.getElapsedRealtimeNanos() / 1000000) + '\n' + POSITION),
                activity.events);
    }

    @Test
    public void volumeKeysCaptureAndSavedEventsComeBack() {
        MainActivity activity = start();
        sendFix(activity, 0);
        // Returning true means the key press is consumed; the capture itself happens on key up,
        // even with a null event.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        advance(1000);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(2, activity.events.size());
        // The list is saved as a string set, so order is not kept and the comparison is made on
        // sets.
        assertEquals(new HashSet<>(activity.events), savedEvents(activity));
        // Back must finish the activity without adding a capture of its own, so the count stays at
        // two.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, activity.events.size());
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // A new activity must load the same events from preferences.
        assertEquals(new HashSet<>(activity.events), new HashSet<>(start().events));
    }

    @Test
    public void tapSharesTheEvent() {
        seedEvents("12:00:00.000 01-01-2026\nlat 1");
        MainActivity activity = start();
        // A single tap should offer the event's text through a chooser wrapping a plain-text
        // ACTION_SEND.
        activity.listView.performItemClick(null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("12:00:00.000 01-01-2026\nlat 1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressDeletesTheEventOnYesOnly() {
        seedEvents("first", "second");
        MainActivity activity = start();
        // Seeded events come from a set with no fixed order, so the entry at index 1 is read after
        // start instead of assumed.
        String kept = activity.events.get(1);
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        assertEquals("Delete event?", shadowOf(latestDialog()).getMessage());
        // Cancelling must leave the list unchanged; only the positive button deletes.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, activity.events.size());

        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(kept), activity.events);
        // The adapter count checks that the visible list was refreshed, not just the backing list.
        assertEquals(1, activity.listView.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList(kept)), savedEvents(activity));
    }

    @Test
    public void longPressOnClearEmptiesTheList() {
        seedEvents("first", "second");
        MainActivity activity = start();
        // Clearing is bound to a long press on the clear view, behind a confirmation dialog.
        activity.findViewById(R.id.clear_events).performLongClick();
        assertEquals("Clear all events?", shadowOf(latestDialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.events.isEmpty());
        assertTrue(savedEvents(activity).isEmpty());
    }

    @Test
    public void tapOnPositionTogglesGpsInfo() {
        MainActivity activity = start();
        activity.latLonAlt.performClick();
        assertEquals(View.GONE, activity.gpsInfo.getVisibility());
        activity.latLonAlt.performClick();
        assertEquals(View.VISIBLE, activity.gpsInfo.getVisibility());
    }

    @Test
    public void helpOccultationAndAboutShowTheirText() {
        MainActivity activity = start();
        int[][] items = {{R.id.menu_help, R.string.help_string}, {R.id.menu_occultation, R.string.occultation_string},
                {R.id.menu_about, R.string.about_string}};
        for (int[] item : items) {
            shadowOf(activity).clickMenuItem(item[0]);
            TextView text = (TextView) shadowOf(latestDialog()).getView();
            // The dialog text is compared after the same HTML conversion, so markup in the string
            // resource does not cause a mismatch.
            assertEquals(Html.fromHtml(activity.getString(item[1])).toString(), text.getText().toString());
        }
    }

    @Test
    public void nightThemeIsStoredAndSwitchesBack() {
        MainActivity activity = start();
        // Switching theme recreates the activity, so after idling the controller holds a new
        // instance with the stored night theme.
        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_change_theme));
        idle();
        MainActivity night = controller.get();
        assertNotSame(activity, night);
        assertEquals(R.style.NightTheme, night.getThemeResId());
        MenuItem item = menuItem(night, R.id.menu_change_theme);
        assertTrue(item.isChecked());

        night.onOptionsItemSelected(item);
        idle();
        // Selecting the checked item again returns to the day theme.
        assertEquals(R.style.AppTheme, controller.get().getThemeResId());
    }

    @Test
    public void utcItemSwitchesDisplayAndCaptures() throws Exception {
        MainActivity activity = start();
        sendFix(activity, 0);
        MenuItem item = menuItem(activity, R.id.menu_change_timezone);
        // UTC display is checked by default; unchecking it saves use_utc as false.
        assertTrue(item.isChecked());
        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        assertFalse(menuItem(activity, R.id.menu_change_timezone).isChecked());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("use_utc", true));
        refresh();
        // Local time is shown without the UTC prefix and with two fractional digits, while
        // captures keep three.
        assertTrue(activity.correctedTime.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d"));
        activity.capture.performClick();
        assertTrue(activity.events.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d\\d-\\d\\d-\\d{4}\n" + POSITION));
    }

    @Test
    public void countdownSpeaksAndEndsAndRejectsInvalidTimes() throws Exception {
        // The language is made available before start so the speech engine can be set up when the
        // test fires its init callback.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        MainActivity activity = start();
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // An empty hour and hour 24 both have to be rejected with a toast, leaving no countdown
        // running.
        for (String hour : new String[]{"", "24"}) {
            shadowOf(activity).clickMenuItem(R.id.menu_countdown);
            ((EditText) latestDialog().findViewById(R.id.hour)).setText(hour);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Invalid Time", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.countdownTime.getVisibility());
        }

        Calendar target = Calendar.getInstance();
        // The target is eight seconds ahead in local time, long enough for the display to pass
        // five seconds left.
        target.add(Calendar.SECOND, 8);
        shadowOf(activity).clickMenuItem(R.id.menu_countdown);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.hour)).setText(String.valueOf(target.get(Calendar.HOUR_OF_DAY)));
        ((EditText) dialog.findViewById(R.id.minute)).setText(String.valueOf(target.get(Calendar.MINUTE)));
        ((EditText) dialog.findViewById(R.id.second)).setText(String.valueOf(target.get(Calendar.SECOND)));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.countdownTime.getVisibility());

        Set<String> shown = new HashSet<>();
        // Polls in real time for at most 100 rounds of 100 ms, stopping once the countdown view
        // hides itself at the end.
        for (int i = 0; i < 100 && activity.countdownTime.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
            shown.add(activity.countdownTime.getText().toString());
        }
        // The set of texts seen must include the five-second mark, and speech must have announced
        // it too.
        assertTrue(shown.toString(), shown.contains(" Time Left 00:05"));
        assertTrue(shadowOf(activity.textToSpeech).getSpokenTextList().contains("5 seconds remaining"));
        assertEquals(View.GONE, activity.countdownTime.getVisibility());
    }

    @Test
    public void lastFixSurvivesRecreation() {
        MainActivity activity = start();
        sendFix(activity, 0);
        controller.recreate();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        // The last fix comes back from saved state, so the position text matches and capture still
        // records it.
        assertEquals(activity.latLonAlt.getText().toString(), recreated.latLonAlt.getText().toString());
        recreated.capture.performClick();
        assertTrue(recreated.events.get(0).endsWith(POSITION));
    }

    @Test
    public void refreshThreadEndsWithTheActivity() throws Exception {
        MainActivity activity = start();
        controller.pause().stop().destroy();
        // The join is bounded to two seconds so a thread that never ends fails the test instead of
        // hanging it.
        activity.refreshThread.join(2000);
        assertFalse(activity.refreshThread.isAlive());
    }
}
