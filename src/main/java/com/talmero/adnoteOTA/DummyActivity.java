/*
 * Short-lived activity that waits two seconds, increments the counter passed in its "service"
 * extra and restarts StickyService with the new value under the "DummyActivity" extra, then
 * finishes. For example, "3" becomes "4".
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class DummyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.e("DummyActivity", "alex onCreate : DummyActivity");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The extra must be a decimal integer string; this parse runs inside the
					// delayed runnable, outside the try block around the posting.
					int counter = Integer.parseInt(getIntent().getStringExtra("service"))+1;
					Log.e("DummyActivity", "alex z : "+counter);
					String service = String.valueOf(counter);
					
					Intent serviceIntent = new Intent(getApplicationContext(),
							StickyService.class);
					serviceIntent.putExtra("DummyActivity", service);
					getApplicationContext().startService(serviceIntent);
					finish();
				}
			}, 2000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
