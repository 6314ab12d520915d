/*
 * Draws one day cell of a month calendar: a button background with the day number on top, which
 * reports its date to an OnDateClickListener when tapped. The constructor receives the month being
 * displayed, stored in curr. Each later setDate or setNoEventDate call assigns the cell's own date
 * and redraws it, hiding the number when the date falls outside that month and styling it by
 * whether an event record was passed. Only the image button listens for clicks, and onClick
 * forwards through notifyChange with the current mDate.
 */
package com.solritia.locator_gprs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;

import java.util.Calendar;

public class CalendarDateView extends LinearLayout implements View.OnClickListener 
{
	private static final String TAG = "CalendarDateView";
	private static final boolean D = false;

	/** The Date this view is representing */
	private Calendar mDate;
	/**
	 * Reference date whose year and month decide which cells show their number; it is set once
	 * from the constructor argument.
	 */
	private Calendar curr;

	private ImageButton mImageButton;
	private TextView mTextView;

	private OnDateClickListener mDateClickListener;

	public interface OnDateClickListener 
	{
		public void onDateClick(CalendarDateView view, Calendar date);
	}

	public CalendarDateView(Context context, Calendar date) 
	{
		this(context, date, null);
	}

	public CalendarDateView(Context context, Calendar date, AttributeSet attrs) 
	{
		this(context, date, attrs, 0);
	}

	public CalendarDateView(Context context, Calendar nowdate, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs);

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_date_view, this, true);

		mImageButton = (ImageButton) findViewById(R.id.calendar_date_ImageButton);
		mImageButton.setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.calendar_date_TextView);
		// Starts as the current time, so a click before any setDate still reports a date.
		mDate = Calendar.getInstance();
		
		curr = nowdate;

		// A disabled state inherited from attributes is pushed to the button and the text through
		// the setEnabled override below.
		if (!isEnabled()) 
		{
			setEnabled(false);
		}
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		mImageButton.setEnabled(enabled);
		mTextView.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.calendar_date_ImageButton:
			notifyChange();
			break;
		}  
	}

	public void setOnDateClickListener(OnDateClickListener listener) 
	{
		mDateClickListener = listener;
	}

	public void setDate(Calendar date, SecurityLogModel events) 
	{
		mDate = date;

		changeDateDraw(events);
	}

	public void setNoEventDate(Calendar date, SecurityLogModel events) 
	{
		mDate = date;

		changeDateDraw(events);
	}

	private void changeDateDraw(SecurityLogModel events) 
	{
		int mDayOfMonth;

		mDayOfMonth = mDate.get(Calendar.DAY_OF_MONTH);

        // only draw days that fall in the shown year and month
		if(mDate.get(Calendar.YEAR) == curr.get(Calendar.YEAR) && mDate.get(Calendar.MONTH) == curr.get(Calendar.MONTH))
		{			
			mTextView.setText(String.valueOf(mDayOfMonth));
			mTextView.setTextColor(getResources().getColor(R.color.CalendarDateTextColor));

			// A non-null event record gives the cell the date drawable and white text (0xFFFFFFFF
			// is opaque white in ARGB), and the button follows the view's enabled state. Without a
			// record the button is disabled, so taps never reach notifyChange.
			if (events != null)
			{			
				mImageButton.setBackgroundResource(R.drawable.calendar_single_date);
				mTextView.setTextColor(0xFFFFFFFF);
				mImageButton.setEnabled(isEnabled());
			}
			else
			{
				mTextView.setTextColor(getResources().getColor(R.color.CalendarDateTextColor));
				mImageButton.setBackgroundColor(getResources().getColor(R.color.calendarBackground));	
				mImageButton.setEnabled(false);				
			}
		}
		else
		{
			// A color of 0 is fully transparent, so out-of-month days keep their text but hide it,
			// and the background and button state are left as they were. For example, a cell for
			// 31 March in a view built for April is hidden.
			mTextView.setTextColor(0);
		}
	}

	public void setDateBackgroundResource(int resid) 
	{
		mImageButton.setBackgroundResource(resid);
	}

	public void setHeaderTextColor(int colors) 
	{
		mTextView.setTextColor(colors);
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void notifyChange() 
	{
		if (mDateClickListener != null) 
		{
			mDateClickListener.onDateClick(this, mDate);
		}
	}
}
