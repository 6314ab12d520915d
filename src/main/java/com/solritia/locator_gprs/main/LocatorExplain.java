/*
 * Shows an explanation screen, kept on while visible, with cancel and next buttons. Cancel just
 * closes it; next opens LocatorAdd with NO_HISTORY, SINGLE_TOP and CLEAR_TOP and then closes this
 * screen, so back from LocatorAdd does not return here.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.solritia.locator_gprs.R;

public class LocatorExplain extends Activity implements View.OnClickListener{
	
	private Button LocatorExplain_cancel_button;
    private Button LocatorExplain_next_button;
    private String TAG = "LocatorExplain";
    private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView adds the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext=this;
		setContentView(R.layout.locator_explain);
		
		LocatorExplain_cancel_button = (Button) findViewById(R.id.LocatorExplain_cancel_button);
		LocatorExplain_next_button = (Button) findViewById(R.id.LocatorExplain_next_button);
		LocatorExplain_next_button.setOnClickListener(this);
		LocatorExplain_cancel_button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.LocatorExplain_cancel_button){
            finish();
        }else if (view.getId() == R.id.LocatorExplain_next_button) {
        	Intent locatorAdd = new Intent();
        	locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	locatorAdd.setClass(this, LocatorAdd.class);
        	startActivity(locatorAdd);    
        	finish();
		}
	}
}
