/*
 * Lists the device's contacts whose phone number starts with "+886" or "09" and lets the user add
 * one as a tracker of a locator, which is read from the database using the id in the launching
 * intent. onCreate sets up the views and posts DISPLAY_LOADING to mLoadingHandler. The handler
 * shows a progress dialog, builds a ContactsAdapter on a worker thread, and on DISMISS_LOADING
 * binds that adapter to the list and closes the dialog. Tapping a row saves the contact in
 * currentTrackerModel and opens a confirmation dialog. Its positive button normalizes the number,
 * rejects duplicates, sends a command, inserts the tracker row and opens LocatorAdminPage.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LocatorAdminAddPage  extends Activity implements
android.view.View.OnClickListener{

	private String TAG = "LocatorAdminAddPage";
	private boolean debug = true;
	private Button locator_admins_pages_add_manualBTN;
	private ListView locator_admins_pages_add_contactLV;
	private MapView map;
	private TextView title_top_headingTV;
	/**
	 * Stays -1 when the intent has no extras or the id key is missing; it is passed on unchanged
	 * to TrackerManualAdd and LocatorAdminPage.
	 */
	private long locatorId = -1L;
	private Context mContext;
	/**
	 * Null when there were no extras or the database lookup threw. The item-click and confirm
	 * handlers read it without a check.
	 */
	private LocatorModel onlyLocatorModel;
    /**
     * Written by the loader thread and read on the UI thread, both in DISMISS_LOADING and on item
     * clicks. It is null until loading finishes.
     */
    public ContactsAdapter myLocalContactAdapter = null;
    /**
     * Set by the row-click handler just before the confirmation dialog opens; the confirm listener
     * reads it back.
     */
    private TrackerModel currentTrackerModel = null;
    private TelephonyManager tm;
    private ImageView title_top_setting_button;
    private ImageView title_top_back_button;
    private ImageView title_top_setting_line;
    

    /**
     * Static, so the static show and close helpers act on whichever dialog was created last.
     * onDestroy clears it.
     */
    private static ProgressDialog mLoadingDialog;
    public static final int DISPLAY_LOADING = 0x201;
    public static final int DISMISS_LOADING = 0x202;
    private Handler mLoadingHandler ;
    /**
     * The dialog is cancelable, so the back key closes it while contacts are still loading; the
     * listener dismisses it on cancel.
     */
    public void initializeLoadingDialog() {
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * new Handler() with no argument binds to the looper of the calling thread, which is the UI
     * thread when onCreate calls this. showMsg reads mContext when the handler is built, so
     * mContext must be set first, and onCreate does that.
     */
    public void initializeHandler(){
    	try{
    		mLoadingHandler = new Handler() {
        		private String showMsg = mContext
                        .getString(R.string.common_data_loading_data);
    			public void handleMessage(Message msg) {
    				Log.d(TAG, "msg.what = " + msg.what);	
    				try {
    					switch (msg.what) {
    					case DISPLAY_LOADING:
    						showLoadingDialog(showMsg);
    						//now put data to screen
    						Thread pt = new Thread() {
    							public void run() {
    								try {
    									myLocalContactAdapter = new ContactsAdapter(
                                    			mContext);
    								} catch (Exception e) {

    								} finally {
    									// This sits in finally, so DISMISS_LOADING is posted even
    									// when the adapter constructor throws. The dialog still
    									// closes, and the adapter field stays null in that case.
    									Message m = new Message();
    									m.what = DISMISS_LOADING;
    									mLoadingHandler.sendMessage(m);
    								}
    							}
    						};
    						pt.start();
    						break;
    					case DISMISS_LOADING:
    						// If loading failed, setAdapter receives null and the list shows
    						// nothing; the next line guards against that null.
    						locator_admins_pages_add_contactLV.setAdapter(myLocalContactAdapter);
							if (myLocalContactAdapter != null) myLocalContactAdapter.notifyDataSetChanged();
    						closeLoadingDialog();
    						break;

    					}
    				} catch (Exception e) {

    				}
    			}
    		};
    	}catch(Exception e){
    		
    	}
    }

    /**
     * Does nothing when no dialog exists or the dialog is already hidden.
     */
    public static void closeLoadingDialog()
    {
        if(mLoadingDialog != null && mLoadingDialog.isShowing())
        {
        	mLoadingDialog.dismiss();
            mLoadingDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog while this activity still owns its window, then drops the static
        // reference so no later activity reuses it.
        closeLoadingDialog();
        mLoadingDialog = null;
        super.onDestroy();
    }

    /**
     * Precondition: initializeLoadingDialog has already run, because mLoadingDialog is
     * dereferenced here without a null check.
     */
    public static void showLoadingDialog(String fInfo)
    {
        mLoadingDialog.setMessage(fInfo);
        mLoadingDialog.show();
    }
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
                LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
		// locatorId is still -1 at this point, because the extras are only read further down.
		if(debug)Log.d(TAG, "oncreate getting extras locatorId" + locatorId);
		setContentView(R.layout.locator_admins_adding_page);
        initializeLoadingDialog();
        initializeHandler();
		if(debug)Log.d(TAG, "oncreate getting extras locatorId " + mContext.getString(R.string.report_location_locator_id));
		Bundle extras = getIntent().getExtras();
		if(debug)Log.d(TAG, "oncreate getting extras extras " + extras);
		if (extras != null) {
			// getLong falls back to -1 when the key is missing, and getLocatorModel is then asked
			// for -1.
			locatorId = extras.getLong(mContext.getString(R.string.report_location_locator_id),-1);
        	//from database;
        	DBMgr myDb = new DBMgr(mContext);
        	try{
        		if(debug)Log.d(TAG, "oncreate getting extras locatorId" + locatorId);
        		// The database is closed in finally, whether this lookup succeeds or throws.
        		onlyLocatorModel = myDb.getLocatorModel(locatorId);
        		if(debug)Log.d(TAG, "oncreate getting extras onlyLocatorModel " + onlyLocatorModel );
        	}catch(Exception e){
        		if(debug)Log.e(TAG, "oncreate getting extras error " + e.toString());
        	}finally{
        		myDb.close();
        	}
        }
	
	
		locator_admins_pages_add_manualBTN = (Button) findViewById(R.id.locator_admins_pages_add_manualBTN);
		locator_admins_pages_add_manualBTN.setOnClickListener(this);
        title_top_headingTV = (TextView) findViewById(R.id.title_top_headingTV);
        title_top_setting_button = (ImageView) findViewById(R.id.title_top_setting_button);
        title_top_back_button = (ImageView) findViewById(R.id.title_top_back_button);
        title_top_setting_line = (ImageView) findViewById(R.id.title_top_setting_line);
        locator_admins_pages_add_contactLV = (ListView) findViewById(R.id.locator_admins_pages_add_contactLV);
        
        title_top_headingTV.setText(getString(R.string.common_admin_manage_add_title));
        title_top_setting_button.setVisibility(View.GONE);
        title_top_setting_line.setVisibility(View.GONE);
        title_top_back_button.setVisibility(View.VISIBLE);
        title_top_back_button.setOnClickListener(this);
        
        // The position indexes allMyTrackerModelList, which the adapter filled in step with the
        // name and phone lists shown in the row. So the tapped row and the returned model are the
        // same contact.
        locator_admins_pages_add_contactLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
        			long arg3) {
        		if(debug)Log.d(TAG, "onItemClick, position = " + position + ", id = " + arg3);
        		TrackerModel oneSingleData = myLocalContactAdapter.getItem(position);
        		currentTrackerModel = oneSingleData;
        		if(debug)Log.d(TAG, "onItemClick, onlyLocatorModel = " + onlyLocatorModel );
        		if(debug)Log.d(TAG, "onItemClick, onlyLocatorModel.getName() = " + onlyLocatorModel.getName() );
        		if(debug)Log.d(TAG, "onItemClick, oneSingleData = " + oneSingleData);
        		new AlertDialog.Builder(mContext)
        		.setPositiveButton(R.string.button_values_finish, confirmAddingTrackerListener)
        		.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
        		.setTitle(mContext.getString(R.string.common_admin_manage_add_title))
        		.setMessage(mContext.getString(R.string.common_admin_manage_add_text, oneSingleData.getC_Tracker_name(),onlyLocatorModel.getName()))
        		.setIcon(R.drawable.state_warn)
        		.setOnCancelListener(allCancelListener)
        		.create()
        		.show();
        	}      	
        });
        // Loading starts last because the DISMISS_LOADING step uses the list view, which must
        // already be looked up at that point.
        Message m = new Message();
		m.what = DISPLAY_LOADING;
		mLoadingHandler.sendMessage(m);
	}
	
	/**
	 * Positive button of the confirmation dialog. A leading "0" in the contact's number is
	 * replaced with the stored country-code preference, so with prefix "+886" the number
	 * "0912345678" becomes "+886912345678". replaceFirst finds the "0" at index 0 because the
	 * first character was just checked.
	 */
	DialogInterface.OnClickListener confirmAddingTrackerListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);
			try{
				//send Command
				SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
				String preFix = sharePref.getString(mContext.getString(R.string.pref_current_locale_country_code),"");
				// An empty phone string throws here. The catch logs it.
				String tmpFirst = currentTrackerModel.getC_Tracker_phone().substring(0, 1);
				String myFinalPhone = currentTrackerModel.getC_Tracker_phone();
				// replace the leading local "0" with the country code
				if(tmpFirst.equals("0")){
					myFinalPhone = currentTrackerModel.getC_Tracker_phone().replaceFirst(tmpFirst, preFix);
				}
				// The duplicate check uses the normalized number. If the locator already has that
				// number, only the managed "exists" dialog is shown: no command is sent, nothing
				// is inserted and no page is opened.
				if(myDB.checkTrackerExistance(onlyLocatorModel.get_id(), myFinalPhone)){
					showDialog(SHOW_TRACKER_NUMBER_EXISTS);
				}else{
					if(debug)Log.d(TAG, "confirmAddingTrackerListener start locatorId " +locatorId);
					
					SendCommandUtils scu = new SendCommandUtils(mContext);
					CommandModel oneCM = new CommandModel();
					oneCM.setType(3);
					// The command goes to the number as stored in contacts, while the tracker row
					// below stores the normalized myFinalPhone.
					oneCM.setReceiverNumber(currentTrackerModel.getC_Tracker_phone());
					oneCM.setLocatorName(onlyLocatorModel.getName());
					oneCM.setLocatorPhone(onlyLocatorModel.getPhone());
					scu.sendOneCommand(oneCM);
					TrackerModel tm = new TrackerModel();
					tm.setC_Tracker_admin("0");
					tm.setC_Tracker_control_type("0");
					tm.setC_Tracker_alarm_notify("0");
					tm.setC_Tracker_status("1");
					tm.setC_Tracker_locator_id(locatorId);
					tm.setC_Tracker_locator_phone(onlyLocatorModel.getPhone());
					tm.setC_Tracker_device_type("A");
					tm.setC_Tracker_phone(myFinalPhone);
					tm.setC_Tracker_name(currentTrackerModel.getC_Tracker_name());
					// The sequence is the locator's tracker count read before the insert. With 3
					// existing trackers the new row gets 3.
					tm.setC_Tracker_sequence(myDB.getTrackerCnt(onlyLocatorModel.get_id()));
					tm.setC_Tracker_deleted(0);
					myDB.insertTracker(tm);
			        // Runs only after an insert. The no-history flag keeps the admin page off the
			        // back stack.
			        Intent oneI = new Intent(mContext,LocatorAdminPage.class); 
			        oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        Bundle oneBund = new Bundle();
			        oneBund.putLong(mContext.getString(R.string.report_location_locator_id), locatorId);
			        oneI.putExtras(oneBund);
			        mContext.startActivity(oneI);
				}
			}catch(Exception e){
				Log.e(TAG, "error in  confirmAddingTrackerListener " + e.toString());
			}finally{
				myDB.close();
			}
			// Runs after the try/finally, so the confirmation dialog closes whether the add
			// succeeded, found a duplicate or threw.
			dialog.dismiss();
		}
	};
	
	/**
	 * Negative button: closes the dialog without changing anything.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();	
		}
	};
	
	/**
	 * Back key or a tap outside the dialog: closes it in the same way.
	 */
	DialogInterface.OnCancelListener allCancelListener =  new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}; 
	

	/**
	 * Handles both the header back arrow and the manual-add button. The view id selects the
	 * action.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.title_top_back_button){
			this.finish();
		}else if (view.getId() == R.id.locator_admins_pages_add_manualBTN){
			// Passes the same locator id, under the same resource key, to the manual entry screen.
			Intent oneI= new Intent();
            oneI.setClass(mContext, TrackerManualAdd.class);
   		    Bundle oneBund = new Bundle();
	        oneBund.putLong(mContext.getString(R.string.report_location_locator_id), locatorId);
	        oneI.putExtras(oneBund);
   		    startActivity(oneI);
		}
	}
	
	/**
	 * removeDialog discards the managed dialog instead of just hiding it, so the next showDialog
	 * builds it again through onCreateDialog.
	 */
	DialogInterface.OnClickListener closeLocatorPositiveButton   = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeDialog(SHOW_TRACKER_NUMBER_EXISTS);
		}
	};
	
	/**
	 * Also removes the managed dialog when it is cancelled.
	 */
	DialogInterface.OnCancelListener closeLocatorExistsDialog = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(SHOW_TRACKER_NUMBER_EXISTS);
		}
	};
	/**
	 * Id of the managed "number already exists" dialog, used by showDialog, removeDialog and
	 * onCreateDialog.
	 */
	private final int SHOW_TRACKER_NUMBER_EXISTS = 9;
	/**
	 * Builds the duplicate-number dialog only for id 9; any other id is passed to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return (id == SHOW_TRACKER_NUMBER_EXISTS) ? new AlertDialog.Builder(this)
		            .setTitle(getString(R.string.common_data_tracker_phone_existed_title))
		            .setMessage(mContext
		                    .getString(R.string.common_data_tracker_phone_existed_text))
		            .setPositiveButton(
		                    mContext.getString(R.string.button_values_complete1),
		                    closeLocatorPositiveButton).setCancelable(true)
		            .setOnCancelListener(closeLocatorExistsDialog).create()
		    : super.onCreateDialog(id);
	}
	
	
	DialogInterface.OnCancelListener securityModesCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };
	
	
	/**
	 * Inner class. Its mContext field hides the activity's field of the same name. All loading
	 * happens in the first constructor, which fills parallel lists. For any index, every list
	 * describes the same contact, and getView and getItem read them by position.
	 */
	class ContactsAdapter extends BaseAdapter {

    private String TAG = "LocatorAdminPageContactsAdapter";
    private boolean debug = true;
    /**
     * Keyed by the contact id as a string; a contact whose id is already a key is skipped.
     */
    private HashMap<String, TrackerModel> allMyDataMap = null;
    private TrackerModel tm = null;
    private ArrayList<TrackerModel> allMyTrackerModelList = null;
    private ArrayList<String> myNameList;
    private ArrayList<String> myPhoneList;
    private ArrayList<String> myPhotoList;
    private ArrayList<Long> myContactIdList;
    private LayoutInflater mInflater;
    private Context mContext;
    private ContentResolver mContentResolver;

     /**
      * Queries visible contacts that have a phone number, sorted by localized display name. For
      * each one it looks up a matching number. It keeps the contact only if it is new, has a name,
      * has a non-negative id and has a number starting with "+886" or "09". If an exception
      * occurs, it is logged and the lists keep whatever was gathered before it.
      */
     public ContactsAdapter(Context context) {
            this.mContext = context;
            mContentResolver = this.mContext.getContentResolver();
            Cursor oneCur = null;
	        try {
	            mInflater = LayoutInflater.from(context);
	            allMyDataMap = new HashMap<String, TrackerModel>();
	            myNameList = new ArrayList<String>();
	            myPhoneList = new ArrayList<String>();
	            myPhotoList = new ArrayList<String>();
	            myContactIdList = new ArrayList<Long>();
	            allMyTrackerModelList = new ArrayList<TrackerModel>();
	
	            // Get the base URI for the Contacts table in the Contacts content
	            // provider.
	            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
	            // The selection compares the provider's has_phone_number and in_visible_group
	            // columns with 1.
	            String selection = "has_phone_number='1' AND in_visible_group= '1'";
	            String sortOrder = "display_name COLLATE LOCALIZED ASC";
	            oneCur = mContext.getContentResolver().query(contactUri,
	                    null, selection, null, sortOrder);
	            if(debug)Log.d(TAG, "getContacts cursor " + oneCur);
	            if (oneCur != null) {
	                if(debug)Log.d(TAG, " count " + oneCur.getCount());
	                // if the select has been successful, check if any data were
	                // retrieved
	                if (oneCur.getCount() > 0) {
	                    // collect all data
	                    oneCur.moveToFirst();
	                    // A do-while after moveToFirst works here because the count check
	                    // guarantees at least one row.
	                    do {
	                        tm = new TrackerModel();
	                        long rawContactId = oneCur.getLong(oneCur
	                                .getColumnIndex("_id"));
	                        String photoId = oneCur.getString(oneCur
	                                .getColumnIndex("photo_id"));
	                        String name = oneCur.getString(oneCur
	                                .getColumnIndex("display_name"));                        
	                        // One extra provider query per contact. This is the main cost of the
	                        // constructor and the reason it runs off the UI thread.
	                        String number = queryPhoneNumbers(rawContactId);
	                        if(debug)Log.d(TAG, "rawContactId = " + rawContactId + "...name =" + name+ "...phone = " + number);
	                        if(debug)Log.d(TAG, "photoId = " + photoId);
	                        // check if the name and phone are valid fields
	                        if (!allMyDataMap.containsKey(""+rawContactId) && (number != null)
	                                && (name != null)
	                                && rawContactId > -1
	                                && ( number.startsWith("+886")||  number.startsWith("09")) ) {
	                            // collect name and number
	                            tm.setC_Tracker_profile_id("" + rawContactId);
	                            tm.setC_Tracker_name(name);
	                            tm.setC_Tracker_phone(number);
	                            // collect the photo id and if available save it
	                            // in an ArrayList
	                            if (photoId != null) {
	                                tm.setC_Tracker_photo_id(photoId + "");
	                                myPhotoList.add(photoId);
	                            } else {
	                                // "-1" marks a missing photo. getView parses it to -1, and
	                                // getContactPhoto skips any id that is not positive.
	                                tm.setC_Tracker_photo_id("-1");
	                                myPhotoList.add("-1");
	                            }
	                            // collect id and add to the corresponding
	                            // ArrayLists
	                            myNameList.add(name);
	                            myPhoneList.add(number);
	                            // All five lists grow together, so getCount, based on the name
	                            // list, matches the size of the model list.
	                            myContactIdList.add((Long) rawContactId);
	                            allMyTrackerModelList.add(tm);
	                            allMyDataMap.put(""+rawContactId, tm);
	                        }
	                    } while (oneCur.moveToNext());
	                }
	            }
	        }catch(Exception e){
	            Log.e(TAG, " getContacts error " + e.toString());
	        } finally {
	            if (oneCur != null) {
	                oneCur.close();
	            }
	            // Runs even after an error and reports how many contacts were kept.
	            if(debug)Log.d(TAG, "myNameList=" + myNameList.size()+ "...myPhoneList =" + myPhoneList.size()+ "...allMyDataMap = " + allMyDataMap.size());
	
	        }
     }
     
    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView nameRow;
        TextView phoneRow;
        ImageView photoRow;
    }
    /**
     * Creates the empty name, phone, photo and id lists without querying contacts. The boolean is
     * not read.
     */
    public ContactsAdapter(Context context, boolean initial) {
        this.mContext = context;
        mContentResolver = this.mContext.getContentResolver();

        allMyDataMap = new HashMap<String, TrackerModel>();
        myNameList = new ArrayList<String>();
        myPhoneList = new ArrayList<String>();
        myPhotoList = new ArrayList<String>();
        myContactIdList = new ArrayList<Long>();
    }

    public int getCount() {
        return myNameList.size();
    }

    public TrackerModel getItem(int position) {
        return allMyTrackerModelList.get(position);
    }

    /**
     * The row position itself serves as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when the list passes one in, and inflates contact_entry otherwise. Text
     * comes from the parallel lists at this position. The photo is loaded with a provider query on
     * every bind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        // check existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.contact_entry, null);

            // creates a holder for better performace
            holder = new ViewHolder();
            holder.nameRow = (TextView) convertView
                    .findViewById(R.id.contactEntryName);
            holder.phoneRow = (TextView) convertView
                    .findViewById(R.id.contactEntryPhone);
            holder.photoRow = (ImageView) convertView
                    .findViewById(R.id.contactPhotoIV);

            // bind the holder with the view to avoid finding the child views on
            // every cycle
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

       
        holder.nameRow.setText(myNameList.get(position));
        holder.phoneRow.setText(myPhoneList.get(position));
        if (debug)
            Log.d(TAG,
                    " getView rawContactId : " + myContactIdList.get(position));
        if (debug)
            Log.d(TAG, " getView photoId : " + myPhotoList.get(position));
        if (debug)
            Log.d(TAG, " getView myNameList : " + myNameList.get(position));
        // A photo id of "-1" parses to -1, so no query runs and the generic picture is shown.
        Bitmap oneB = getContactPhoto(Long.parseLong(myPhotoList.get(position)));
        if (debug)
            Log.d(TAG, "oneB = " + (oneB == null));
        // If the contact has a photo, display the image.
        // If no photo, display the generic contact image
        if (oneB != null) {
            holder.photoRow.setImageBitmap(oneB);
        } else {
            holder.photoRow.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.pic));
        }
        return convertView;
    }
    /**
     * Returns the first phone number of the contact that starts with
     * "+886" or "09", or null if there is none.
     */

    private String queryPhoneNumbers(long contactId) {
    	String phoneNo = null;
        // Get all phone numbers of the contact.
        Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId), "data");
        Cursor c = mContentResolver.query(dataUri,
                new String[] { ContactsContract.Contacts.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL }, ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        try {
            if (c != null && c.getCount() > 0 ) {
            	c.moveToFirst();
                // The loop ends either at a break on the first match or when the cursor passes its
                // last row; the cursor is always closed in finally.
                while (!c.isAfterLast()) {
                	String tmpNumber = c.getString(1);
                	if( tmpNumber.startsWith("+886")||  tmpNumber.startsWith("09")){
                		phoneNo = tmpNumber;
                		break;
                	}else{
                		c.moveToNext();
                	}
                }
            }
        }catch(Exception e){
        	Log.e(TAG,"error queryPhoneNumbers"+e.toString());
        } finally {
            if (c != null) {
        		c.close();
            }
        }
        
        return phoneNo;
    }



    /**
     * Treats photoId as a row id in the Data table and reads its PHOTO blob. Returns the decoded
     * bitmap, or null when the id is not positive, the row or blob is missing, the bytes cannot be
     * decoded, or the query throws.
     */
    private Bitmap getContactPhoto(long photoId) {
        Bitmap photoBm = null;
        Cursor photoCursor = null;
        if (debug)
            Log.d(TAG, "getContactPhoto photoId " + photoId);
        if (photoId > 0) {
            try {
                photoCursor = mContext.getContentResolver().query(
                        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                        new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
                if (debug)
                    Log.d(TAG,
                            "getContactPhoto photoCursor " + (photoCursor == null));
                // moveToFirst is false on an empty cursor. A null cursor throws here, and the
                // catch then logs it.
                if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                    if (debug)
                        Log.d(TAG, "getContactPhoto photoCursor here ");
                    byte[] photoData = photoCursor.getBlob(0);
                    if (debug)
                        Log.d(TAG,
                                "getContactPhoto photoCursor photoData "
                                        + (photoData == null));
                    if (photoData != null) {

                        if (debug)
                            Log.d(TAG, "getContactPhoto photoCursor photoData "
                                    + (photoData.length));
                        // decodeByteArray returns null for bytes it cannot decode, and getView
                        // then shows the default picture.
                        photoBm = BitmapFactory.decodeByteArray(photoData, 0,
                                photoData.length, null);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getContactPhoto error " + e.toString());
            } finally {
                if (photoCursor != null)
                    photoCursor.close();
            }
        } else {
            Log.d(TAG, "no pic" + photoId);
        }
        return photoBm;
    }

}

	
	
}
