/*
 * Drives first-time activation through Robolectric. Each test starts from Host.freshPhone,
 * launches App and opens the activity App started for a result, so `activation` is the screen in
 * front. Tests type a number and click activate through the `activate` helper. They then check
 * three things: what lands in the SharedPreferences named App.PREFS_NAME, which ViewFlipper page
 * shows, and what result goes back to App. Call permission is either granted beforehand or
 * answered later through onRequestPermissionsResult.
 */
package dk.galratec.emergencycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {
	private App app;
	private Intent activateIntent;
	private ActivateActivity activation;
	private SharedPreferences prefs;

	@Before
	public void firstStart() throws Exception {
		Host.freshPhone();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
		// Location is granted before App opens, so App's own location request does not come before
		// the call-permission request the tests read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app = Robolectric.buildActivity(App.class).setup().get();
		// On first run App starts activation for a result; the intent is kept so results can later
		// be handed back to App with receiveResult.
		activateIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		activation = Host.open(activateIntent);
	}

	/**
	 * Reuses the one `activation` instance, so repeated calls overwrite the field and click again
	 * on the same screen.
	 */
	private void activate(String phonenumber) {
		((EditText) activation.findViewById(R.id.editText_0_phonenumber)).setText(phonenumber);
		activation.findViewById(R.id.button_0_activate).performClick();
	}

	@Test
	public void validNumberIsSavedAfterCallPermissionAndCloseShowsCallScreen() {
		activate("+4588998899");
		// With call permission not yet granted, the click asks for it; the first-run flag still
		// reads true, since nothing is committed before the grant.
		PermissionsRequest asked = shadowOf(activation).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
		assertTrue(prefs.getBoolean(App.SHARED_PREF_KEY_FIRSTRUN, true));

		// Granted in the shadow as well as reported through the callback, so any permission check
		// the activity makes afterwards also passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		activation.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("+4588998899", prefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, null));
		assertFalse(prefs.getBoolean(App.SHARED_PREF_KEY_FIRSTRUN, true));
		// Page 1 of the flipper follows a successful activation; page 0 is the entry page (see the
		// refused-number test).
		assertEquals(1, ((ViewFlipper) activation.findViewById(R.id.viewFlipperContent)).getDisplayedChild());

		activation.findViewById(R.id.button_1_close).performClick();
		assertTrue(activation.isFinishing());
		// Robolectric does not deliver the result by itself, so the finished activity's code and
		// intent are passed to App by hand.
		shadowOf(app).receiveResult(activateIntent, shadowOf(activation).getResultCode(), shadowOf(activation).getResultIntent());
		assertNotNull(app.findViewById(R.id.button_call));
	}

	@Test
	public void wrongNumberShowsDialogAndSavesNothing() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		activate("1234");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Fejl i telefonnummer", shadowOf(dialog).getTitle().toString());
		assertNull(prefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, null));
		assertEquals(0, ((ViewFlipper) activation.findViewById(R.id.viewFlipperContent)).getDisplayedChild());
	}

	@Test
	public void acceptsEightOrTwelveDigitsOrElevenCharactersWithPlus() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		String[] accepted = {"88998899", "004588998899", "+4588998899"};
		// Refused cases: 7 and 9 digits, a plus with 9 or 11 digits, a trailing plus, a letter,
		// and a second plus.
		String[] refused = {"8899889", "889988990", "+458899889", "+45889988990", "4588998899+", "8899889a", "+45+8899889"};
		for (String number : accepted) {
			activate(number);
			assertEquals(number, prefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, null));
		}
		// Cleared because the last accepted number would otherwise still be stored and fail every
		// assertNull below.
		prefs.edit().clear().commit();
		for (String number : refused) {
			activate(number);
			// The number is the failure message, so a wrongly accepted one names itself.
			assertNull(number, prefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, null));
		}
	}

	@Test
	public void backingOutOfFirstActivationClosesApp() {
		// A cancelled result with no data is what backing out of activation delivers to App.
		shadowOf(app).receiveResult(activateIntent, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
	}
}
