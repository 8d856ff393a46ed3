/*
 * Main call screen and shared state for the emergency call flow. On create, a first-time user is
 * sent to ActivateActivity for a result; otherwise the call layout is shown. The call button
 * obtains CALL_PHONE, marks the call as started by the app, sends any pre-call location fix
 * through Utilities and dials the emergency number after a short delay. While the activity is
 * resumed and the battery is reported OK, GPS updates keep preCall_curr_location current for
 * OutgoingCallReceiver to reuse, and pausing removes them. Static fields hold the constants,
 * preference keys, the shared Utilities instance and the flags that the receiver and the other
 * activities read and write.
 */
package dk.galratec.emergencycall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.UUID;

public class App extends Activity {
	
	/**
	 * Replaced with a new random UUID for each call started from the button.
	 */
	public static String session_id = "";
	public static String phone_id = "";
	/**
	 * Identifier type sent to the server and to the result screen along with the phone number;
	 * only 'A' is assigned here.
	 */
	public static char phone_id_type = 'A';
	/**
	 * Set just before dialing so that OutgoingCallReceiver tracks only calls started here; the
	 * receiver resets it to false on every outgoing call.
	 */
	public static boolean call_from_app = false;
	/**
	 * Latest GPS fix from PreCallLocListener, which OutgoingCallReceiver takes as its starting
	 * location; it stays null until the first fix arrives.
	 */
	public static Location preCall_curr_location;			
	private LocationManager preCallLocManager;
    private LocationListener preCallLocListener;

	TextView tv_description_0;
	TextView tv_description_0_phonenumber;
	TextView tv_description_1;
	TextView tv_description_call;
	EditText et_phone;
	Button btn_info;
	Button btn_activate;
	Button btn_close;
	Button btn_call;
	ViewFlipper viewflipper; 
	
	public static final int ACTIVATEACTIVITY_REQUESTCODE = 111;
	public static final String PREFS_NAME = "112app";
	public static final int PERMISSIONS_REQUEST_CALLPHONE = 101;
	public static final int PERMISSIONS_REQUEST_ACCESSFINELOCATION_STARTPRECALL = 100;
	/**
	 * Once the location permission is denied it is not requested again while the process lives,
	 * because initPrecallLocationService checks this flag first.
	 */
	public static boolean locationPermissionRejected = false;
	public static final String SHARED_PREF_KEY_FIRSTRUN = "firstrun";
	public static final String SHARED_PREF_KEY_PHONENUMBER = "phonenumber";
	public static final String SHARED_PREF_KEY_CALLHISTORY = "call_history";
	public static final String EMERGENCY_NUMBER = "112";
	/**
	 * Pre-call GPS updates ask for a fix every 500 ms with no minimum distance (0), while in-call
	 * updates use 5000 ms.
	 */
	public static final int LOCUPDATE_PRECALL_INTERVAL = 500;
	public static final int LOCUPDATE_POSCHANGE = 0;
	public static final int LOCUPDATE_INTERVAL = 5000;
	/**
	 * Milliseconds between sending the pre-call data and starting the call intent.
	 */
	public static final int CALL_DELAY = 500;
	public static final int BATTERY_MIN_LVL = 25;
	
	/**
	 * The emergency_url system property overrides this value; otherwise the built-in default is
	 * used.
	 */
	public static final String EMERGENCY_URL = System.getProperty("emergency_url", "http://203.0.113.10/App112WS");
	
	public static final String ACTIVATE_PHONENUMBER_EDIT_KEY = "edit";
	public static final String LOG_TAG = "112app";
	public static final boolean DEBUG_ENABLED = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before any other component uses App.utilities, because InfoActivity and
        // OutgoingCallReceiver read this static field.
        utilities = new Utilities(getApplicationContext());
        
        
        // The first-run flag defaults to true when it has never been written, so a fresh install
        // always goes through activation.
        if(isFirstRun()){
        	Intent activateIntent = new Intent(this,ActivateActivity.class);
        	activateIntent.putExtra(App.ACTIVATE_PHONENUMBER_EDIT_KEY, false);
        	startActivityForResult(activateIntent,ACTIVATEACTIVITY_REQUESTCODE);
		}else{		
 
			setupCallLayoutAndListeners();
		}

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the first-run activation result is handled: RESULT_OK from its close button shows
		// the call screen, and any other result, such as back, closes the app.
		if (requestCode == ACTIVATEACTIVITY_REQUESTCODE) {
		     if (resultCode == RESULT_OK) {
		    	setupCallLayoutAndListeners();
		     }
		     else{
		    	 finish();
		     }
		}		
	}
    
    private boolean isFirstRun(){
    	
		SharedPreferences myPrefs = getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
		return myPrefs.getBoolean(App.SHARED_PREF_KEY_FIRSTRUN, true);
    }
    
    private String generateSessionID(){
    	return UUID.randomUUID().toString();
    }
	
    /**
     * The saved number is loaded into phone_id here, so phone_id is empty if activation never
     * stored one.
     */
    private void setupCallLayoutAndListeners(){
		setContentView(R.layout.call);
        SharedPreferences myPrefs = getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
        phone_id = myPrefs.getString(App.SHARED_PREF_KEY_PHONENUMBER, "");
        

        btn_call = (Button)findViewById(R.id.button_call);
        
        btn_call.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				
				// Uses the same permission pattern as activation: below Android 6.0 the call
				// starts directly; otherwise it starts now or after onRequestPermissionsResult
				// grants request 101.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasCallPermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
					if(hasCallPermission != PackageManager.PERMISSION_GRANTED){
						
						requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                PERMISSIONS_REQUEST_CALLPHONE);
					}else{
						startPhoneCall();
					}
				}else{
					startPhoneCall();
				}
			}
		});
        
        tv_description_call = (TextView)findViewById(R.id.textView_call_description);
                
		Typeface tf_black = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
		Typeface tf_medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		
		tv_description_call.setTypeface(tf_medium);
		btn_call.setTypeface(tf_black);
        
		btn_info = (Button)findViewById(R.id.button_info);
        
        btn_info.setTypeface(tf_black);
        btn_info.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent infoIntent = new Intent(getApplicationContext(),InfoActivity.class);
				infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	getApplicationContext().startActivity(infoIntent);
				
			}
		});
    }
    
    
    private void startPhoneCall(){
    	try {
	    	App.call_from_app = true;
	    	session_id = generateSessionID();
	    	
	    	// Pre-call data is sent only when a number is stored and a fix already exists;
	    	// exceptions are ignored so the call still goes ahead.
	    	if(!phone_id.equalsIgnoreCase("") && preCall_curr_location != null){
	    		utilities.sendDataToServer(phone_id, phone_id_type, preCall_curr_location);
	    	}	    	
    	} catch (Exception e) { }
    	
    	try {

    		// The handler is created on the UI thread that handles the click, and the call intent
    		// runs CALL_DELAY (500 ms) after the flag and session id are set.
    		Handler handler = new Handler(); 
    	    handler.postDelayed(new Runnable() { 
    	         public void run() { 
    	        	 try{
    	        		 // ACTION_CALL dials without asking the user to confirm, which is why
    	        		 // CALL_PHONE is required.
    	        		 Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + App.EMERGENCY_NUMBER));
    	    	    	 startActivity(callIntent);
    	    	     } catch (Exception e) { }
    	         } 
    	    }, CALL_DELAY);   
    	    
		} catch (Exception e) { }
    }
   
    
    @SuppressLint("NewApi")
	private void initPrecallLocationService(){
    	
    	// Below Android 6.0 the location permission is granted at install time, so updates start
    	// without asking.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!App.locationPermissionRejected){
				int hasAccessFineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				if(hasAccessFineLocationPermission != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESSFINELOCATION_STARTPRECALL);
				}else{
					startPrecallLocationService();
				}
			}
    	}else{
    		startPrecallLocationService();
    	}
    	
    }
    
    private void startPrecallLocationService() {
		try{
            preCallLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            preCallLocListener = new PreCallLocListener();
	        // Only the GPS provider is used, and exceptions from setting up updates are ignored.
	        preCallLocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, LOCUPDATE_PRECALL_INTERVAL, LOCUPDATE_POSCHANGE, preCallLocListener);
        }catch(Exception e){}
	}
    
    /**
     * Stores each GPS fix for the upcoming call and stops further updates once Utilities reports
     * that the battery is not OK, a check made on every fix and every status change.
     */
    public class PreCallLocListener implements LocationListener {
        
        public void onLocationChanged(Location loc) {
        	App.preCall_curr_location = loc;
        	if(!utilities.batteryLevelIsOK()){
        		stopPrecallLocationService();
        	}
        }            
        public void onProviderDisabled(String provider) { }            
        public void onProviderEnabled(String provider) { }            
        public void onStatusChanged(String provider, int status, Bundle extras) { 
        	if(!utilities.batteryLevelIsOK()){
        		stopPrecallLocationService();
        	}
        }
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSIONS_REQUEST_ACCESSFINELOCATION_STARTPRECALL: {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {	                
	            	startPrecallLocationService();
	            }else{
	            	// Remembered so that onResume does not ask again.
	            	App.locationPermissionRejected = true;
	            }
	            break;
	        }
	        case PERMISSIONS_REQUEST_CALLPHONE: {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {	                
	            	// Once CALL_PHONE is granted, the call starts without another press of the
	            	// button.
	            	startPhoneCall();
	            }
	            break;
	        }
	    }
	}	
    
    private void stopPrecallLocationService(){
    	try{

		   	// Setting the listener to null lets onResume start updates again; if the manager was
		   	// never set, nothing happens.
		   	if (preCallLocManager != null && preCallLocListener != null) {
		   		preCallLocManager.removeUpdates(preCallLocListener);
		   		preCallLocListener = null;		   		
		   	}
	    }catch (Exception e){}
    }
    

	@Override
	protected void onResume() {
		// Updates start only when the battery is OK and none are running, so repeated resumes
		// never register a second listener.
		if(utilities.batteryLevelIsOK() && preCallLocListener == null){
			initPrecallLocationService();
		}	
		
		super.onResume();
	}


	@Override
	protected void onPause() {
		// Stops GPS whenever this screen is left, including when the call intent brings the dialer
		// to the front.
		stopPrecallLocationService();
		super.onPause();
	}
	
	/**
	 * Shared across components; it is null until onCreate runs, so other classes depend on App
	 * having been created first in this process.
	 */
	public static Utilities utilities;
	  
}
