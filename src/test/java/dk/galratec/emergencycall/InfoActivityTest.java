/*
 * Checks the info screen reached from App's call screen. Setup registers a number with
 * Host.callScreen, clicks the info button and opens the started intent. Each test clicks one
 * control and follows Host.nextStarted, opening the intent with Host.open when it names one of the
 * app's activities.
 */
package dk.galratec.emergencycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private InfoActivity info;

	@Before
	public void openInfoFromCallScreen() throws Exception {
		Host.freshPhone();
		App app = Host.callScreen("88998899").get();
		app.findViewById(R.id.button_info).performClick();
		info = Host.open(Host.nextStarted());
	}

	@Test
	public void linksOpenWebPagesAndCloseFinishes() {
		info.findViewById(R.id.textView_info_112_app_header).performClick();
		Intent page = Host.nextStarted();
		// The header link hands its page to an external viewer rather than opening an app screen.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.emergency-app.example", page.getDataString());
		info.findViewById(R.id.textView_info_privacy).performClick();
		assertEquals("http://www.emergency-app.example/privatlivspolitik/", Host.nextStarted().getDataString());
		info.findViewById(R.id.button_info_close).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void latestCallInfoShowsSavedCallHistory() throws Exception {
		// Keys as saveCallHistory stores them; ResultActivity reads these back when opened from
		// the latest-call button.
		HashMap<String, String> history = new HashMap<String, String>();
		history.put("phone_id", "88998899");
		history.put("phone_id_type", "A");
		history.put("callstart", "Kl. 12:00:00    d. 18. dec. 2026");
		history.put("callend", "Kl. 12:05:00    d. 18. dec. 2026");
		history.put("lat", "55.5");
		history.put("lon", "12.5");
		history.put("acc", "7.0");
		history.put("error", "");
		App.utilities.saveCallHistory(history);

		info.findViewById(R.id.button_info_latestcallinfo).performClick();
		ResultActivity result = Host.open(Host.nextStarted());
		assertEquals("Kl. 12:00:00    d. 18. dec. 2026", ((TextView) result.findViewById(R.id.textViewCallStarted_value)).getText().toString());
		// The phone value is shown with a leading space, and the accuracy "7.0" is followed by "
		// meter.".
		assertEquals(" 88998899", ((TextView) result.findViewById(R.id.textViewPhone_value)).getText().toString());
		assertEquals("7.0 meter.", ((TextView) result.findViewById(R.id.textViewAccuracy_value)).getText().toString());
	}

	@Test
	public void changePhoneNumberOpensActivationWithSavedNumber() throws Exception {
		info.findViewById(R.id.button_info_editphonenumber).performClick();
		ActivateActivity activation = Host.open(Host.nextStarted());
		// The activation field is prefilled with the number that callScreen registered.
		assertEquals("88998899", ((EditText) activation.findViewById(R.id.editText_0_phonenumber)).getText().toString());
	}
}
