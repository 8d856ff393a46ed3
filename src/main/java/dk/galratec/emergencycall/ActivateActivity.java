/*
 * Collects the user's phone number, checks it and stores it, either on first launch or when the
 * user edits it. On activate, the input is checked against the accepted formats, and a bad number
 * opens an error dialog. A good number first needs the CALL_PHONE permission on Android 6.0 and
 * later, and is then saved by savePhonenumberAndContinue, either straight away or from
 * onRequestPermissionsResult once the permission is granted. Saving writes the number to the
 * shared preferences that App reads, clears the first-run flag and flips the view to the next
 * page, whose close button returns RESULT_OK.
 */
package dk.galratec.emergencycall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class ActivateActivity extends Activity{
	private Button btn_info;
	private Button btn_activate;
	private Button btn_close;
	private TextView tv_description_0;
	private TextView tv_description_0_phonenumber;
	private TextView tv_description_1;
	private EditText et_phone;
	private Context context;
	private ViewFlipper viewflipper;
	/**
	 * True when the info screen opens this activity to change an existing number, in which case
	 * the field is prefilled from preferences; it stays false when there are no extras or no key.
	 */
	private boolean edit_mode = false;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it
	 * differs from App's codes 100 and 101.
	 */
	public static final int PERMISSIONS_REQUEST_CALLPHONE_ACTIVATE = 102;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = getApplicationContext();
        
        // Reading the extras is wrapped so that any failure leaves edit_mode false, which is the
        // first-run behaviour.
        try{
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		edit_mode = extras.getBoolean(App.ACTIVATE_PHONENUMBER_EDIT_KEY);	
        	}
		}catch (Exception e){}
        
        setContentView(R.layout.main);
        viewflipper = (ViewFlipper)findViewById(R.id.viewFlipperContent);
        
        btn_info = (Button)findViewById(R.id.button_info);
        tv_description_0 = (TextView)findViewById(R.id.textView_0_description);
        tv_description_0_phonenumber = (TextView)findViewById(R.id.textView_0_typephonenumber);
        et_phone = (EditText)findViewById(R.id.editText_0_phonenumber);
        btn_activate = (Button)findViewById(R.id.button_0_activate);
        tv_description_1 = (TextView)findViewById(R.id.textView_1_description);
        btn_close = (Button)findViewById(R.id.button_1_close);
		
     	Typeface tf_black = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
    	Typeface tf_medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
    	Typeface tf_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

    	tv_description_0.setTypeface(tf_medium);
    	tv_description_0_phonenumber.setTypeface(tf_medium);
    	tv_description_1.setTypeface(tf_medium);
        
        et_phone.setTypeface(tf_regular);
        
        btn_activate.setTypeface(tf_black);
        btn_close.setTypeface(tf_black);
        
        // Prefills the stored number; an empty string is shown if none was saved.
        if(edit_mode){
			SharedPreferences myPrefs = context.getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
			et_phone.setText(myPrefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, ""));
        }
        
        btn_info.setTypeface(tf_black);
        btn_info.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent infoIntent = new Intent(context,InfoActivity.class);
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an Activity.
				infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(infoIntent);
				
			}
		});
        
        btn_activate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String phonenumber = et_phone.getText().toString();
				// Accepts 8 or 12 digits, or 11 characters with a leading "+"
				if(phonenumber.matches("\\+?[0-9]+") &&
					(((phonenumber.length() == 8 || phonenumber.length() == 12) && !phonenumber.contains("+"))
							|| (phonenumber.length() == 11 && phonenumber.contains("+")))
						){
						
						// Below Android 6.0 the permission is granted at install time, so the
						// number is saved directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int hasCallPermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
							if(hasCallPermission != PackageManager.PERMISSION_GRANTED){								
								// Saving waits for onRequestPermissionsResult; if the user denies
								// the permission, the number is not saved and the page does not
								// change.
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                        PERMISSIONS_REQUEST_CALLPHONE_ACTIVATE);
							}else{
								savePhonenumberAndContinue();
							}							
						}else{
							savePhonenumberAndContinue();
						}
					
				}else{
					// Builds the error dialog content in code: a padded TextView listing the three
					// accepted formats, placed in a LinearLayout that serves as the dialog view.
					TextView tv = new TextView(context);
		            tv.setText("Benyt venligst \u00e9t af f\u00f8lgende formater:\n 88998899\n 004588998899\n +4588998899");  
		            
		            LinearLayout ll = new LinearLayout(context);
		            
		            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( 
		                LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);

		            llp.setMargins(20,10,10,10);  
		            tv.setLayoutParams(llp);
		            

		            tv.setTextSize(14);
		            ll.addView(tv);   
		             
		            AlertDialog.Builder alertbox = new AlertDialog.Builder(ActivateActivity.this); 

		            alertbox.setTitle("Fejl i telefonnummer");
		            alertbox.setView(ll);
		            // The neutral button only dismisses the dialog, so the user stays on the input
		            // page to correct the number.
		            alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface arg0, int arg1) {
		                      
		                }
		            });
		            alertbox.show();
				}
				
			}
		});
        
        btn_close.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// When App started this activity for a result on first run, RESULT_OK makes it
				// show the call screen; leaving with back instead makes App finish.
				Intent intent = new Intent();                
                setResult(RESULT_OK, intent);
				finish();
				
			}
		});
    }

	
	/**
	 * Stores the number in App.phone_id as well as in preferences, so the call screen uses it
	 * without reading it again. Clearing the first-run flag makes App skip this activity on later
	 * launches, and commit writes synchronously before the page advances.
	 */
	private void savePhonenumberAndContinue() {
		App.phone_id = et_phone.getText().toString();
		
		SharedPreferences settings = getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(App.SHARED_PREF_KEY_PHONENUMBER, App.phone_id);
		editor.putBoolean(App.SHARED_PREF_KEY_FIRSTRUN, false);
		editor.commit();
		
		// Advances the flipper to its next child view.
		viewflipper.showNext();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSIONS_REQUEST_CALLPHONE_ACTIVATE: {
	            // Saving happens only when the result array is non-empty and its first entry is
	            // granted; a cancelled request gives an empty array and nothing happens.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	savePhonenumberAndContinue();
	            }
	        }
	    }
	}
}
