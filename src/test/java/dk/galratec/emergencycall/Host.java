package dk.galratec.emergencycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's part in the tests: battery level, the screens that the app starts, and an emergency server of their own. */
final class Host {

	/** A fresh phone for each test: the app's statics as on a new start, requests sent in turn, the battery at 80 %. */
	static void freshPhone() {
		App.session_id = "";
		App.phone_id = "";
		App.call_from_app = false;
		App.preCall_curr_location = null;
		App.locationPermissionRejected = false;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		battery(80);
	}

	static void battery(int level) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ActivityController<? extends Activity> screen(Intent started) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent started) throws ClassNotFoundException {
		return (T) screen(started).get();
	}

	static void callState(int state) {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	/** The phone places a call to the number (NEW_OUTGOING_CALL) and takes it off hook. */
	static void placeCall(String number) {
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
		shadowOf(Looper.getMainLooper()).idle();
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
	}

	/** A GPS fix, handed to the app's listeners once the longest interval that they ask for has passed. */
	static void gps(double latitude, double longitude, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.LOCUPDATE_INTERVAL));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens App with the number already registered: the call screen. */
	static ActivityController<App> callScreen(String phonenumber) {
		RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(App.SHARED_PREF_KEY_FIRSTRUN, false)
				.putString(App.SHARED_PREF_KEY_PHONENUMBER, phonenumber).commit();
		return Robolectric.buildActivity(App.class).setup();
	}

	/** Listens at App.EMERGENCY_URL and keeps each report, its chunk decoded with the app's key, with h and m beside it. */
	static final class Server implements AutoCloseable {
		final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
		private final HttpServer http;

		@SuppressWarnings("unchecked")
		Server() throws IOException {
			URI url = URI.create(App.EMERGENCY_URL);
			http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
			http.createContext(url.getPath(), exchange -> {
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] field = pair.split("=", 2);
					query.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
				}
				Map<String, String> report = new Gson().fromJson(App.utilities.encrypt(query.get("c"), App.utilities.key), Map.class);
				report.put("h", query.get("h"));
				report.put("m", query.get("m"));
				reports.add(report);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			http.start();
		}

		@Override
		public void close() {
			http.stop(0);
		}
	}
}
