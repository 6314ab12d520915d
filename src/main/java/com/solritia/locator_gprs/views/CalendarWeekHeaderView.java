/*
 * Shows one weekday label above the calendar grid by inflating a header layout and writing the
 * name given to setHeaderName into its text view. setEnabled and setHeaderTextColor pass state and
 * color straight through to that text view.
 */
package com.solritia.locator_gprs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;

public class CalendarWeekHeaderView extends LinearLayout 
{  	 
	private String mHeaderName;
	private TextView mTextView;

	public CalendarWeekHeaderView(Context context) 
	{
		this(context, null);
	}

	public CalendarWeekHeaderView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public CalendarWeekHeaderView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs);

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_week_header_view, this, true);

		mTextView = (TextView) findViewById(R.id.calendar_week_header_TextView);

		// Mirrors an inherited disabled state onto the label through the setEnabled override.
		if (!isEnabled()) 
		{
			setEnabled(false);
		}
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		mTextView.setEnabled(enabled);
	}

	/**
	 * The name is kept in mHeaderName and then copied to the text view by changeHeaderName.
	 */
	public void setHeaderName(String headerName) 
	{
		mHeaderName = headerName;

		changeHeaderName();
	}

	public void setHeaderTextColor(int colors)
	{
		mTextView.setTextColor(colors);
	}

	private void changeHeaderName() 
	{
		mTextView.setText(mHeaderName);
	}

	public void setRightSepVisible(int visibility) 
	{
	}
}
