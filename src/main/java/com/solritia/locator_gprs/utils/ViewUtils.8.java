package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.views.CalendarDateView;

/**
 * Activity that also serves as click and calendar date listener. It builds the locator security
 * editor and switches the map-mode previous and next buttons between enabled and disabled looks.
 */
public class ViewUtils extends Activity implements View.OnClickListener,CalendarDateView.OnDateClickListener{
	private String TAG="ViewUtils";

	// edit locator security mode
	private long locatorId;
	private RelativeLayout edit_locator_security_modesLayout;
	private RelativeLayout edit_locator_security_movingLayout;
	private ImageButton edit_locator_security_sensitivityIB;
	private ImageButton edit_locator_security_movingIB;
	private ImageButton edit_locator_security_alarmIB;
	private TextView edit_locator_security_reaction_timeTV;
	private ImageButton edit_locator_reaction_timeIB;
	private TextView edit_locator_security_sensitivity_TextTV;
	private TextView edit_locator_security_newmoving_TextTV;
	private TextView edit_locator_security_alarm_TextTV;
	private ArrayAdapter<CharSequence> sensitivityAdapter;
	private ArrayAdapter<CharSequence> intervalAdapter;
	private ArrayAdapter<CharSequence> reactionTimeAdapter;
	private ImageButton edit_locator_security_shakeIB;
	private TextView edit_locator_security_shake_TextTV;
	private CheckBox edit_locator_security_poweronsecurityCB;
	private CheckBox edit_locator_security_shake_CB;
	private CheckBox edit_locator_security_confirm_CB;
	private TextView edit_locator_security_confirm_TextTV;
	private ImageButton edit_locator_security_confirmIB;
	private TextView edit_locator_security_poweronSecurity_TextTV;
	private LocatorModel onlyLocatorModel=null;
	//mapmode button
	private Button locator_mapmode_mapmode_nextBTN;
	private Button locator_mapmode_mapmode_prevBTN;
	private Context mContext;
	private LayoutInflater inflater;

	// dialog variables
	private int CHANGING_SECURITY=10;

	/**
	 * Builds the security-mode editor for one locator and returns it. On any error it logs and
	 * returns whatever was inflated, or null if inflation did not happen.
	 */
	public View getEditLocatorSecurityModeView(long _id){
		View v=null;
		DBMgr myDB=null;
		try{
			locatorId=_id;
			myDB=new DBMgr(mContext); 
			onlyLocatorModel=myDB.getLocatorModel(locatorId); 
			
			/*==============edit locator mode=================*/
			v=inflater.inflate(R.layout.editor_locator_security, null, false);
			edit_locator_security_modesLayout=(RelativeLayout)v.findViewById(R.id.edit_locator_security_modesLayout);
			edit_locator_security_movingLayout=(RelativeLayout)v.findViewById(R.id.edit_locator_security_movingLayout);
			edit_locator_security_sensitivityIB=(ImageButton)v.findViewById(R.id.edit_locator_security_sensitivityIB);
			edit_locator_security_sensitivityIB.setOnClickListener(this);
			edit_locator_security_movingIB=(ImageButton)v.findViewById(R.id.edit_locator_security_movingIB);
			edit_locator_security_movingIB.setOnClickListener(this);
			edit_locator_security_alarmIB=(ImageButton)v.findViewById(R.id.edit_locator_security_alarmIB);
			edit_locator_security_alarmIB.setOnClickListener(this);
			edit_locator_security_shakeIB=(ImageButton)v.findViewById(R.id.edit_locator_security_shakeIB);
			edit_locator_security_shakeIB.setOnClickListener(this);
			edit_locator_security_confirmIB=(ImageButton)v.findViewById(R.id.edit_locator_security_confirmIB);
			edit_locator_security_confirmIB.setOnClickListener(this);
			edit_locator_reaction_timeIB=(ImageButton)v.findViewById(R.id.edit_locator_reaction_timeIB);
			edit_locator_reaction_timeIB.setOnClickListener(this); 
			edit_locator_security_reaction_timeTV=(TextView)v.findViewById(R.id.edit_locator_security_reaction_timeTV);
			 
			// The reaction time, sensitivity and interval adapters are indexed directly by stored
			// values, so they must already be filled and hold those rows. A missing field or row
			// throws and is only logged.
			edit_locator_security_reaction_timeTV.setText(String.format(mContext.getString(R.string.common_data_locator_reaction_time_text),
					reactionTimeAdapter.getItem(onlyLocatorModel.getReactionTimeInt()).toString()));
			
			edit_locator_security_sensitivity_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_sensitivity_TextTV);
			edit_locator_security_newmoving_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_newmoving_TextTV);
			edit_locator_security_alarm_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_alarm_TextTV);
			edit_locator_security_shake_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_shake_TextTV);
			edit_locator_security_confirm_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_confirm_TextTV);
 
			// Only G-sensor values 0, 1 and 2 set the sensitivity text. Any other value leaves the
			// label as inflated.
			switch(onlyLocatorModel.getLocatorGSensorInt()){
			case 0:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			case 1:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			case 2:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			}

			// stored interval 9 is shown first, the others are shifted by one
			int finallyInt = (Integer.parseInt(onlyLocatorModel.getInterval())==9?0:Integer.parseInt(onlyLocatorModel.getInterval())+1); 
			// Worked mapping for finallyInt: stored "9" gives row 0, "0" gives row 1 and "4" gives
			// row 5. A non-numeric interval throws in the line above, and the outer catch then
			// returns the view as built so far.
			Log.d(TAG, "Getting alarm onlyLocatorModel.getInterval() "+onlyLocatorModel.getInterval());
			Log.d(TAG, "Getting alarm interval "+finallyInt);

			Log.d(TAG, "Getting alarm interval string "+intervalAdapter.getItem(finallyInt).toString());
			edit_locator_security_alarm_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_alarm_text),
					intervalAdapter.getItem(finallyInt).toString()));
			
			edit_locator_security_shake_CB=(CheckBox)v.findViewById(R.id.edit_locator_security_shakeCB);
			edit_locator_security_confirm_CB=(CheckBox)v.findViewById(R.id.edit_locator_security_confirmCB);
			edit_locator_security_poweronSecurity_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_poweronSecurity_TextTV);
			edit_locator_security_poweronsecurityCB=(CheckBox)v.findViewById(R.id.edit_locator_security_poweronsecurityCB);
			// quickLocation packs two settings into 0 to 3. Above 1 means the moving sensor is on,
			// and an odd value means power-on security is on. For example, 3 is the moving sensor
			// with power-on security, and 0 is sensor only without it.
			if(Integer.parseInt(onlyLocatorModel.getQuickLocation())>1){
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_moving_sensor));
			}else{ 
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_sensor_only));
			}
	    	// The initial checked states here and for confirm and shake are set before their
	    	// listeners are attached. Filling in the view therefore writes nothing to the
	    	// database.
	    	if("0".equals(onlyLocatorModel.getQuickLocation())||"2".equals(onlyLocatorModel.getQuickLocation())){
	    		edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
	    		edit_locator_security_poweronsecurityCB.setChecked(false);
	    		edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			}else{ 
				edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_poweronsecurityCB.setChecked(true);
				edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			} 
			//set power on security CB 
			edit_locator_security_poweronsecurityCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Each listener opens its own DBMgr. The one opened for the initial read is
					// closed in the finally block before any click can arrive.
					DBMgr myDB=new DBMgr(mContext);
					try{  
						// Toggling keeps the moving-sensor half and flips only power-on security.
						// So 2 and 3 switch with each other, as do 0 and 1.
						int movingItemDefaultInt= Integer.parseInt(onlyLocatorModel.getQuickLocation());
						if(movingItemDefaultInt>1){ 
							if(isChecked){
								//checked
								onlyLocatorModel.setQuickLocation("3");
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
								
							}else{
								//unchecked
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
								onlyLocatorModel.setQuickLocation("2");
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
							} 
						}else{
							if(isChecked){
								//checked
								onlyLocatorModel.setQuickLocation("1");
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
							}else{
								//unchecked
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
								onlyLocatorModel.setQuickLocation("0");
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
							}
						}
						myDB.updateLocator(onlyLocatorModel);
						// The model is read back after the update, so later toggles start from the
						// stored row. A status of 1 then shows the changing-security dialog.
						onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
						if(onlyLocatorModel.getStatusInt()==1){
						   showDialog(CHANGING_SECURITY);
						}
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_poweronsecurityCB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});

			if("1".equals(onlyLocatorModel.getConfirmFlag())){
				edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_confirm_CB.setChecked(true);
				edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			}else{
				edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check_n);
				edit_locator_security_confirm_CB.setChecked(false);
				edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			} if("1".equals(onlyLocatorModel.getShakeFlag())){
				edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_shake_CB.setChecked(true);
				edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			}else{
				edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check_n);
				edit_locator_security_shake_CB.setChecked(false);
				edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			}
			
			edit_locator_security_shake_CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DBMgr myDB=new DBMgr(mContext);
					try{
						if(isChecked){
							//checked
							onlyLocatorModel.setShakeFlag("1");
							edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check);
							edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
							
						}else{
							//unchecked
							edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check_n);
							onlyLocatorModel.setShakeFlag("0");
							edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
						}
						myDB.updateLocator(onlyLocatorModel);
						onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
						if(onlyLocatorModel.getStatusInt()==1){
						   showDialog(CHANGING_SECURITY);
						}
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_shake_CB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});
			
			edit_locator_security_confirm_CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DBMgr myDB=new DBMgr(mContext);
					try{
						if(isChecked){
							//checked
							edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check);
							onlyLocatorModel.setConfirmFlag("1");
							edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
						}else{
							//unchecked
							edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check_n);
							onlyLocatorModel.setConfirmFlag("0");
							edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
						}
						// Unlike the other two listeners, this one neither reloads the model nor
						// shows the changing-security dialog.
						myDB.updateLocator(onlyLocatorModel);
						
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_confirm_CB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});
		}catch(Exception e){
			Log.e(TAG, "ViewUtils getEditLocatorSecurityModeView error "+e.toString());
		}finally{
			if(myDB!=null){
				myDB.close();
			}
		}
		return v;
	}
	
	/**
	 * The only helper that turns both buttons off. Clickable and enabled are both cleared, and
	 * both get the grey arrow and text colour.
	 */
	private void  setAllDisable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable);
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		
		locator_mapmode_mapmode_nextBTN.setClickable(false);
		locator_mapmode_mapmode_nextBTN.setEnabled(false);
		
		locator_mapmode_mapmode_prevBTN.setClickable(false);
		locator_mapmode_mapmode_prevBTN.setEnabled(false);
		
		// The arrow goes in the top compound drawable slot, above the button text.
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
	}
	
	/**
	 * Disabling next always re-enables previous, so this path never leaves both buttons off.
	 */
	private void  setNextDisable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable); 
		
		locator_mapmode_mapmode_nextBTN.setClickable(false);
		locator_mapmode_mapmode_nextBTN.setEnabled(false);
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		
		setPrevEnable();
	}
	
	private void  setNextEnable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down); 
		
		locator_mapmode_mapmode_nextBTN.setClickable(true);
		locator_mapmode_mapmode_nextBTN.setEnabled(true);
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor)); 
	}
	
	/**
	 * Mirror of setNextDisable: disabling previous always re-enables next.
	 */
	private void  setPrevDisable(){
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		
		locator_mapmode_mapmode_prevBTN.setClickable(false);
		locator_mapmode_mapmode_prevBTN.setEnabled(false);
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		
		setNextEnable();
	}
	
	private void  setPrevEnable(){
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up);
		
		locator_mapmode_mapmode_prevBTN.setClickable(true);
		locator_mapmode_mapmode_prevBTN.setEnabled(true);
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor)); 
	}
}
