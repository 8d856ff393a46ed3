package dk.galratec.emergencycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part in the tests: battery level and the screens that the app starts. */
final class Host {

	static void battery(int level) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent started) throws ClassNotFoundException {
		Class<T> screen = (Class<T>) Class.forName(started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Opens App with the number already registered: the call screen. */
	static App callScreen(String phonenumber) {
		RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, 0).edit()
				.putBoolean(App.SHARED_PREF_KEY_FIRSTRUN, false)
				.putString(App.SHARED_PREF_KEY_PHONENUMBER, phonenumber).commit();
		return Robolectric.buildActivity(App.class).setup().get();
	}
}
