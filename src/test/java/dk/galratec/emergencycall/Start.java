package dk.galratec.emergencycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app in its host, Robolectric, as a phone does: the battery at 80 %, the launcher intent
 * from the manifest opens App, and the texts of the screen in front are printed. Each line of standard
 * input is then a step of the user's or the phone's, after which the screen in front is printed again:
 * "type ID TEXT" and "tap ID" on the view with that id, "gps LAT LON ACCURACY" a GPS fix, "hangup" the
 * call ends. The phone grants the permissions that the app asks for, opens the screens that it starts and
 * places its call (NEW_OUTGOING_CALL, then off hook). Not part of the test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Application phone = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Set<PermissionsRequest> answered = new HashSet<PermissionsRequest>();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host.freshPhone();
		open(phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName()));
		serve();
		BufferedReader steps = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !screens.isEmpty() && (line = steps.readLine()) != null; ) {
			String[] step = line.trim().split("\\s+");
			System.out.println("> " + line);
			if (step[0].equals("gps")) {
				Host.gps(Double.parseDouble(step[1]), Double.parseDouble(step[2]), Float.parseFloat(step[3]));
			} else if (step[0].equals("hangup")) {
				Host.callState(TelephonyManager.CALL_STATE_IDLE);
			} else {
				View view = screens.peek().get().findViewById(phone.getResources().getIdentifier(step[1], "id", phone.getPackageName()));
				if (view == null) {
					System.out.println("(no view " + step[step.length > 1 ? 1 : 0] + " on this screen)");
				} else if (step[0].equals("type")) {
					((TextView) view).setText(step[2]);
				} else {
					view.performClick();
				}
			}
			serve();
		}
	}

	private void open(Intent started) throws ClassNotFoundException {
		if (!screens.isEmpty()) {
			screens.peek().pause();
		}
		screens.push(Host.screen(started));
	}

	/** The phone's turn, until nothing more happens; then the screen in front is printed. */
	private void serve() throws Exception {
		for (boolean busy = true; busy; ) {
			busy = false;
			for (ActivityController<? extends Activity> screen : screens) {
				PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
				if (asked != null && answered.add(asked)) {
					System.out.println("(permission granted: " + Arrays.toString(asked.requestedPermissions) + ")");
					shadowOf(phone).grantPermissions(asked.requestedPermissions);
					int[] granted = new int[asked.requestedPermissions.length];
					Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
					screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
					busy = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.CALL_DELAY));
			Intent started = Host.nextStarted();
			if (started != null) {
				busy = true;
				if (Intent.ACTION_CALL.equals(started.getAction())) {
					System.out.println("(calling " + started.getData().getSchemeSpecificPart() + ")");
					Host.placeCall(started.getData().getSchemeSpecificPart());
				} else if (Intent.ACTION_VIEW.equals(started.getAction())) {
					System.out.println("(browser opens " + started.getDataString() + ")");
				} else if (started.getComponent() != null && phone.getPackageName().equals(started.getComponent().getPackageName())) {
					open(started);
				}
			}
			while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
				ActivityController<? extends Activity> closed = screens.pop().pause().stop().destroy();
				busy = true;
				if (!screens.isEmpty()) {
					try {
						shadowOf(screens.peek().get()).receiveResult(closed.getIntent(), shadowOf(closed.get()).getResultCode(), shadowOf(closed.get()).getResultIntent());
					} catch (RuntimeException notStartedForResult) {
					}
					screens.peek().resume();
				}
			}
		}
		print();
	}

	private void print() {
		if (screens.isEmpty()) {
			System.out.println("--- closed");
			return;
		}
		System.out.println("--- " + screens.peek().get().getClass().getSimpleName());
		print(screens.peek().get().findViewById(android.R.id.content));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[" + shadowOf(dialog).getTitle() + "]");
			dialog.dismiss();
		}
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
