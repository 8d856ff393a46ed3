/*
 * Displays the details of one call attempt that the launching intent passes in as extras. It
 * inflates the result layout, applies bundled Roboto fonts, then fills the start time, the phone
 * identifier and its header, and the position accuracy from string, char and float extras. A
 * recorded accuracy shows the registered block, while a missing accuracy or a non-empty "error"
 * extra hides that block and shows error text instead. The close button just finishes the
 * activity.
 */
package dk.galratec.emergencycall;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultlog);		
		TextView tv_description = (TextView)findViewById(R.id.textView_result_description);
		TextView tv_calledstarted_header = (TextView)findViewById(R.id.textViewCallStarted_header); 
		TextView tv_calledstarted = (TextView)findViewById(R.id.textViewCallStarted_value);
		TextView tv_accuracy_header = (TextView)findViewById(R.id.textViewAccuracy_header);
		TextView tv_accuracy_header2 = (TextView)findViewById(R.id.textViewAccuracy_header2);
		TextView tv_accuracy = (TextView)findViewById(R.id.textViewAccuracy_value);
		TextView tv_phoneID_header = (TextView)findViewById(R.id.textViewPhone_header);
		TextView tv_phoneID = (TextView)findViewById(R.id.textViewPhone_value);
		TextView tv_error = (TextView)findViewById(R.id.textViewError);
		Button btn_close = (Button)findViewById(R.id.button_info_close);
		LinearLayout ll_registered = (LinearLayout)findViewById(R.id.linearLayout_registered);
		
		Typeface tf_medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		Typeface tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		tv_description.setTypeface(tf_medium);
		tv_calledstarted_header.setTypeface(tf_medium);
		tv_calledstarted.setTypeface(tf_regular);
		tv_accuracy_header.setTypeface(tf_medium);
		tv_accuracy_header2.setTypeface(tf_medium);
		tv_accuracy.setTypeface(tf_regular);
		tv_phoneID_header.setTypeface(tf_medium);
		tv_phoneID.setTypeface(tf_regular);
		tv_error.setTypeface(tf_regular);
		Typeface tf_black = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
		btn_close.setTypeface(tf_black);
		
		
		btn_close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	finish();
            }
		});
		
		// The string extras are read with no null check, so if "callstart", "id" or "error" is
		// absent, equalsIgnoreCase throws and the empty catch stops filling the remaining views,
		// which keep their layout text.
		try {
			if (getIntent().getExtras() != null) {				
				if(getIntent().getStringExtra("callstart").equalsIgnoreCase("")) {
					tv_calledstarted.setText(R.string.NA);
				}
				else {
					tv_calledstarted.setText(getIntent().getStringExtra("callstart"));
				}
				
				// Both branches put a space before the value to separate it from its header; the
				// fallback branch below sets "N/A" without that space.
				if(getIntent().getStringExtra("id").equalsIgnoreCase("")) {
					tv_phoneID.setText(" " + getResources().getString(R.string.NA));
				}
				else {
					tv_phoneID.setText(" " + getIntent().getStringExtra("id"));					
				}
				
				// The default ' ' stands for a missing type. Any char other than 'A', 'S' or 'I'
				// reaches the last branch, which also overwrites the identifier set above with
				// "N/A".
				if(getIntent().getCharExtra("idtype", ' ') == 'A') {
					tv_phoneID_header.setText(R.string.phonenumber);
				}
				else if(getIntent().getCharExtra("idtype", ' ') == 'S') {
					tv_phoneID_header.setText(R.string.simsi);
				}
				else if(getIntent().getCharExtra("idtype", ' ') == 'I') {
					tv_phoneID_header.setText(R.string.emei);
				}
				else {
					tv_phoneID_header.setText(R.string.phonenumber);
					tv_phoneID.setText("N/A");
				}
				
				// -1 means no fix. For example, an extra of 12.5 shows "12.5 meter.", while an
				// absent extra, or one of exactly -1, shows the position error instead.
				if(getIntent().getFloatExtra("acc", -1) != -1) {
					tv_error.setVisibility(View.GONE);
					ll_registered.setVisibility(View.VISIBLE);
					tv_accuracy.setText(getIntent().getFloatExtra("acc", -1) + " meter.");
				}
				else {
					ll_registered.setVisibility(View.GONE);
					
					tv_error.setText(getResources().getString(R.string.error_position));
					tv_error.setVisibility(View.VISIBLE);					
				}
				
				// This runs last, so a non-empty message overrides both accuracy branches and
				// hides the registered block even when an accuracy was supplied.
				String error = getIntent().getStringExtra("error");
				if(!error.equalsIgnoreCase("")) {
					ll_registered.setVisibility(View.GONE);
					tv_error.setVisibility(View.VISIBLE);					
					tv_error.setText(error);
				}
			}
		}
		catch(Exception e) {}
	}
}
