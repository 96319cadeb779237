/*
 * Shows a clock driven by GPS fixes rather than the device clock, and records timestamped events
 * with their position. Each fix goes through setLocation, which stores the fix, its age on arrival
 * and a monotonic arrival mark. The refresh thread and captureEvent both add the monotonic time
 * elapsed since arrival to that base. Captured events live in a list shared with the adapter and
 * are written to preferences as a string set after each change. The countdown dialog starts a
 * CountdownThread that reads countdownToTime, textToSpeech and voiceAvailable from here.
 */
package com.calvano.sattimer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MainActivity extends Activity {

	/**
	 * Keys in this activity's private preferences. The theme and UTC flags are read in onCreate
	 * and written from the options menu, and the event list is written by saveEventList.
	 */
	private static final String IS_NIGHT_THEME = "is_night_theme";
	private static final String USE_UTC = "use_utc";
	private static final String EVENT_LIST = "event_list";

	boolean isNightTheme;
	boolean use_utc;

	/**
	 * The local formats keep the device's default zone, and their utc twins get UTC in onCreate.
	 * SS is the millisecond count padded to at least two digits, so 7 ms prints 07 and 250 ms
	 * prints 250.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS dd-MM-yyyy");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SS");
	SimpleDateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss.SS");
	SimpleDateFormat utcFormat = new SimpleDateFormat("HH:mm:ss.SSS dd-MM-yyyy");

	/**
	 * Prints at most four fraction digits and drops trailing zeros, so an accuracy of 3.5 prints
	 * "3.5".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#.####");
	DecimalFormat decimalTwoFormat = new DecimalFormat("#.##");

	/**
	 * Target of the latest countdown, set by the countdown dialog and polled by CountdownThread.
	 * It is null until the first countdown is started.
	 */
	Calendar countdownToTime;
	/**
	 * Elapsed-realtime mark taken when the last fix was handled. Together with
	 * lastReadingOffsetInMS and lastLocation it is the base that both clock readers extrapolate
	 * from.
	 */
	private long lastSystemTimeInNanos;
	long lastReadingOffsetInMS;

	LocationManager locationManager;
	LocationListener locationListener;
	TextView gpsInfo, latLonAlt, countdownTime;
	/**
	 * A single Calendar that the refresh loop and captureEvent both overwrite on the UI thread
	 * just before formatting it.
	 */
	Calendar currentCorrectedTime;
	TextView correctedTime;
	Button capture;
	ListView listView;

	List<String> events;
	ArrayAdapter<String> eventAdapter;

	/**
	 * Null until the first fix or restore, and the clock view is not updated until then.
	 */
	Location lastLocation;
	TextToSpeech textToSpeech;
	/**
	 * Set to true only when speech initialises and accepts US English.
	 */
	boolean voiceAvailable = false;
	/**
	 * Request code that onRequestPermissionsResult matches to resume location updates.
	 */
	private static final int REQUEST_GPS = 35;
	Thread refreshThread;
	MediaActionSound mediaActionSound = new MediaActionSound();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		isNightTheme = pref.getBoolean(IS_NIGHT_THEME, false);
		use_utc = pref.getBoolean(USE_UTC, true);

		// The theme has to be set before setContentView inflates the views, which is why the
		// preferences are read first.
		if (isNightTheme) {
			setTheme(R.style.NightTheme);
		}
		setContentView(R.layout.activity_main);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		getActionBar().setSubtitle("accurate time from satellites");
		currentCorrectedTime = Calendar.getInstance();

		gpsInfo = findViewById(R.id.gps_info);
		listView = findViewById(R.id.event_list);
		latLonAlt = findViewById(R.id.lat_long_alt);
		capture = findViewById(R.id.capture);
		countdownTime = findViewById(R.id.countdown_time);

		events = new ArrayList<>();

		// load the list of all the events from pref.
		Set<String> eventsSet = pref.getStringSet(EVENT_LIST, null);
		if (eventsSet != null) {
			events.addAll(eventsSet);
		}

		// The adapter wraps events itself, so direct edits to events need notifyDataSetChanged,
		// while eventAdapter.add updates the list and notifies in one step.
		eventAdapter = new ArrayAdapter<>(this, R.layout.event_layout, events);
		listView.setAdapter(eventAdapter);

		findViewById(R.id.clear_events).setOnLongClickListener(v -> {
			clearEvents(v);
			return true;
		});

		// Text to Speech
		textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
			// Initialisation reports back asynchronously. Until it succeeds voiceAvailable stays
			// false, so countdown warnings stay silent.
			if (status == TextToSpeech.SUCCESS) {
				int result = textToSpeech.setLanguage(Locale.US);

				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e("TTS", "The Language is not supported!");
				} else {
					Log.i("TTS", "Language Supported.");
					voiceAvailable = true;
				}
				Log.i("TTS", "Initialization success.");
			} else {
				Toast.makeText(getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
			}
		});

		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, events.get(position));
			startActivity(Intent.createChooser(sendIntent, "Share"));
		});

		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage("Delete event?");
			builder.setPositiveButton(
					"Yes",
					(dialog, which) -> {
						// Removes the entry at the position that was long-pressed when the dialog
						// opened.
						events.remove(position);
						eventAdapter.notifyDataSetChanged();
						saveEventList();
					});

			builder.setNegativeButton(
					"No", (dialog, which) -> {
					});

			builder.create().show();
			return true;
		});

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				setLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		// Register the listener with the Location Manager to receive location
		// updates.

		// Below API 23 the permission is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.d("Location", "Incorrect 'uses-permission', requires '" + Manifest.permission.ACCESS_FINE_LOCATION + "'");
			// When the grant arrives, updates are started in onRequestPermissionsResult instead of
			// here.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
		} else {
			// Asks for at most one update every 5000 ms, and a minimum distance of 0 m keeps fixes
			// coming while the device is still.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 0, locationListener);
		}

		correctedTime = findViewById(R.id.corrected_time);

		// Run a thread to refresh the corrected time display.
		refreshThread = new Thread() {
			@Override
			public void run() {
				try {
					// Posts one refresh about every millisecond so the shown milliseconds keep
					// moving. The interrupt from onDestroy ends the loop, either at this check or
					// through the sleep's exception.
					while (!isInterrupted()) {
						Thread.sleep(1);
						runOnUiThread(() -> {
							if (lastLocation != null) {
								// Corrected time is the fix's satellite time, plus the fix's age
								// when it arrived, plus the monotonic time since it arrived.
								// Changes to the device clock do not affect it. For example, a fix
								// at 12:00:00.000 that was 200 ms old on arrival, read 1500 ms
								// later, shows 12:00:01.700.
								currentCorrectedTime.setTimeInMillis(lastLocation.getTime() + lastReadingOffsetInMS
										+ ((SystemClock.elapsedRealtimeNanos() - lastSystemTimeInNanos) / (1000 * 1000)));
								String str = use_utc ? "UTC " + utcTimeFormat.format(currentCorrectedTime.getTime()) : timeFormat.format(currentCorrectedTime.getTime());
								correctedTime.setText(str);
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		refreshThread.start();
	}

	private void setLocation(Location location) {
		// A restore with no saved fix passes null, and the previous base is then kept.
		if (location == null)
			return;

		// The arrival mark comes from the same clock as the fix's own elapsed stamp, so their
		// difference is the fix's age.
		lastSystemTimeInNanos = SystemClock.elapsedRealtimeNanos();

		// age of the fix in ms on arrival, added to the fix's time by both readers
		lastReadingOffsetInMS = (lastSystemTimeInNanos - location.getElapsedRealtimeNanos()) / (1000 * 1000);

		// Device wall-clock time at arrival, compared with the fix time in the info text.
		final Date currentTime = new Date();
		final Date lastFixTime = new Date(location.getTime());

		// Only GPS fixes enable capture and refresh the info views, but a fix from any provider
		// still becomes the clock base below.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			capture.setEnabled(true);
			String latLonAltText,
					gpsInfoText,
					verticalAccuracy = "";
			latLonAltText = "lat  " + getHMS(location.getLatitude()) + '\n' +
					"long " + getHMS(location.getLongitude()) + '\n' +
					"alt  " + decimalTwoFormat.format(location.getAltitude()) + " m";

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				verticalAccuracy = '\u03f5' + "(alt)=" + location.getVerticalAccuracyMeters() + " m";
			}

			// The difference is device time now minus the raw fix time. For example, a device at
			// 12:00:00.300 with a fix at 12:00:00.100 shows "ahead of satellite by 200 ms". A
			// missing satellites extra prints as null.
			gpsInfoText = "last sat update " +
					(use_utc ? "UTC " + utcFormat.format(lastFixTime) : sdf.format(lastFixTime)) +
					", #sat " + (location.getExtras() != null ? location.getExtras().get("satellites") : null) + '\n' +
					'\u03f5' + "(location)=" + decimalFormat.format(location.getAccuracy()) + " m, " + verticalAccuracy + '\n' +
					"device time " +
					(currentTime.getTime() - lastFixTime.getTime() > 0 ?
							"ahead of satellite by " + (currentTime.getTime() - lastFixTime.getTime()) :
							"behind satellite by " + (-currentTime.getTime() + lastFixTime.getTime()))
					+ " ms";

			gpsInfo.setText(gpsInfoText);
			latLonAlt.setText(latLonAltText);
		}
		lastLocation = location;
	}

	@SuppressLint("DefaultLocale")
	String padToTwoDigits(int time) {
		// Only values below 10 are padded, so 7 gives "07" and 123 stays "123".
		return ((time < 10) ? "0" + time : String.valueOf(time));
	}

	@SuppressLint("DefaultLocale")
	String getHMS(double num) {
		int h, m, s, f;
		// Splits decimal degrees into degrees, minutes, seconds and tenths by truncation. For
		// example, 12.5125 gives "12:30:45.0" and -12.5125 gives "-12:30:45.0".
		String sign = num < 0 ? "-" : "";
		num = Math.abs(num);
		h = (int) num;
		num = num - h;

		m = (int) (num * 60);
		num = (num * 3600) - m * 60;

		s = (int) num;
		num = num - s;

		// Tenths are truncated, so 44.99 seconds prints "44.9" and never rounds up into the next
		// second or minute.
		f = (int) (num * 10);

		return sign + padToTwoDigits(h) + ":" + padToTwoDigits(m) + ":" + padToTwoDigits(s) + '.' + f;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the clock loop and the fix callbacks before the speech and sound resources are
		// released.
		refreshThread.interrupt();
		locationManager.removeUpdates(locationListener);
		mediaActionSound.release();
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		// saving location
		savedInstanceState.putParcelable("location", lastLocation);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		setLocation(savedInstanceState.getParcelable("location"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);

		MenuItem item = menu.findItem(R.id.menu_change_theme);
		if (item != null) {
			// Check marks mirror the flags loaded in onCreate, and the toggle cases below invert
			// them.
			item.setChecked(isNightTheme);
		}

		item = menu.findItem(R.id.menu_change_timezone);
		if (item != null) {
			item.setChecked(use_utc);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		AlertDialog.Builder builder;
		switch (item.getItemId()) {
			case R.id.menu_help:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setIcon(R.mipmap.ic_launcher);
				final SpannableString s =
						new SpannableString(Html.fromHtml(getString(R.string.help_string)));
				Linkify.addLinks(s, Linkify.WEB_URLS);
				final TextView textView = new TextView(MainActivity.this);
				textView.setText(s);
				textView.setPadding(40, 40, 40, 40);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(textView);

				builder.create().show();
				return true;

			case R.id.menu_occultation:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setIcon(R.mipmap.ic_launcher);
				final SpannableString s1 =
						new SpannableString(Html.fromHtml(getString(R.string.occultation_string)));
				Linkify.addLinks(s1, Linkify.WEB_URLS);
				final TextView textView1 = new TextView(MainActivity.this);
				textView1.setText(s1);
				textView1.setPadding(40, 40, 40, 40);
				textView1.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(textView1);
				builder.create().show();
				return true;

			case R.id.menu_change_theme:
				Log.d("log", "changing theme " + item.isChecked());
				// commit writes synchronously, so onCreate sees the new value when recreate
				// rebuilds the activity with the other theme.
				editor.putBoolean(IS_NIGHT_THEME, !item.isChecked());
				editor.commit();
				recreate();
				return true;

			case R.id.menu_change_timezone:
				Log.d("log", "changing timezone to utc " + item.isChecked());
				editor.putBoolean(USE_UTC, !item.isChecked());
				editor.commit();
				// No recreate is needed: the refresh loop and later captures read use_utc
				// directly, while events already captured keep the format they were saved with.
				use_utc = !item.isChecked();
				item.setChecked(use_utc);
				return false;

			case R.id.menu_countdown:
				Log.d("log", "starting countdown ");
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Set Countdown");
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.dialog_countdown, null);
				builder.setView(v)
						// Add action buttons
						.setPositiveButton("Ok", (dialog, id) -> {
							// An unparsable field shows the toast and starts nothing.
							int hour = -1, minute = 0, second = 0;
							try {
								// An empty field also throws NumberFormatException, so all three
								// fields must be filled.
								hour = Integer.parseInt(((EditText) ((AlertDialog) dialog).findViewById(R.id.hour)).getText().toString());
								minute = Integer.parseInt(((EditText) ((AlertDialog) dialog).findViewById(R.id.minute)).getText().toString());
								second = Integer.parseInt(((EditText) ((AlertDialog) dialog).findViewById(R.id.second)).getText().toString());
							} catch (NumberFormatException ne) {
								Toast.makeText(this, "Invalid Time", Toast.LENGTH_LONG).show();
								return;
							}
							if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
								Toast.makeText(this, "Invalid Time", Toast.LENGTH_LONG).show();
								return;
							}

							// The target is today's date on the device clock and default zone, and
							// it keeps the current millisecond because that field is not reset.
							countdownToTime = Calendar.getInstance();
							countdownToTime.set(Calendar.HOUR_OF_DAY, hour);
							countdownToTime.set(Calendar.MINUTE, minute);
							countdownToTime.set(Calendar.SECOND, second);

							// For example, entering 06:00:00 at 22:15 first gives 06:00 today,
							// which has passed, so 24 hours are added to aim at tomorrow morning.
							if (countdownToTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
								countdownToTime.add(Calendar.HOUR, 24);
							}

							countdownTime.setVisibility(View.VISIBLE);
							// Each confirmed dialog starts a new thread, and every running thread
							// reads the same countdownToTime.
							new CountdownThread(this).start();

						})
						.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
				builder.create().show();
				return true;

			case R.id.menu_about:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setIcon(R.mipmap.ic_launcher);
				final SpannableString s2 =
						new SpannableString(Html.fromHtml(getString(R.string.about_string)));
				Linkify.addLinks(s2, Linkify.WEB_URLS);
				final TextView textView2 = new TextView(MainActivity.this);
				textView2.setText(s2);
				textView2.setPadding(40, 40, 40, 40);
				textView2.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setView(textView2);

				builder.create().show();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_GPS: {
				// Only the first result is checked because a single permission was requested.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							5 * 1000, 0, locationListener);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					// Without updates no fix ever arrives, so capture is never enabled by
					// setLocation and the clock view is not updated.
					builder.setMessage("The app requires location permission. Without GPS signal the app will not be able to get accurate timings.").setTitle("Permission Denied");
					builder.create().show();
				}
			}
		}
	}

	// Button to capture event
	public void captureEvent(View v) {
		// setLocation enables the button only when it also stores a GPS fix, and the readings
		// below depend on lastLocation.
		if (!capture.isEnabled())
			return;

		mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(100);
		}

		// The time is recomputed at the moment of the press rather than read from the view, so it
		// does not lag by a refresh.
		currentCorrectedTime.setTimeInMillis(lastLocation.getTime() + lastReadingOffsetInMS
				+ ((SystemClock.elapsedRealtimeNanos() - lastSystemTimeInNanos) / (1000 * 1000)));

		String capturedTime = use_utc ? "UTC " + utcFormat.format(currentCorrectedTime.getTime()) : sdf.format(currentCorrectedTime.getTime());

		// add appends to events and refreshes the list before the set is saved.
		eventAdapter.add(capturedTime + '\n' + "lat " + getHMS(lastLocation.getLatitude()) +
				", long " + getHMS(lastLocation.getLongitude()) +
				", alt " + decimalTwoFormat.format(lastLocation.getAltitude()) + " m");
		saveEventList();
	}

	// Button to clear events
	public void clearEvents(@SuppressWarnings("unused") View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage("Clear all events?");
		builder.setPositiveButton(
				"Yes",
				(dialog, id) -> {
					events.clear();
					eventAdapter.notifyDataSetChanged();
					saveEventList();
				});

		builder.setNegativeButton(
				"No", (dialog, which) -> {
				});

		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming volume key presses stops them from changing the volume. The capture happens on
		// key release. Other keys, such as back, keep their default handling.
		return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Passing null is fine because captureEvent never reads its view argument.
			captureEvent(null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void saveEventList() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Copying into a HashSet merges identical entries and loses order, so a reloaded list may
		// differ in both. apply writes in the background.
		editor.putStringSet(EVENT_LIST, new HashSet<String>(events));
		editor.apply();
	}

	// Button to toggle GPS info view
	public void toggleInfo(@SuppressWarnings("unused") View v) {
		if (gpsInfo.getVisibility() == View.VISIBLE) {
			gpsInfo.setVisibility(View.GONE);
		} else {
			gpsInfo.setVisibility(View.VISIBLE);
		}
	}
}
