package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;

/**
 * A view representing a MapView marker information balloon.
 *
 * @param <Item> The type of {@link com.google.android.maps.OverlayItem} this view is associated
 * with.
 */

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private boolean debug = false;
	/**
	 * Selects the balloon background in setupView: 0 focused, 1 unfocused, 2 security alarm, 3
	 * pressed.
	 */
	private int myLocalMarker= 0 ;
	private int myLocalBubble= 0 ;
	private boolean moreInfoBubble= false ;
	private String myLocatorPicFilePath = "";
	private String TAG = "BalloonOverlayView";
	private float accuracy = 0;

	/** LinearLayout holding the balloon onScreen (containing all visible stuff) */
	private LinearLayout layout;

	/** TextView containing the title of the marker */
	private TextView title;
	private TextView ballon_item_battery;
	private ImageView ballon_picture;
	private ImageView balloon_batterIV;
	

	/** TextView containing the snippet lines of the marker */
	private TextView snippet;

	/**
	 * Limits the layout width to a Maximum in DiP converted to pixels.
	 */
	private class LimitLinearLayout extends LinearLayout {
		private static final int MAX_WIDTH_DP = 280;
		final float SCALE = getContext().getResources().getDisplayMetrics().density;

		public LimitLinearLayout(Context context) {
			super(context);
		}

		public LimitLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Caps the width at 280 dp. At density 1.5 that is 280*1.5+0.5 = 420.5, truncated to
			// 420 px; the +0.5 rounds to nearest.
			int adjustedMaxWidth = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
			// Takes the narrower of the parent's offer and the cap, and keeps the parent's mode.
			int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);
			int adjustedWidthMeasureSpec =
				MeasureSpec.makeMeasureSpec(adjustedWidth, mode);
			super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset , int myLocalMarker, int myLocalBubble , boolean moreInfoBubble , String myLocatorPicFilePath , float accuracy) {
		super(context);
		this.myLocalMarker = myLocalMarker;
		this.myLocalBubble = myLocalBubble;
		this.moreInfoBubble = moreInfoBubble;
		this.myLocatorPicFilePath = myLocatorPicFilePath;
		this.accuracy = accuracy;
		// Padding is in raw pixels: 10 px on each side, with the caller's bottom offset.
		setPadding(10, 0, 10, balloonBottomOffset);

	if(debug) Log.d("BallonOverLayView", "BalloonOverlayView accuracy "+accuracy);
		
		layout = new LimitLinearLayout(context);
		layout.setVisibility(VISIBLE);

		// setupView assigns title and snippet, so it must run before any setData call.
		setupView(context, layout);
		FrameLayout.LayoutParams params =
			new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	/**
	 * Inflate and initialize all UI elements.
	 * 
	 * @param context - The activity context.
	 * @param parent - The parent view (that this will be added to).
	 */
	protected void setupView(Context context, final ViewGroup parent) {
		View v = null;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			if(!moreInfoBubble){
				if(debug) Log.d("BallonOverLayView", "setUpView "+ accuracy);
				if(debug) Log.d("BallonOverLayView", "setUpView accuracy !=0  "+ (accuracy!= 0));
				// Any nonzero accuracy, compared exactly as a float, picks the GSM layout; zero
				// picks the plain one.
				if(accuracy!= 0){
					v = inflater.inflate(R.layout.balloon_overlay_gsm, parent);
					if(debug) Log.d("BallonOverLayView", "setUpView balloon_overlay_gsm ");
				}else{
					v = inflater.inflate(R.layout.balloon_overlay, parent);
					if(debug) Log.d("BallonOverLayView", "setUpView balloon_overlay ");
				}
			}else{
				 //if yes then we have been asked to change the charactoristics of the bubble
				v = inflater.inflate(R.layout.balloon_more_overlay, parent);
				// Only the "more" layout holds the battery views. In the other layouts these stay
				// null, and setBalloonData then skips the battery split.
				ballon_item_battery = (TextView) v.findViewById(R.id.ballon_item_battery);
				balloon_batterIV = (ImageView) v.findViewById(R.id.balloon_batterIV);
				ballon_picture = (ImageView) v.findViewById(R.id.ballon_picture);
				// A null or empty path falls back to the bundled pic drawable.
				if(ballon_picture!= null&&myLocatorPicFilePath!=null&&!("").equals(myLocatorPicFilePath)){
					Drawable d = Drawable.createFromPath(myLocatorPicFilePath);
					ballon_picture.setBackgroundDrawable(d);
				}else{
					ballon_picture.setBackgroundResource(R.drawable.pic);
				}
			}
			
			if(debug) Log.d("BalloonOverlayView", "starting setupView ");
			// Values outside 0 to 3 keep the background defined in the layout.
			if(myLocalBubble ==1){
				LinearLayout background= (LinearLayout) v.findViewById(R.id.balloon_main_layout);
				background.setBackgroundResource(R.drawable.balloon_overlay_unfocused);
			}else if (myLocalBubble == 0){
				LinearLayout background= (LinearLayout) v.findViewById(R.id.balloon_main_layout);
				background.setBackgroundResource(R.drawable.balloon_overlay_focused);
			}else if (myLocalBubble == 2){
				LinearLayout background= (LinearLayout) v.findViewById(R.id.balloon_main_layout);
				background.setBackgroundResource(R.drawable.locator_security_alarm);
			}else if (myLocalBubble == 3){
				LinearLayout background= (LinearLayout) v.findViewById(R.id.balloon_main_layout);
				background.setBackgroundResource(R.drawable.balloon_bubble_pressed);
			}  
			// Title and snippet are assigned last, so an exception above leaves them null.
			this.title = (TextView) v.findViewById(R.id.balloon_item_title);
			this.snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		} catch (Exception e) {
			Log.e(TAG, "error setupView  background "+e.toString());
		}
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item - The overlay item containing the relevant view data (title
	 * and snippet).
	 */
	public void setData(Item item) {
		// Made visible on every call so a previously hidden balloon shows again.
		layout.setVisibility(VISIBLE);
		setBalloonData(item, layout);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item - The overlay item containing the relevant view data 
	 * (title and snippet). 
	 * @param parent - The parent view that holds the relevant UI elements.
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
		if(debug) Log.d(TAG, " setBalloonData start  ");
		if(debug) Log.d(TAG, " setBalloonData title  "+title);
		if(debug) Log.d(TAG, " setBalloonData snippet "+snippet);
		if(debug) Log.d(TAG, " setBalloonData ballon_item_battery "+ballon_item_battery);
		if(debug) Log.d(TAG, " setBalloonData item.getTitle() "+item.getTitle());
		if(debug) Log.d(TAG, " setBalloonData item.getSnippet() "+item.getSnippet());
		// A null title hides the view and clears its text. Non-null text makes it visible again.
		if(item.getTitle() != null){
			title.setVisibility(View.VISIBLE);
			this.title.setText(item.getTitle());
		}else{
			this.title.setText("");
			title.setVisibility(View.GONE);
		}
		if(debug) Log.d(TAG, " setBalloonData item.getSnippet() "+item.getSnippet());
		if(item.getSnippet() != null){
			if(debug) Log.d(TAG, " setBalloonData item.getSnippet() not null  "+item.getSnippet());
			// Make sure we show it last time it was hidden
			snippet.setVisibility(View.VISIBLE);
			// snippet format: text;battery[;extra]
			if(ballon_item_battery!= null && balloon_batterIV!= null && item.getSnippet() !=null && item.getSnippet().indexOf(";")>=0){
				String[] mySplit = item.getSnippet().split(";");
				this.snippet.setText(mySplit[0]);
				if(debug) Log.d(TAG, " eeee "+mySplit.length);
				try {
					String ooo = mySplit[1];
					if(debug) Log.d(TAG, " ooo "+ooo);
					// A "0" battery with only two fields throws on mySplit[2]. The outer catch
					// then shows "0" as the battery text.
					if("0".equals(ooo)){
						ballon_item_battery.setText(mySplit[2]);
						balloon_batterIV.setImageResource(R.drawable.icon_battery_off);
					}else{
						try {
							if(debug) Log.d(TAG, " myCurrentBattery " +mySplit[1]);
							String myStrBattery = mySplit[1];
							if(debug) Log.d(TAG, " myCurrentBattery " +myStrBattery);
							// The percent sign is stripped before parsing. A non-numeric value
							// reaches the inner catch, which shows the normal icon, and the raw
							// field is still displayed below.
							myStrBattery = myStrBattery.replace("%", "");
							if(debug) Log.d(TAG, " myCurrentBattery " +myStrBattery);
							int myCurrentBattery = Integer.parseInt(myStrBattery);
				
							if(debug) Log.d(TAG, " myCurrentBattery " +myCurrentBattery);
							if(balloon_batterIV != null){
								// 40 and below count as low; 41 and up show the normal icon.
								if(myCurrentBattery <= 40){
									if(debug) Log.d(TAG, " myCurrentBattery "+(myCurrentBattery<=40));
									balloon_batterIV.setImageResource(R.drawable.icon_battery_low);
								}else{
									balloon_batterIV.setImageResource(R.drawable.icon_battery);
								}
							}
						} catch (Exception e2) {
							Log.e(TAG, " ballon_item_battery  inner error "+mySplit[1]);
							balloon_batterIV.setImageResource(R.drawable.icon_battery);
						}
						ballon_item_battery.setText(mySplit[1]);

					}
					
				} catch (Exception e) {
					Log.e(TAG, " ballon_item_battery outter error "+e.toString());
					if(mySplit.length > 1) ballon_item_battery.setText(mySplit[1]);
				}
				// Forces a redraw after the icon changes.
				balloon_batterIV.invalidate();
			}else{
				// Without the battery views or a ';', the whole snippet is shown as is.
				this.snippet.setText(item.getSnippet());
			}
		}
		else {
			this.snippet.setText("");
			this.snippet.setVisibility(View.GONE);
		}
	}
}
