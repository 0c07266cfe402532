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
			android.os.Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					int z = Integer.parseInt(getIntent().getStringExtra("service"))+1;
					Log.e("DummyActivity", "alex z : "+z);
					String service = String.valueOf(z);
					
					Intent in = new Intent(getApplicationContext(),
							StickyService.class);
					in.putExtra("DummyActivity", service);
					getApplicationContext().startService(in);
					finish();
				}
			}, 2000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
