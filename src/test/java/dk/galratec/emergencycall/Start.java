package dk.galratec.emergencycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a phone does: the battery at 80 %, the launcher intent
 * from the manifest opens App, the screen that the app brings to the front is opened, and its texts
 * are printed. Not part of the test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Application phone = RuntimeEnvironment.getApplication();
	private Activity screen;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		Intent started = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		do {
			if (started.getComponent() != null && phone.getPackageName().equals(started.getComponent().getPackageName())) {
				screen = Host.open(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while ((started = shadowOf(phone).getNextStartedActivity()) != null);
		print(screen.findViewById(android.R.id.content));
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
