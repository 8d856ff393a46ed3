/*
 * Info screen, opened from the call and activation screens, with links to the project's web pages,
 * a way to reopen ActivateActivity in edit mode and a way to view the last call. The latest-call
 * button reads the history that OutgoingCallReceiver saved through App.utilities and passes it to
 * ResultActivity under the same extra keys the receiver uses after a call.
 */
package dk.galratec.emergencycall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class InfoActivity extends Activity{
	private Context context;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = getApplicationContext();
        
        setContentView(R.layout.info);
        
        TextView tv_description = (TextView)findViewById(R.id.textView_info_description);
        TextView tv_112applink = (TextView)findViewById(R.id.textView_info_112_app_header);
        TextView tv_privacy = (TextView)findViewById(R.id.textView_info_privacy);
        
        Button btn_latestcallinfo = (Button)findViewById(R.id.button_info_latestcallinfo);
        Button btn_changephonenumber = (Button)findViewById(R.id.button_info_editphonenumber);
        Button btn_close = (Button)findViewById(R.id.button_info_close);
    	Typeface tf_medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
    	Typeface tf_black = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");

    	tv_description.setTypeface(tf_medium);
    	tv_112applink.setTypeface(tf_medium);
    	tv_privacy.setTypeface(tf_medium);
    	
    	btn_latestcallinfo.setTypeface(tf_medium);
    	btn_changephonenumber.setTypeface(tf_medium);
    	btn_close.setTypeface(tf_black);
    	
    	tv_112applink.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Both links open through ACTION_VIEW, so any app that handles web URLs can show
				// them.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.emergency-app.example"));
        		startActivity(browserIntent);
				
			}
		});
    	tv_privacy.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.emergency-app.example/privatlivspolitik/"));
        		startActivity(browserIntent);
				
			}
		});
    	

    	
    	btn_latestcallinfo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// -1 is the no-location value that OutgoingCallReceiver also writes, and it stays
				// if parsing fails.
				Double lat = -1.0;
				Double lon = -1.0;
				Float acc = -1.0f;
				// Requires App.utilities to have been set by App.onCreate.
				HashMap<String, String> call_history = App.utilities.loadCallHistory();
				
				Intent resultActivityIntent = new Intent(context,ResultActivity.class);
        		resultActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		
				// With no saved history, ResultActivity is started without extras.
				if(call_history != null){
					String phone_id = call_history.get("phone_id");
					char phone_id_type = ' ';
					// Only the first character of the stored type is used; an empty string leaves
					// a space.
					if(call_history.get("phone_id_type").length() > 0){
						phone_id_type = call_history.get("phone_id_type").charAt(0);
			        }
					String call_start = call_history.get("callstart");
					String call_end = call_history.get("callend");
					String error = call_history.get("error");
					// Parsing runs in order, so a failure keeps the values already parsed and
					// leaves the later ones at -1; for example, a valid lat with an unparsable lon
					// gives the parsed lat and -1 for both lon and acc.
					try{
						lat = Double.parseDouble(call_history.get("lat"));
						lon = Double.parseDouble(call_history.get("lon"));
						acc = Float.parseFloat(call_history.get("acc"));
					}catch (Exception e){}
					resultActivityIntent.putExtra("callstart", call_start);
					resultActivityIntent.putExtra("callend", call_end);
					resultActivityIntent.putExtra("id", phone_id);
					resultActivityIntent.putExtra("idtype", phone_id_type);
					resultActivityIntent.putExtra("error", error);
					resultActivityIntent.putExtra("lat", lat);
					// History stores the longitude under lon, but it is passed as long, the same
					// key OutgoingCallReceiver uses for ResultActivity.
					resultActivityIntent.putExtra("long", lon);
					resultActivityIntent.putExtra("acc", acc);
				}
        		
        		context.startActivity(resultActivityIntent);
				
			}
		});
        
    	btn_changephonenumber.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent activateIntent = new Intent(context,ActivateActivity.class);
				// Edit mode makes ActivateActivity prefill the stored number; it is started
				// without requesting a result, so nothing here waits for one.
				activateIntent.putExtra(App.ACTIVATE_PHONENUMBER_EDIT_KEY, true);
				activateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(activateIntent);
				
			}
		});
    	
    	btn_close.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();				
			}
		});
    	
       
    }
    
}
