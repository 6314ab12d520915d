/*
 * Builds the settings check screen for one stored locator and writes each change back to the
 * database at once. It reads the locator's LocatorModel through DBMgr, then shows a confirm
 * checkbox and a table of five SecurityCheckRowView rows. Rows call setValues with their type and
 * chosen value. setValues converts that value to the model's stored form, updates the shared
 * onlyLocatorModel and saves it with updateLocator. The moving status is kept in orgMovingStatus
 * between calls, so successive on/off changes build on the last saved state rather than on the
 * value first read.
 */
package com.solritia.locator_gprs.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;

import java.util.ArrayList;

public class SecurityCheckView extends LinearLayout 
{
	private final String TAG = SecurityCheckView.class.getSimpleName(); 
	private final boolean debug = false;

	private TableLayout security_check_list_details_table = null;	
	private CheckBox security_check_list_details_confirmCheck = null;

	private String[] titleArray = null;
	private String[] sensitivityArray = null;
	private String[] shakeArray = null;
	private String[] intervalArray = null;
	private String[] reactionTimeArray = null;
	private String[] meterMotionArray = null;
	
	/**
	 * Option lists in row order; a list's position here is also the type passed to the row and
	 * switched on in setValues.
	 */
	private ArrayList<String[]> mySettingsArrays = new ArrayList<String[]>();
	// default chosen id
	private int sensitivityId = -1;
	private int intervalId = -1;
	private int reactionTimeId = -1;
	private int shakeId = -1;
	private int metermotionId = -1;

	// moving status
	private String orgMovingStatus = "";

	private Context mContext = null;

	/**
	 * Model shared by the checkbox listener and setValues. It is loaded only when locator_id is
	 * positive and stays null otherwise.
	 */
	private LocatorModel onlyLocatorModel = null;

	public SecurityCheckView(Context context, long locator_id) 
	{
		super(context);

		mContext = context; 

		this.setOrientation(LinearLayout.VERTICAL);

		// A non-positive id leaves the view empty, with no layout inflated.
		if(locator_id > 0)
		{
			DBMgr myDB = new DBMgr(mContext);
			try
			{
				onlyLocatorModel = myDB.getLocatorModel(locator_id);

				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View oneView = inflater.inflate(R.layout.security_check_list, this, true);

				security_check_list_details_table = (TableLayout) oneView.findViewById(R.id.security_check_list_details_table);
				security_check_list_details_confirmCheck = (CheckBox) oneView.findViewById(R.id.security_check_list_details_confirmCheck);
				
				// set confirm flag
				String tmpFlag = onlyLocatorModel.getConfirmFlag();
				
				// A stored flag of "1" shows the box unchecked, and any other value, including
				// null, shows it checked. The listener below writes the inverse mapping.
				if("1".equals(tmpFlag))
				{
					security_check_list_details_confirmCheck.setChecked(false);
				}
				else
				{
					security_check_list_details_confirmCheck.setChecked(true);
				}
				
				security_check_list_details_confirmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						// Each toggle opens its own DBMgr, saves the whole model and closes it in
						// finally, even when the update throws; any exception is ignored.
						DBMgr myDB = new DBMgr(mContext);
						try
						{
							if(isChecked)
							{
								onlyLocatorModel.setConfirmFlag("0"); 
							}
							else
							{
								onlyLocatorModel.setConfirmFlag("1"); 									
							}

							myDB.updateLocator(onlyLocatorModel);

						}catch(Exception ex){}
						finally
						{
							myDB.close();
						}	        
					}
				}
				);

				// init data
				titleArray = mContext.getResources().getStringArray(R.array.security_confirm_headings);
				meterMotionArray = mContext.getResources().getStringArray(R.array.security_meter_motion_array);
				sensitivityArray = mContext.getResources().getStringArray(R.array.security_sensitivity_array);
				intervalArray = mContext.getResources().getStringArray(R.array.security_interval_array);

				shakeArray = mContext.getResources().getStringArray(R.array.shake_array);
				reactionTimeArray = mContext.getResources().getStringArray(R.array.reaction_time_array);
				
				mySettingsArrays.add(shakeArray);//0
				mySettingsArrays.add(meterMotionArray);//1
				mySettingsArrays.add(sensitivityArray);//2
				mySettingsArrays.add(reactionTimeArray);//3
				mySettingsArrays.add(intervalArray);//4

				// display
				SecurityCheckRowView scrv = null;
				int tmpInterval = -1;

				for(int i = 0; i < mySettingsArrays.size(); i++)
				{
					TableRow tableRow = new TableRow(mContext);

					// 0: shake
					// 1: quick
					// 2: g-sensor
					// 3: reaction
					// 4: interval
					switch(i)
					{
						case 0:
							// The row keeps this instance as its callback target, so row clicks
							// land in setValues below.
							scrv = new SecurityCheckRowView(this, mContext, titleArray[i], onlyLocatorModel.getShakeFlagInt(), mySettingsArrays.get(i), i);
							break;
						case 1:
							scrv = new SecurityCheckRowView(this, mContext, titleArray[i], onlyLocatorModel.getQuickLocationInt(), mySettingsArrays.get(i), i);
							// Saved before any change, so setValues can merge the on/off choice
							// with the full status.
							orgMovingStatus = onlyLocatorModel.getQuickLocation();
							break;
						case 2:
							scrv = new SecurityCheckRowView(this, mContext, titleArray[i], onlyLocatorModel.getLocatorGSensorInt(), mySettingsArrays.get(i), i);
							break;
						case 3:
							scrv = new SecurityCheckRowView(this, mContext, titleArray[i], onlyLocatorModel.getReactionTimeInt(), mySettingsArrays.get(i), i);
							break;
						case 4:
							// stored interval 9 is shown first, the others shift by one
							tmpInterval = Integer.parseInt(onlyLocatorModel.getInterval());
							// Stored 9 goes to position 0 and stored n to n + 1; for example, 3
							// shows entry 4. A value that does not parse throws, and the catch
							// below ends the loop, so that row is not added.
							tmpInterval = tmpInterval == 9 ? 0: tmpInterval + 1;
							scrv = new SecurityCheckRowView(this, mContext, titleArray[i], tmpInterval, mySettingsArrays.get(i), i);
							break;
					}

					if(scrv != null)
					{
						tableRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.WRAP_CONTENT));
						tableRow.addView(scrv);
						security_check_list_details_table.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.WRAP_CONTENT));
					}
				}

				security_check_list_details_table.invalidate();
			} 
			catch (Exception e){}
			finally
			{
				myDB.close();
			}	        
		}
	}

	public void setValues(int type, int index)
	{		
		DBMgr myDB = new DBMgr(mContext);
		try 
		{
			switch(type)
			{
				case 0:
					onlyLocatorModel.setShakeFlag(String.valueOf(index));
					break;
			
				case 1:
					// combine the chosen on/off value with the stored moving status
					switch(index)
					{
						case 0:
							if(orgMovingStatus.equals("0"))
							{
								orgMovingStatus = "2";
							}
							else if(orgMovingStatus.equals("1"))
							{
								orgMovingStatus = "3";
							}
							else if(orgMovingStatus.equals("2"))
							{
								orgMovingStatus = "2";
							}
							else if(orgMovingStatus.equals("3"))
							{
								orgMovingStatus = "3";
							}
							break;
						case 1:
							if(orgMovingStatus.equals("0"))
							{
								orgMovingStatus = "0";
							}
							else if(orgMovingStatus.equals("1"))
							{
								orgMovingStatus = "1";
							}
							else if(orgMovingStatus.equals("2"))
							{
								orgMovingStatus = "0";
							}
							else if(orgMovingStatus.equals("3"))
							{
								orgMovingStatus = "1";
							}
							break;
					}
			
					onlyLocatorModel.setQuickLocation(orgMovingStatus);
					break;
					
				case 2:
					onlyLocatorModel.setLocatorGSensor(String.valueOf(index));
					break;
				case 3:
					onlyLocatorModel.setReactionTime(String.valueOf(index));
					break;	
				case 4:
					String tmpValue = String.valueOf(index);
					// Reverses the constructor's interval shift: position 0 saves "9", and
					// position 4 saves "3".
					if(index == 0)
					{
						tmpValue = "9";
					}
					else
					{
						int myIntervalSub = index;
						myIntervalSub = myIntervalSub - 1;
						try
						{
							tmpValue = String.valueOf(myIntervalSub);
						}
						catch(Exception ex){}							
					}
					
					onlyLocatorModel.setInterval(tmpValue);
					break;
			}

			// Every row change writes the whole model, so earlier changes held in onlyLocatorModel
			// are saved again with it.
			myDB.updateLocator(onlyLocatorModel);

		}
		catch (Exception ex) {}
		finally
		{
			// Closed in finally so that a failed update still releases the database; the exception
			// itself is discarded.
			myDB.close();
		}	        
	}
	
	public int getSensitivityId() 
	{
		return sensitivityId;
	}

	public void setSensitivityId(int sensitivityId) 
	{
		this.sensitivityId = sensitivityId;
	}

	public int getIntervalId() 
	{
		return intervalId;
	}

	public void setIntervalId(int intervalId) 
	{
		this.intervalId = intervalId;
	}

	public int getReactionTimeId()
	{
		return reactionTimeId;
	}

	public void setReactionTimeId(int reactionTimeId)
	{
		this.reactionTimeId = reactionTimeId;
	}

	public int getShakeId() 
	{
		return shakeId;
	}

	public void setShakeId(int shakeId) 
	{
		this.shakeId = shakeId;
	}

	public int getMetermotionId() 
	{
		return metermotionId;
	}

	public void setMetermotionId(int metermotionId) 
	{
		this.metermotionId = metermotionId;
	}
}
