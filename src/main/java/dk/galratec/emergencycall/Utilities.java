/*
 * Helpers built around one Context: a battery-level check, saving and loading a string map in
 * shared preferences as Gson JSON, and reporting a location to a server. sendDataToServer builds a
 * short JSON record, XORs it with a key that the constructor reads from a string resource,
 * URL-encodes the result into a GET query and hands it to RequestTask, which sends it off the UI
 * thread. Failures are swallowed, and a failed request only leaves a message in error_msg.
 */
package dk.galratec.emergencycall;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;


public class Utilities {
	
	private Context context;
	private DecimalFormatSymbols dfs;
	private DecimalFormat df;
	private Locale locale = new Locale("en");
	/**
	 * Connect timeout in milliseconds. It is static, so it is shared by every instance and every
	 * request.
	 */
	public static int PACKAGE_SEND_TIMEOUT = 10000;
	
	public String key;
	/**
	 * Set from RequestTask's background thread when a request fails; nothing in this class resets
	 * it to "".
	 */
	public String error_msg = "";
	
	public Utilities(Context context) {
		this.context = context;
		
		// A fixed '.' separator keeps coordinates parseable whatever the device locale, so
		// 55.676098 is written "55.676098", never with a comma. The pattern keeps at most 12
		// fraction digits and drops trailing zeros.
		dfs = new DecimalFormatSymbols(locale);
		dfs.setDecimalSeparator('.');
		df = new DecimalFormat("##.############", dfs);
		
		key = context.getString(R.string.bytes);
	}
	
	// XORs each character of the text with the key, repeating the key as needed
	public String encrypt(String plaintext, String key) {
        StringBuffer sb = new StringBuffer(plaintext);

        int lenStr = plaintext.length();
        int lenKey = key.length();

        // j wraps the key: with a 3-char key and 5-char text, j runs 0,1,2,0,1. Applying this
        // again with the same key restores the text, because XOR undoes itself.
        for (int i = 0, j = 0; i < lenStr; i++, j++) {
            if (j >= lenKey)
                j = 0;

            sb.setCharAt(i, (char)(plaintext.charAt(i) ^ key.charAt(j)));
        }

        return sb.toString();
    }
	
	public boolean batteryLevelIsOK() {	
		// The check is inclusive. A level the broadcast does not carry reads as -1.
		if(getCurrentBatteryLevel() >= App.BATTERY_MIN_LVL) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public int getCurrentBatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and only returns the last sticky battery broadcast.
		// EXTRA_LEVEL is returned as is, not divided by EXTRA_SCALE.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}
	
	public void saveCallHistory(HashMap<String, String> call_history) {
		 // Replaces the whole stored history with the given map. commit() writes synchronously
		 // before returning.
		 SharedPreferences settings = context.getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
		 Gson gson = new Gson();
		 String json_callhistory = gson.toJson(call_history);
		  
		 SharedPreferences.Editor editor = settings.edit();			 
		 editor.putString(App.SHARED_PREF_KEY_CALLHISTORY, json_callhistory);			 
		 editor.commit();	
	}
	
	public HashMap<String, String> loadCallHistory() {	
		HashMap<String, String> call_history = new HashMap<String, String>();
		try {
			SharedPreferences settings = context.getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE);
			Gson gson = new Gson();
			String json_callhistory = settings.getString(App.SHARED_PREF_KEY_CALLHISTORY, "");
		    // If reading or parsing throws, the empty map created above is returned. Gson is given
		    // the raw HashMap class, so the value types come from the JSON.
		    call_history = gson.fromJson(json_callhistory, HashMap.class);
		}
		catch(Exception e) {}
		return call_history;
	 }
	
	public void sendDataToServer(String phone_id, char phone_id_type, Location loc) {
		try {
		    String os = "Android " + android.os.Build.VERSION.RELEASE;
		    // Values are joined straight into the JSON text. Accuracy is rounded up to whole
		    // meters, so 4.2 becomes "5". A null loc throws here and nothing is sent.
		    String chunk = "{\"y\":\""+df.format(loc.getLatitude())+"\",\"x\":\""+df.format(loc.getLongitude())+"\",\"r\":\""+(int)Math.ceil(loc.getAccuracy())+"\",\"s\":\""+phone_id+"\",\"f\":\""+phone_id_type+"\",\"g\":\""+App.session_id+"\",\"o\":\""+os+"\"}";
		    String encrypted_chunk = encrypt(chunk, key);
		    // URL-encoding lets the XOR output, which can contain control or non-ASCII characters,
		    // travel as query text. The session id is sent both as h and inside the chunk as g.
		    String url = App.EMERGENCY_URL + "?h=" + App.session_id + "&m=a&c=" + URLEncoder.encode(encrypted_chunk, "UTF-8");		        
		    // An AsyncTask runs only once, so a new one is created per send, and this method does
		    // not wait for the result.
		    new RequestTask().execute(url);
	    } catch(Exception e){}
	}
	
	class RequestTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection connection = null;
            try {
            	URL url = new URL(uri[0]);
            	connection = (HttpURLConnection)url.openConnection(); 
            
            	connection.setRequestMethod("GET");           
                connection.setRequestProperty("Accept-Language", "UTF-8");            
                // This bounds only connecting; reading the response uses the default timeout.
                connection.setConnectTimeout(PACKAGE_SEND_TIMEOUT);
                
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
 
                String inputLine; 
                StringBuffer response = new StringBuffer();      
                while ((inputLine = in.readLine()) != null) {
                	// A newline is re-added to each line, so the body always ends with '\n' when
                	// it has any lines.
                	response.append(inputLine + '\n');
                }
		        
                in.close();                
		        return response.toString();
            } 
           catch (Exception e) {
            	// A malformed URL, a timeout, or an error status that makes getInputStream throw
            	// all end here, returning null.
            	error_msg = context.getResources().getString(R.string.error_connection);
            	return null;
            } 
           finally {
        	   if (connection != null) {
        		   connection.disconnect();
        	   }
           }
        }     
       
        @Override
        protected void onPostExecute(String result) {
            // The response is not used.
            super.onPostExecute(result);
        }
    }
}
