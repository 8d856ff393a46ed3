/*
 * Tracks an emergency call that App itself started. On each outgoing call broadcast it records the
 * start time. When the dialed number is the emergency number and App flagged the call, it starts
 * GPS updates if the battery is OK and listens for call-state changes on the same receiver
 * instance. While the call is off-hook, each fix at least as accurate as the last is sent to the
 * server. When the phone goes from off-hook to idle, onCallEnd stops both listeners, saves the
 * call history and opens ResultActivity with the times, location, id and any error.
 */
package dk.galratec.emergencycall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class OutgoingCallReceiver extends BroadcastReceiver{

	BroadcastReceiver batteryLevelReceiver;
	private Context context;
	/**
	 * Best fix so far; it is seeded from App's pre-call location so a result exists even if no fix
	 * arrives during the call.
	 */
	private Location curr_location = null;
	private String call_start = "";
	private String call_end = "";		
	private LocationManager locManager;
    private LocationListener locListener;
	/**
	 * Previous call state, used to detect the off-hook to idle transition that ends the call.
	 */
	private int prevPhoneState = TelephonyManager.CALL_STATE_IDLE;
	CallStateListener cslistener;
	TelephonyManager tManager; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Date now = new Date();
		// Uses the device's default locale formats for time and date, and this string is shown as
		// the call start.
		call_start = "Kl. " + DateFormat.getTimeInstance().format(now) + "    d. " + DateFormat.getDateInstance().format(now);
		this.context = context;
	    
		
		if(App.preCall_curr_location != null){
			this.curr_location = App.preCall_curr_location;
		}
		
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // Both conditions are needed, so a call to 112 dialed from elsewhere has call_from_app
        // false and is ignored; the flag is cleared in both branches so that it covers exactly one
        // call.
        if (number.equalsIgnoreCase(App.EMERGENCY_NUMBER) && App.call_from_app) {        	
        	App.call_from_app = false;
       	
        	
        	// With low battery no GPS updates start, but the end of the call is still handled, so
        	// a result screen with the battery error appears.
        	if(App.utilities.batteryLevelIsOK()){
        		startLocationService();
        		listenForCallEnd();
        	}else{
        		App.utilities.error_msg = context.getResources().getString(R.string.error_battery_notstarted);
        		listenForCallEnd();
        	}
        }else{
        	App.call_from_app = false;
        }
	}
	
	
	private void startLocationService(){
		try{

            locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            locListener = new LocListener();
           // In-call updates come every 5000 ms with no minimum distance.
           locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, App.LOCUPDATE_INTERVAL, App.LOCUPDATE_POSCHANGE, locListener);
        }catch(Exception e){}
	}
	
	private void stopLocationService(){
		try{
        
		   	if (locManager != null && locListener != null) {
		   		locManager.removeUpdates(locListener);
		   		locListener = null;		   		
		   	}
        }catch(Exception e){}		
	}
	
	private void listenForCallEnd(){
	      tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
	      cslistener = new CallStateListener(); 
	      tManager.listen(cslistener,PhoneStateListener.LISTEN_CALL_STATE);
	}
    
    /**
     * Runs on the off-hook to idle transition, or from LocListener when a better fix arrives
     * outside an off-hook call. Cleanup comes first and its exceptions are ignored, so the result
     * is still saved and shown.
     */
    private void onCallEnd(){
    	Date now = new Date();
		call_end = "Kl. " + DateFormat.getTimeInstance().format(now) + "    d. " + DateFormat.getDateInstance().format(now);
    		
    	try{
    		if(locManager!=null && locListener != null){
    			locManager.removeUpdates(locListener);
    		}    		
    		
    		if(tManager != null){
    			tManager.listen(cslistener,PhoneStateListener.LISTEN_NONE);
    		}
    		
    		if(batteryLevelReceiver != null){
    			context.unregisterReceiver(batteryLevelReceiver);
    		}
    	}catch (Exception e){}
    	
    			
		Intent resultActivityIntent = new Intent(context,ResultActivity.class);
		resultActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultActivityIntent.putExtra("callstart", call_start);
		resultActivityIntent.putExtra("callend", call_end);
		
		
		// -1 marks a missing location, and InfoActivity uses the same value when it reads the
		// history.
		Double lat = -1.0, lon = -1.0;
		Float acc = -1.0f;
		String error = App.utilities.error_msg;
		
		if(curr_location != null){

			lat = curr_location.getLatitude();
		   	lon = curr_location.getLongitude();
		   	acc = curr_location.getAccuracy();
		}
		resultActivityIntent.putExtra("lat", lat);
		resultActivityIntent.putExtra("long", lon);
		resultActivityIntent.putExtra("acc", acc);
		resultActivityIntent.putExtra("id", App.phone_id);
		resultActivityIntent.putExtra("idtype", App.phone_id_type);
		resultActivityIntent.putExtra("error", error);
        

		// Every value is stored as a string, for example a lat of -1.0 becomes "-1.0" and
		// phone_id_type 'A' becomes "A"; InfoActivity parses them back.
		HashMap<String,String> call_history = new HashMap<String,String>();
        call_history.put("phone_id", App.phone_id);
        call_history.put("phone_id_type", App.phone_id_type + "");
        call_history.put("callstart", call_start);
        call_history.put("callend", call_end);
        call_history.put("lat", lat.toString());
        call_history.put("lon", lon.toString());
        call_history.put("acc", acc.toString());
        call_history.put("error", error);
        
        App.utilities.saveCallHistory(call_history);        
		
		// Cleared so that a later end on this instance does not reuse this call's fix.
		curr_location = null;
		
    	context.startActivity(resultActivityIntent);
	
    }
	
	private class CallStateListener extends PhoneStateListener {
		
	      public void onCallStateChanged(int state,String incomingNumber){
	    	  
	
	         // Only off-hook followed by idle counts as the end, so idle after ringing or a
	         // repeated idle does not; the state is updated before onCallEnd runs.
	         if(state == TelephonyManager.CALL_STATE_IDLE && prevPhoneState == TelephonyManager.CALL_STATE_OFFHOOK){
	    		 
	        	 prevPhoneState = state;
	    		
	    		onCallEnd();
	         }else{
	        	 prevPhoneState = state; 
	         }
	      }
	 }
	
	public class LocListener implements LocationListener {
        
        public void onLocationChanged(Location loc) {
        	// A lower accuracy value means a smaller error radius, so a fix replaces the current
        	// one only if it is at least as accurate; for example, 8 m replaces 20 m, while 30 m
        	// is ignored.
        	if(curr_location == null || loc.getAccuracy() <= curr_location.getAccuracy()){
            		curr_location = loc;
            		
            		// Reads tManager, so listenForCallEnd must already have run, which onReceive
            		// does right after startLocationService.
            		if(!App.phone_id.equalsIgnoreCase("") && tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
            			App.utilities.sendDataToServer(App.phone_id, App.phone_id_type, curr_location);
            		}else{
            			onCallEnd();
            		}
            	
        	} 
        	
        	if(!App.utilities.batteryLevelIsOK()){
        		stopLocationService();
        	}
        }            
        public void onProviderDisabled(String provider) { }            
        public void onProviderEnabled(String provider) { }            
        public void onStatusChanged(String provider, int status, Bundle extras) { 
        	if(!App.utilities.batteryLevelIsOK()){
        		stopLocationService();
        	}
        }
    }
	
}
