/*
 * Draws a set of map markers and shows one reusable pop-up balloon above the tapped marker,
 * linking the balloon's clicks, long presses and close button to the app's locator screens and
 * commands. A marker tap goes through onTap into setFocus and createAndDisplayBalloonOverlay,
 * which builds the balloon view on first use, fills it with the focused item, and then either adds
 * it to the MapView or moves it with new layout params. A long press on the balloon opens a dialog
 * of functions loaded from the database for this overlay's locator id. A short click opens a
 * detail screen or an alarm map, chosen from stored alarm fields. Static fields hold the context
 * and the widgets of the balloon that last set them, so changeDisplayUnit acts on that balloon.
 */
package com.solritia.locator_gprs.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.EfficientDBAlarmMap;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorSetting;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply createItem and size from ItemizedOverlay; each instance owns at most one
 * balloon view, built on first display and reused after that.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item>   
{          
	private static String TAG = "BalloonItemizedOverlay";
	/**
	 * Gates most Log.d calls in this class, but several log lines in
	 * createAndDisplayBalloonOverlay are written whatever its value.
	 */
	private boolean debug = true;
	private MapView mapView;      
	private BalloonOverlayView<Item> balloonView;      
	private SharedPreferences 			sharePref; 
	private View clickRegion;
	private View closeRegion;
	/**
	 * Passed to the balloon view only when that view is built, so a new value set after the first
	 * display does not reach an existing balloon.
	 */
	private int viewOffset;
	/**
	 * Used by onTap to animate the map so that the tapped item is centred.
	 */
	final MapController mc;  
	/**
	 * Marker, bubble and more-info values from the constructor are passed unchanged to every
	 * balloon build and display call.
	 */
	private  int myLocalMarker =0;
	private int myLocalBubble = 0;
	private boolean moreInfoBubble = false;
	/**
	 * Static and rewritten by every constructor call, so with several overlays it holds the
	 * context of the newest overlay's map view; dialogs, database helpers and intents all use it.
	 */
	public static Context mContext;
	/**
	 * These static widgets point into whichever balloon last looked them up, and changeDisplayUnit
	 * changes only that balloon.
	 */
	public static RelativeLayout balloon_more_overlay_progress_block_layout;
	public static ImageView balloon_batterIV;
	public static TextView ballon_item_battery;
	private String myLocatorPicFilePath ="";
	/**
	 * Defaults to -1 and is replaced by the constructor; the dialog and the click handler use it
	 * to load the locator row.
	 */
	private long locatorId = -1;
	private float accuracy = 0;

	    /** 
	     * Create a new BalloonItemizedOverlay 
	     *  
	     * @param defaultMarker - A bounded Drawable to be drawn on the map for each item in the overlay.      
	     * @param mapView - The view upon which the overlay items are drawn.      
	     */   


	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, 
			int myLocatorMarker, int myLocatorBubble, boolean addMoreInfoBubble, String currentPicFilePath,
			long thisLocatorId, float thisAccuracy) 
	{           
		// The default marker goes to ItemizedOverlay, which draws it for each item.
		super(defaultMarker);         
		this.mapView = mapView;          
		// Every new overlay replaces the shared static context with the context of its own map
		// view.
		mContext = this.mapView.getContext();
		viewOffset = 0;
		mc = mapView.getController();   
		myLocalMarker = myLocatorMarker;
		myLocalBubble = myLocatorBubble;
		moreInfoBubble = addMoreInfoBubble;
		myLocatorPicFilePath = currentPicFilePath;
		locatorId = thisLocatorId;
		accuracy = thisAccuracy;
	}   

	/** 
	 * Set the horizontal distance between the marker and the bottom of the information 
	 * balloon. The default is 0 which works well for center bounded markers. If your 
	 * marker is center-bottom bounded, call this method with the y-size of the marker   
	 * if you want the balloon to overlap the marker.  
	 *  
	 * @param pixels - The padding between the center point and the bottom of the
	 *                  information balloon. 
	 */  
	public void setBalloonBottomOffset(int pixels) 
	{          
		// Takes effect only if called before the first balloon is built, because the offset is
		// read only in createBalloonOverlayView.
		viewOffset = pixels;      
	}        

	/** 
	 * Returns the nudge pixels. 
	 *  
	 * @return - The padding between the center point and the bottom of the
	 *          information balloon.   
	 */   
	public int getBalloonBottomOffset()
	{      
		return viewOffset;      
	}       

	/** 
	 * Override this method to handle a i tap on a balloon. By default, does nothing 
	 * and returns false. 
	 *  
	 * @param index - The index of the item whose balloon is tapped. 
	 * @param item - The item whose balloon is tapped. 
	 * @return true if you handled the tap, otherwise false. 
	 */   
	protected boolean onBalloonTap(int index, Item item) 
	{      
		// The touch listener ignores this return value, so overriding it only matters for side
		// effects.
		return false;      
	}         
	/**
	 * Hook called from onTap after the item is created and before the balloon is drawn; it is
	 * empty by default.
	 */
	protected void onBalloonOpen(int index) 
	{      
	}         

	/* (non-Javadoc) 
	 * @see com.google.android.maps.ItemizedOverlay#onTap(int) 
	 */   
	@Override   
	public final boolean onTap(int index) 
	{  
		// The order matters: the index is stored as the last focused index before setFocus runs,
		// because setFocus copies that value into currentFocusedIndex. Any exception is only
		// logged, and the tap is still reported as handled.
		try
		{  
			if (debug) Log.d("BALL", "onTap start");
			setCurrentFocusedIndex(index);
			// The item comes from the subclass's createItem for this index, so the subclass must
			// return the item at that position, or null to hide the balloon.
			currentFocusedItem = createItem(index); 
			setLastFocusedIndex(index);
			
			if (debug) Log.d("BALL", "onTap start currentFocusedItem 1 " +currentFocusedItem);
			
			if (currentFocusedItem!=null)
			{
				onBalloonOpen(index);        
				// Builds the balloon or moves the existing one; setFocus and the branch below call
				// the same method again, and once the view exists those calls only refill its data
				// and reset its position.
				createAndDisplayBalloonOverlay(myLocalMarker, myLocalBubble, moreInfoBubble, accuracy);               

				setFocus(currentFocusedItem);		
				List<Overlay> mapOverlays = mapView.getOverlays();                
				// Hides the balloons of every other balloon overlay on this map, so at most this
				// overlay's balloon stays open among them.
				hideOtherBalloons(mapOverlays);                
				// Centres the map on the tapped item.
				mc.animateTo(currentFocusedItem.getPoint());			
			}
			
			
			if (debug) Log.d("BALL", "onTap start currentFocusedItem 2 " +currentFocusedItem);

			try
			{
				// Any failure from this call is swallowed so that it cannot stop the balloon from
				// being shown.
				ViewUtils.setMyFocus(index);
			}
			catch (Exception e)
			{	
			}
			
			if (debug) Log.d("BALL", "onTap start currentFocusedItem 3 " +currentFocusedItem);
			
			// A null item from createItem leads to the balloon being hidden and the focus being
			// cleared.
			if(currentFocusedItem == null)
			{
				hideBalloon();
			}
			else
			{
				createAndDisplayBalloonOverlay(myLocalMarker, myLocalBubble, moreInfoBubble, accuracy); 
			}
			
			if (debug) Log.d("BALL", "onTap start currentFocusedItem 4 " +currentFocusedItem);
	
		} 
		catch(Exception e)
		{     
			Log.e("BALL", "onTap " + e.toString());
		}    
		// Always returns true, so the map treats every marker tap as consumed, even one that
		// threw.
		return true;   
	}      

	/** 
	 * Override this method to create a custom view inflated from your own layout. 
	 *  
	 * @param thisAccuracy 
	 * @return - The custom view to be associated with the balloon. 
	 */   
	protected BalloonOverlayView<Item> createBalloonOverlayView(float thisAccuracy)
	{      
		// Uses the current bottom offset and the marker, bubble, info flag and picture path from
		// the constructor; only the accuracy comes from the caller.
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset(), myLocalMarker, 
										myLocalBubble, moreInfoBubble, myLocatorPicFilePath, thisAccuracy);      
	}         

	protected MapView getMapView() 
	{      
		return mapView;      
	}

	/** Hide the balloon view of this overlay. */ 
	public void hideBalloon() 
	{      
		// Only makes the view GONE and keeps it attached to the map, so
		// createAndDisplayBalloonOverlay can reuse it. Clearing the focused item means later tap
		// callbacks receive null.
		if (balloonView != null) 
		{         
			balloonView.setVisibility(View.GONE);      
		}      
		currentFocusedItem = null;   
	}           

	/** Hide other item balloons. */ 
	@SuppressWarnings("unchecked") 
	public void hideOtherBalloons(List<Overlay> overlays) 
	{      
		// Skips this overlay and any overlay that is not a balloon overlay; each match is hidden
		// through hideBalloon, which also clears its focused item.
		for (Overlay overlay : overlays) 
		{         
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) 
			{            
				((BalloonItemizedOverlay<Item>) overlay).hideBalloon();         
			}      
		}   
	}        

	/** Hide other item balloons. */ 
	@SuppressWarnings("unchecked") 
	public void hideAllOtherBalloons(ArrayList<BalloonItemizedOverlay> overlays) 
	{      
		// Same as hideOtherBalloons, but it walks a list supplied by the caller instead of the
		// map's overlays.
		for (Overlay overlay : overlays) 
		{         
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) 
				((BalloonItemizedOverlay<Item>) overlay).hideBalloon();              
		}   
	}        

	/**
	 * The returned listener highlights the balloon background on press and calls onBalloonTap on
	 * release only if the finger moved less than 40 pixels on both axes. For example, a press at
	 * (10,10) released at (45,20) counts, because 35 and 10 are below 40; a release at (55,20)
	 * does not, because 45 is not below 40.
	 */
	private View.OnTouchListener createBalloonTouchListener() 
	{  
		return new View.OnTouchListener() 
		{     
			// The press position is kept in the listener between the DOWN and UP events.
			float startX, startY;
			@Override      
			public boolean onTouch(View v, MotionEvent event) 
			{         
				// The background drawable comes from the main balloon layout, found through the
				// parent of the touched view.
				View l = ((View) v.getParent()).findViewById(R.id.balloon_main_layout); 
				Drawable d = l.getBackground(); 
				if (l != null) 
				{            
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{               
						// Setting the pressed state makes a state-list background show its pressed
						// look; the drawable is redrawn only if its state actually changed.
						int[] states = {android.R.attr.state_pressed};               
						if (d.setState(states)) 
						{                  
							d.invalidateSelf();               
						}
						startX = event.getX();
						startY = event.getY();
						return true;            
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{               
						// An empty state array clears the pressed state and restores the normal
						// background.
						int newStates[] = {};               
						if (d.setState(newStates)) 
						{                  
							// invalidate view to show background color               
							d.invalidateSelf();               
						}   
						float endX = event.getX();
						float endY = event.getY();		    
						if (Math.abs(startX-endX)<40 && Math.abs(startY-endY)<40) 
						{
							// callback on balloon tap.                  
							onBalloonTap(getCurrentFocusedIndex(), currentFocusedItem);               
						}               
						return true;            
					}         
				}         
				// Actions other than DOWN and UP are not consumed.
				return false;      
			}   
		};        
	}         
	
	/**
	 * The item whose balloon is shown, or null when none is; onTap and setFocus set it, and
	 * hideBalloon clears it.
	 */
	private Item currentFocusedItem;

	public Item getFocus() 
	{      
		return currentFocusedItem;      
	}         
	
	/** Change the item whose balloon view is currently being displayed. */  

	@Override   
	public void setFocus(Item item) 
	{      
		// ItemizedOverlay records the focus first, which updates the last focused index read just
		// below.
		super.setFocus(item);	
		
		if (debug) Log.i("MultipleMap", " setting balloon  getLastFocusedIndex "+ getLastFocusedIndex());
		// Copies ItemizedOverlay's last focused index into currentFocusedIndex, so the touch
		// callback reports the index that onTap stored.
		setCurrentFocusedIndex(getLastFocusedIndex());
	
		currentFocusedItem = item;   
		if (debug) Log.i("MultipleMap", " setting balloon  currentFocusedItem "+currentFocusedItem);		
		// A null item hides the balloon; any other item is shown in the balloon at its position.
		if(currentFocusedItem == null)
		{
			hideBalloon();
		}
		else
		{
			createAndDisplayBalloonOverlay(myLocalMarker, myLocalBubble, moreInfoBubble, accuracy); 
		}
		
	}   
	
	
	/**
	 * Type 0 shows the progress block and gives the battery text one colour; any other value hides
	 * the block and uses the light grey colour. Nothing happens until some balloon has set both
	 * static widgets.
	 */
	public static void changeDisplayUnit(int type)
	{	
		
		Log.d(TAG, "changeDisplayUnit onlyLocatorModel.getRefreshRequest() type "+ type);
		if (balloon_more_overlay_progress_block_layout != null && ballon_item_battery != null)
		{
			if (type==0)
			{
				balloon_more_overlay_progress_block_layout.setVisibility(View.VISIBLE);
				ballon_item_battery.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
			}				  
			else
			{				
				balloon_more_overlay_progress_block_layout.setVisibility(View.GONE);
				ballon_item_battery.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColor));
				
	        }			  		       	   
		} 
		
	}

	/**
	 * Shared by the function dialog so that cancelling it dismisses it.
	 */
	android.content.DialogInterface.OnCancelListener allCancelListener =
		 new DialogInterface.OnCancelListener() {

		  public void onCancel(DialogInterface dialog) {

		    dialog.dismiss();
		  }
	};
	
	/**
	 * Loads the locator by locatorId and chooses one of three string-array menus from its OOO
	 * field and its tracker's control type. While a refresh is pending it drops some entries, then
	 * shows the menu as a dialog. Its choices send a command, open the history or settings
	 * screens, or toggle security mode.
	 */
	private void displayFunctions() 
	{
		if (debug) Log.d(TAG, "mContext  " + mContext);			
		// Closed in the finally block once the dialog is shown; the dialog's click handler opens
		// its own DBMgr.
		final DBMgr myDb = new DBMgr(mContext);				
		final String[] items;
		try
		{
			if (debug) Log.d(TAG, "this.locatorId "+ this.locatorId);
			
			final LocatorModel oneSingleData = myDb.getLocatorModel(locatorId);
			if (debug) Log.d(TAG, "oneSingleData  " + oneSingleData);
			// If no locator row is found, no dialog is shown.
			if (oneSingleData != null)
			{	
			    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
			    
			    TrackerModel finalOnlyTrackerModel = null;
			    boolean noSecurity = false;
			    // A failed tracker lookup is swallowed, and the tracker stays null.
			    try
	            {
	                finalOnlyTrackerModel = myDb.getTrackerModelByLocatorId(oneSingleData.get_id());
	            }
	            catch (Exception e)
	            {
	            }
	            
			    if (oneSingleData.getLocatorOOO().equals("0"))
                {
                    items = mContext.getResources().getStringArray(R.array.locator_power_off_functions);
                    noSecurity = true;
                }                    
                else
                {                    
                    if (debug) Log.d(TAG, "onItemClick admin"+ finalOnlyTrackerModel.getC_Tracker_admin());
                    if (debug) Log.d(TAG, "onItemClick control"+ finalOnlyTrackerModel.getC_Tracker_control_type());
                    // The literal is compared first, so a null control type does not throw here;
                    // the types 4, 5, 0 and 1 share the tracker menu.
                    if ("4".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) ||
                            "5".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) ||
                            "0".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) ||
                            "1".equals(finalOnlyTrackerModel.getC_Tracker_control_type()))
                    {
                        items = mContext.getResources().getStringArray(R.array.locator_functions_tracker);
                        noSecurity = true;
                    }
                    else
                    {                        
                        items = mContext.getResources().getStringArray(R.array.locator_functions);
                        // Status 0 puts the start-security title in the first menu slot; any other
                        // status puts the stop-security title there.
                        if (oneSingleData.getStatusInt()==0)
                        {                            
                            items[0] = mContext.getString(R.string.common_data_start_security_title);
                        }
                        else
                        {                            
                            items[0] = mContext.getString(R.string.common_data_stop_security_title);
                        }
                    }                    
                }
			    
			    String[] tmpItems;
			    if (oneSingleData.getRefreshRequest().equals("1"))
			    {
			        if (noSecurity)
			        {
			            tmpItems = new String[items.length-1];
			        }
			        else
			        {                            
			            tmpItems = new String[items.length-2];
			        }	
			        
			        // j counts the kept entries, so they are packed in order without gaps.
			        int j=0;
			        for (int i=0; i < items.length; i++)
			        {
			            if (!items[i].equals(mContext.getString(R.string.item_array_renew)) &&
			                    !items[i].equals(mContext.getString(R.string.common_data_start_security_title)) &&  
			                    !items[i].equals(mContext.getString(R.string.common_data_stop_security_title)))
			            {			                
			                tmpItems[j] = items[i];
			                j++;
			            }			            
			        }
			    }
			    else
			    {
			        tmpItems = items;
			    }			    
			    // Copied into a final variable so that the anonymous click listener can read it.
			    final String[] filterItems = tmpItems;
			    
			    if (debug) Log.d(TAG, "onItemClick position"+ filterItems.length);
			    
			    builder.setTitle(oneSingleData.getName());
		    // The handler matches the chosen entry by its label text, not its position, because
		    // filtering shifts the positions.
		    builder.setItems(filterItems, new DialogInterface.OnClickListener()
		    { 
		      public void onClick(DialogInterface dialog, int which) 
		      {    
			        if (debug) Log.d(TAG, "longClick on " + which + " " + filterItems[which]);		           			         
				    Intent oneIntent = new Intent();									    
				    Bundle oneBundle = new Bundle();	
				    					
				    // Closed in this handler's finally block after the chosen action runs.
				    final DBMgr myDB = new DBMgr(mContext);	
				    final LocatorUtils lu = new LocatorUtils(mContext);
		    
				    try
				    {				        
		                sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		    
					    if (filterItems[which].toString().equals(mContext.getString(R.string.item_array_renew)))
					    {
					        // Unless the user has ticked the confirmation preference before, a
					        // confirmation dialog is shown before the command is sent.
					        Boolean bConfirm = sharePref.getBoolean(
					                mContext.getString(R.string.pref_locator_dialogconfirm), false);
					        if(!bConfirm) {
					            // ask for confirmation first and remember the user's choice
					            MessageDialog mDialog = new MessageDialog(mContext);
					            // Saves the checkbox state first, so a ticked box skips the
					            // confirmation next time; it then sends the command and shows the
					            // progress block.
					            mDialog.positiveButton = new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                    sharePref.edit().putBoolean(
					                            mContext.getString(R.string.pref_locator_dialogconfirm),
					                            mDialog.getDialogConfirm.isChecked()).commit();
					                    sendSingleCommand(oneSingleData);
					                    changeDisplayUnit(0);
					                }
					            };
					            mDialog.buildConfirmDialog();
					            mDialog.show();
					        } else {

	                             // The confirmation was already given, so the command is sent at
	                             // once and the progress block is shown.
	                             sendSingleCommand(oneSingleData);
	                             changeDisplayUnit(0);
					        }   
					    }
				        else if (filterItems[which].toString().equals(mContext.getString(R.string.item_array_logs)))
				        {
				            
				            Intent oneIntentOO = new Intent();
				            
				            // Opens the history screen for this locator; the no-history flag keeps
				            // it off the back stack once the user leaves it.
				            oneIntentOO.setClass(mContext, LocatorHistory.class);
				            oneIntentOO.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			                 
				            Bundle oneBundleOO = new Bundle();								        
				            
				                                                               
					        oneBundleOO.putLong(mContext.getString(R.string.add_single_locator_id), oneSingleData.get_id());        
					        oneIntentOO.putExtras(oneBundleOO);						        
							mContext.startActivity(oneIntentOO);
				        }
				        else if (filterItems[which].toString().equals(mContext.getString(R.string.item_array_locator_settings)))
				        {	    				           
		                    // Opens the settings screen with this locator's id, clearing any
		                    // activities above an existing instance.
		                    oneIntent.setClass(mContext, LocatorSetting.class);	   			          
		    				oneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			            				         
		    				oneBundle.putLong(mContext.getString(R.string.add_single_locator_id), oneSingleData.get_id());	    				  			
		                    oneIntent.putExtras(oneBundle);
		                    mContext.startActivity(oneIntent);
				        }				       
				        else if (filterItems[which].toString().equals(mContext.getString(R.string.common_data_start_security_title)))
				        {		                    
                            // The progress block is shown only when LocatorUtils reports that the
                            // security change went ahead.
                            boolean actual = lu.changingSecurityMode(oneSingleData);
                            if (actual)
                            {                                
                                changeDisplayUnit(0);
                            }
                        }
				        else if (filterItems[which].toString().equals(mContext.getString(R.string.common_data_stop_security_title)))
				        {
	                        boolean actual = lu.changingSecurityMode(oneSingleData);
                            if (actual)
                            {                                
                                changeDisplayUnit(0);
                            }
                        }
				    }
					catch(Exception e)
					{
						Log.e(TAG, "onlongclick error "+ e.toString());
					}
				    finally
				    {				    
				    	myDB.close();
				    }		
		 }
		    });
		    // Builds and shows the dialog; cancelling it goes through the shared listener.
		    builder.setOnCancelListener(allCancelListener).create().show();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "displayFunctions error "+ e.toString());
		}
		finally
		{	
			// Closes the helper opened for the menu lookup, whether or not the dialog was shown.
			myDb.close();
		}	
	}
	
	/** Create the balloon view, if necessary, set the data of the focused item
	 * and display the view at the item's position on the map. */
	private boolean createAndDisplayBalloonOverlay(int myMarker, int myBubble, boolean addMoreInfoBubble, float thisAccuracy) 
	{           
		boolean isRecycled = false;   
		try
		{ 
			if (debug) Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay start");
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay accuracy"+thisAccuracy);
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay moreInfo"+addMoreInfoBubble);		
			// The view and its listeners are built only once; later calls reuse them.
			if(balloonView == null) 
			{         
				balloonView = createBalloonOverlayView(thisAccuracy);              
				Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay balloonView "+balloonView);
				clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
				
				Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay clickRegion "+clickRegion);			
				
				try
				{
					// These static references are reassigned whenever any overlay builds its
					// balloon or opens its function dialog, so `changeDisplayUnit` affects only
					// that balloon.
					balloon_more_overlay_progress_block_layout = (RelativeLayout) balloonView.findViewById(R.id.balloon_more_overlay_progress_block_layout);
					ballon_item_battery = (TextView) balloonView.findViewById(R.id.ballon_item_battery);
					balloon_batterIV = (ImageView) balloonView.findViewById(R.id.balloon_batterIV);	
				}
				catch(Exception e)
				{
					Log.e("MultiMap", "error in  balloon_more_overlay_progress_block_layout "+ e.toString());			
				}
				
				Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay balloon_more_overlay_progress_block_layout "+balloon_more_overlay_progress_block_layout);
				
				// The click and long-press listeners are attached only when both the click region
				// and the progress block exist in the layout.
				if (clickRegion != null && balloon_more_overlay_progress_block_layout != null)
				{						
					clickRegion.setOnLongClickListener(new View.OnLongClickListener() 
					{
						public boolean onLongClick(View clickRegion) 
						{
								// Points the static widgets back at this balloon before opening
								// the menu, so a later changeDisplayUnit call affects this
								// balloon.
								balloon_more_overlay_progress_block_layout = (RelativeLayout) balloonView.findViewById(R.id.balloon_more_overlay_progress_block_layout);
								ballon_item_battery = (TextView) balloonView.findViewById(R.id.ballon_item_battery);
								balloon_batterIV = (ImageView) balloonView.findViewById(R.id.balloon_batterIV);
								displayFunctions();
							return true;
						}
					});					
					// The locator id is captured when the listener is created.
					final long myLocalLocatorId = locatorId;
					
					clickRegion.setOnClickListener(new View.OnClickListener() 
					{

						@Override
						public void onClick(View arg0) {

							// Opens the detail screen when the alarm status is 0, the alarm is not
							// accepted, the status is 2, or the last SMS report type is 2;
							// otherwise it opens the alarm map. Any failed lookup is swallowed,
							// and no screen opens.
							DBMgr db = new DBMgr(mContext);
							try
					    	{
									LocatorModel oneLM = db.getLocatorModel(myLocalLocatorId);
									
					    		boolean normalTrackerHasAlarm = false;
					    		SMSLogsModel smsModel = db.getlocatorLastSMSLogModelBySMSLogId(oneLM.getLastSmslogId(), mContext);
					    		if (smsModel.getReport_type().equals("2"))
					    			normalTrackerHasAlarm = true;

								if (oneLM.getAlarm_status().equals("0") || oneLM.getAcceptAlarm().equals("0")
										|| oneLM.getStatusInt() == 2
										|| normalTrackerHasAlarm)
								{

									Intent singleLocatorIntent = new Intent(mContext, LocatorSingleInfo.class);
									singleLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									singleLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									singleLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									long locatorId = myLocalLocatorId;
									Bundle oneBund = new Bundle();
									oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
									// The waiting-status and criteria extras are passed as the
									// string false, not as booleans.
									oneBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
									oneBund.putString(mContext.getString(R.string.adding_criteria), "false");

									Log.d(TAG, "onItemClick id"+ mContext.getString(R.string.report_location_locator_id));
									singleLocatorIntent.putExtras(oneBund);
									mContext.startActivity(singleLocatorIntent);
								}
								else
								{
									Intent alarmIntent = new Intent(mContext, EfficientDBAlarmMap.class);
									alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// NEW_TASK is added because the start comes from a view
									// context rather than from inside an activity method.
									alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									Bundle bundle = new Bundle();
									bundle.putString(mContext.getString(R.string.report_location_locator_id), String.valueOf(oneLM.get_id()));
									bundle.putString(mContext.getString(R.string.report_location_displayTop), "true");
									bundle.putString(mContext.getString(R.string.report_location_alarm), "true");
									alarmIntent.putExtras(bundle);
									mContext.startActivity(alarmIntent);
									Log.d(TAG, " sending sending alarm activity");

									// The security status preference is set to 1 only on the
									// alarm-map path.
									sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
									sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status),
											"1").commit();

								}

					    	}
					    	catch(Exception e)
					    	{
					    	}
					    	finally
					    	{
					    		db.close();
					    	}
						}						
					});					
				}	
				// The close button only hides the balloon; the view stays attached to the map for
				// reuse.
				closeRegion = balloonView.findViewById(R.id.balloon_close);
				
				Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay closeRegion "+closeRegion);		
				Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay balloonView "+balloonView);
				if (closeRegion != null) 
				{
					closeRegion.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							hideBalloon();
						}
					});
				}
				// A freshly built view still has to be added to the map below.
				isRecycled=false;
			} 
			else 
			{
				// An existing view is already a child of the map and only needs new layout params.
				isRecycled=true;
			}
	
			// Set the GONE before adding the view to the map.         
			balloonView.setVisibility(View.GONE);
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay balloonView GONE "+balloonView);     
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay mapView "+mapView);
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay currentFocusedItem "+currentFocusedItem);
			// The balloon's content is filled only when there is a focused item.
			if (currentFocusedItem!=null)
				balloonView.setData(currentFocusedItem);
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay currentFocusedItem "+currentFocusedItem);
			
			// The focused item's point anchors the balloon; with BOTTOM_CENTER the balloon's
			// bottom centre sits on that point.
			GeoPoint point = currentFocusedItem.getPoint();
			
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay point "+point); 
			// The offset is 0, for now.         
			MapView.LayoutParams params = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, 
					MapView.LayoutParams.WRAP_CONTENT, 
					point,
					MapView.LayoutParams.BOTTOM_CENTER); 
			// Mode 0 is MapView.LayoutParams.MODE_MAP, so the view is placed by the GeoPoint and
			// moves with the map.
			params.mode = 0;         

			// display the view         
			balloonView.setVisibility(View.VISIBLE);      
			Log.d("BalloonItemizedOverlay", "createAndDisplayBalloonOverlay balloonView  VISIBLE"+balloonView); 
			// A reused view only gets new params; a new one is added to the map once, so no second
			// copy is ever attached.
			if (isRecycled)          
			{            
				balloonView.setLayoutParams(params);         
			} 
			else 
			{            
				mapView.addView(balloonView, params);         
			}   
		}
		catch(Exception e)
		{
			// Errors are logged under a separate tag, and the method still returns the flag.
			Log.e("MultiMap", "error in  createAndDisplayBalloonOverlay "+e.toString());
		}
		
		
		
		return isRecycled;  
	}   

	/**
	 * Reported to onBalloonTap; onTap and setFocus set it.
	 */
	private int currentFocusedIndex; 
	public void setCurrentFocusedIndex(int theIndex)
	{
		this.currentFocusedIndex = theIndex;
	}
	
	public int getCurrentFocusedIndex()
	{
		return currentFocusedIndex;
	} 

	/**
	 * Builds a type 0 command addressed to the locator's phone, copying its G-sensor, interval,
	 * reaction time, quick-location and shake settings and its id. LocatorUtils fills in the
	 * details, the command is sent, and the locator is then marked with refresh request 1.
	 */
	private void sendSingleCommand(LocatorModel oneSingleData) 
	{			
		LocatorUtils lu = new LocatorUtils(mContext);
		
		SendCommandUtils scu = new SendCommandUtils(mContext);
		
		CommandModel oneCM = new CommandModel();
		
		oneCM.setPhoneNumber(oneSingleData.getPhone());
		oneCM.setType(0);
		oneCM.setReceiverNumber(oneSingleData.getPhone());								        
        oneCM.setgSensor(oneSingleData.getLocatorGSensor());
        oneCM.setTrackInterval(oneSingleData.getInterval());
        oneCM.setAlarmDelayTime(oneSingleData.getReactionTime());
        oneCM.setQuickLocation(oneSingleData.getQuickLocation());
        oneCM.setLocatorId(oneSingleData.get_id());
        oneCM.setShakeFlag(oneSingleData.getShakeFlag());
        
        if (debug) Log.d(TAG, "onlyLocatorModel.getLocatorGSensor() "+oneSingleData.getLocatorGSensor());				        
		if (debug) Log.d(TAG, "onlyLocatorModel.getInterval() "+oneSingleData.getInterval());       
		oneCM.setLocatorId(oneSingleData.get_id());
		// The model returned by getCommandDetails replaces the one built above, and that returned
		// model is the one sent.
		oneCM = lu.getCommandDetails(oneCM);		
		
		scu.sendOneCommand(oneCM);
		
		DBMgr localDB = new DBMgr(mContext);						
		try
		{
			// The in-memory model changes even if the database update fails; that failure is only
			// logged. The next menu then leaves out the renew and security entries.
			oneSingleData.setRefreshRequest("1");
			localDB.updateLocator(oneSingleData);				        	
		}
		catch(Exception e)
		{
			Log.e(TAG, " update Locator refreshing request error "+e.toString());				        	
		}
		finally
		{
			localDB.close();
		}
	}

}
