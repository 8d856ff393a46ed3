/*
 * Follows an emergency call after it leaves the app. `call` clicks the call button on a fresh call
 * screen, waits App.CALL_DELAY, then has the phone broadcast NEW_OUTGOING_CALL and go off hook.
 * GPS fixes then go to a Host.Server, and `hangUp` sets the call state idle and opens the
 * ResultActivity the app starts, if any. Tests check which fixes reach the server, what the result
 * screen shows and what call history is saved.
 */
package dk.galratec.emergencycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
	private final Application phone = RuntimeEnvironment.getApplication();
	private Host.Server server;

	@Before
	public void setUp() throws Exception {
		Host.freshPhone();
		shadowOf(phone).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
		server = new Host.Server();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** The user presses the call button; the phone then places a call to the number and takes it off hook. */
	private void call(String number) {
		// The registered number is always 88998899; `number` is only what the phone dials.
		Host.callScreen("88998899").get().findViewById(R.id.button_call).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.CALL_DELAY));
		Host.placeCall(number);
	}

	/** The phone goes idle: the result screen that the app then opens, if any. */
	private ResultActivity hangUp() throws Exception {
		Host.callState(TelephonyManager.CALL_STATE_IDLE);
		Intent started = Host.nextStarted();
		// Returns null when nothing was started or the started intent names no component.
		return started != null && started.getComponent() != null ? (ResultActivity) Host.open(started) : null;
	}

	private static String error(ResultActivity result) {
		return ((TextView) result.findViewById(R.id.textViewError)).getText().toString();
	}

	@Test
	public void reportsEachFixAsAccurateAsTheLastAndShowsResultAfterCall() throws Exception {
		call("112");
		Host.gps(55.1, 12.1, 20f);
		Host.gps(55.2, 12.2, 30f);
		Host.gps(55.3, 12.3, 4.5f);
		// Fixes of 20, 30 and 4.5 m: the 30 m fix is worse than the 20 m one before it, so only
		// two reports arrive, the second carrying the 4.5 m fix with r "5".
		assertEquals(2, server.reports.size());
		assertEquals("55.3", server.reports.get(1).get("y"));
		assertEquals("12.3", server.reports.get(1).get("x"));
		assertEquals("5", server.reports.get(1).get("r"));
		assertEquals(App.session_id, server.reports.get(1).get("g"));

		ResultActivity result = hangUp();
		// The result screen shows accuracy unrounded, unlike the server's r field.
		assertEquals("4.5 meter.", ((TextView) result.findViewById(R.id.textViewAccuracy_value)).getText().toString());
		assertEquals("55.3", App.utilities.loadCallHistory().get("lat"));
		assertEquals("88998899", App.utilities.loadCallHistory().get("phone_id"));
	}

	@Test
	public void callsToOtherNumbersOrNotFromTheAppAreIgnored() throws Exception {
		call("88998899");
		Host.gps(55.1, 12.1, 20f);
		// A call from the button to a number other than 112 gives no result screen.
		assertNull(hangUp());

		// The phone dials 112 on its own, without the call button; this is ignored too.
		Host.placeCall("112");
		Host.gps(55.1, 12.1, 20f);
		assertNull(hangUp());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void lowBatteryStartsNoTrackingAndResultSaysSo() throws Exception {
		// 20 % is under the 25 % level that AppTest finds needed for tracking.
		Host.battery(20);
		call("112");
		Host.gps(55.1, 12.1, 20f);
		assertTrue(server.reports.isEmpty());
		assertEquals(phone.getString(R.string.error_battery_notstarted), error(hangUp()));
	}

	@Test
	public void unreachableServerGivesConnectionError() throws Exception {
		// Closed before the call, so the report cannot be delivered and the result shows the
		// connection error.
		server.close();
		call("112");
		Host.gps(55.1, 12.1, 20f);
		assertEquals(phone.getString(R.string.error_connection), error(hangUp()));
	}
}
