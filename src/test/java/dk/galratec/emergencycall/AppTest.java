/*
 * Exercises App's call screen. Each test resets App's statics with Host.freshPhone and opens App
 * with a number already registered through Host.callScreen. Reports are caught by a Host.Server
 * listening at App.EMERGENCY_URL, which keeps them decoded. Permissions are either granted in the
 * shadow application before the screen opens or answered later through onRequestPermissionsResult.
 * GPS fixes and battery levels come from Host helpers, and ShadowLocationManager shows which
 * location listeners are registered.
 */
package dk.galratec.emergencycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application phone = RuntimeEnvironment.getApplication();
	private ShadowLocationManager gps;
	private Host.Server server;

	@Before
	public void setUp() throws Exception {
		Host.freshPhone();
		gps = shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE));
		server = new Host.Server();
	}

	@After
	public void tearDown() {
		// Each Server binds the same host and port, so it must stop here for the next test's
		// Server to start.
		server.close();
	}

	/** The call to 112 that the app has asked the dialer for, if any. */
	private Intent dialed() {
		// Advances the main looper by App.CALL_DELAY first, so a dial posted with up to that delay
		// has run before the queue is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.CALL_DELAY));
		// Drains started intents and skips any that are not ACTION_CALL; returns null once the
		// queue is empty.
		for (Intent started; (started = Host.nextStarted()) != null; ) {
			if (Intent.ACTION_CALL.equals(started.getAction())) {
				return started;
			}
		}
		return null;
	}

	@Test
	public void callSendsPreCallFixUnderNewSessionThenDials112() {
		shadowOf(phone).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
		App app = Host.callScreen("88998899").get();
		// The fix arrives before the click, so the pre-call report can carry it.
		Host.gps(55.676098, 12.568337, 9.2f);
		app.findViewById(R.id.button_call).performClick();

		// Exactly one report, sent on the click itself; freshPhone runs AsyncTasks inline, so it
		// has arrived by now.
		assertEquals(1, server.reports.size());
		Map<String, String> report = server.reports.get(0);
		assertFalse(App.session_id.isEmpty());
		// h is the query parameter and g comes from inside the decoded chunk; both must carry the
		// same session id.
		assertEquals(App.session_id, report.get("h"));
		assertEquals(App.session_id, report.get("g"));
		assertEquals("a", report.get("m"));
		assertEquals("55.676098", report.get("y"));
		assertEquals("12.568337", report.get("x"));
		// Accuracy 9.2 is expected as "10", so field r carries it rounded up to a whole metre.
		assertEquals("10", report.get("r"));
		assertEquals("88998899", report.get("s"));
		assertEquals("A", report.get("f"));
		assertTrue(report.get("o").startsWith("Android "));
		assertEquals("tel:112", dialed().getDataString());
	}

	@Test
	public void callAsksForCallPermissionAndDialsOnlyOnceGranted() {
		App app = Host.callScreen("88998899").get();
		app.findViewById(R.id.button_call).performClick();
		PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
		// Before the grant no ACTION_CALL has been started, even after waiting the call delay.
		assertNull(dialed());

		app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("tel:112", dialed().getDataString());
	}

	@Test
	public void followsGpsWhileResumedAndStopsOnPause() {
		shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<App> app = Host.callScreen("88998899");
		Host.gps(55.1, 12.1, 30f);
		Host.gps(55.2, 12.2, 40f);
		// Of two fixes, the later one is kept in App.preCall_curr_location.
		assertEquals(55.2, App.preCall_curr_location.getLatitude(), 0);

		app.pause();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void batteryUnder25PercentStartsNoTrackingAndStopsIt() {
		shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// At 24 % App registers no location listener when it opens.
		Host.battery(24);
		ActivityController<App> app = Host.callScreen("88998899");
		assertTrue(gps.getLocationUpdateListeners().isEmpty());

		Host.battery(25);
		// Pause and resume make App read the battery again; at 25 % one listener is registered, so
		// 25 is the lowest level that tracks.
		app.pause().resume();
		assertEquals(1, gps.getLocationUpdateListeners().size());
		Host.battery(24);
		Host.gps(55.1, 12.1, 30f);
		// The drop to 24 % takes effect when the next fix arrives, and the listener is removed.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void refusedLocationPermissionIsNotAskedAgain() {
		ActivityController<App> app = Host.callScreen("88998899");
		PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

		app.pause().resume();
		// assertSame shows that no new request was made on resume after the denial.
		assertSame(asked, shadowOf(app.get()).getLastRequestedPermission());
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}
}
