/*
 * Checks ResultActivity on its own, built from an intent with the extras the app passes. `show`
 * varies only idtype, accuracy and error, and `text` reads a TextView's contents. Each test checks
 * how those three choose the phone header, the accuracy line, and whether the position block or
 * the error text is shown.
 */
package dk.galratec.emergencycall;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	private ResultActivity show(char idtype, float acc, String error) {
		// Extra types matter here: idtype goes in as a char and acc as a float, and the activity
		// reads them under these keys.
		Intent result = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra("callstart", "Kl. 12:00:00    d. 18. dec. 2026").putExtra("callend", "")
				.putExtra("id", "88998899").putExtra("idtype", idtype)
				.putExtra("lat", 55.5).putExtra("long", 12.5).putExtra("acc", acc).putExtra("error", error);
		return Robolectric.buildActivity(ResultActivity.class, result).setup().get();
	}

	private static String text(ResultActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsCallStartPhoneNumberAndAccuracy() {
		ResultActivity screen = show('A', 12.0f, "");
		assertEquals("Kl. 12:00:00    d. 18. dec. 2026", text(screen, R.id.textViewCallStarted_value));
		assertEquals(screen.getString(R.string.phonenumber), text(screen, R.id.textViewPhone_header));
		assertEquals(" 88998899", text(screen, R.id.textViewPhone_value));
		// Float 12.0 is shown as "12.0" followed by " meter.".
		assertEquals("12.0 meter.", text(screen, R.id.textViewAccuracy_value));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_registered).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.textViewError).getVisibility());
	}

	@Test
	public void headerFollowsIdType() {
		// 'S' and 'I' pick their own headers; any other type, here a space, gets the phone-number
		// header and "N/A" as value.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.simsi), text(show('S', 5f, ""), R.id.textViewPhone_header));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emei), text(show('I', 5f, ""), R.id.textViewPhone_header));
		ResultActivity unknown = show(' ', 5f, "");
		assertEquals(unknown.getString(R.string.phonenumber), text(unknown, R.id.textViewPhone_header));
		assertEquals("N/A", text(unknown, R.id.textViewPhone_value));
	}

	@Test
	public void errorTextStandsInPlaceOfPosition() {
		// A non-empty error hides the position block and shows the error text in its place.
		ResultActivity screen = show('A', 12.0f, "Ingen forbindelse");
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_registered).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewError).getVisibility());
		assertEquals("Ingen forbindelse", text(screen, R.id.textViewError));
	}

	@Test
	public void withoutPositionShowsPositionError() {
		// Accuracy -1 means no position, so the position error is shown even though the error
		// extra is empty.
		ResultActivity screen = show('A', -1f, "");
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_registered).getVisibility());
		assertEquals(screen.getString(R.string.error_position), text(screen, R.id.textViewError));
	}
}
