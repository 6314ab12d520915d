package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solritia.locator_gprs.R;

/**
 * Vertical +/- picker of one int in a range (layout number_picker). The buttons step by one and
 * wrap around at the ends; a value typed into the field counts when it lies in the range.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {
	private String TAG = "NumberPicker";
	private boolean debug = false;

	private EditText timepicker_input;
	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.number_picker, this, true);
		timepicker_input = (EditText) findViewById(R.id.timepicker_input);
		findViewById(R.id.increment).setOnClickListener(this);
		findViewById(R.id.decrement).setOnClickListener(this);
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		setCurrent(mCurrent);
	}

	/**
	 * A value outside the range is moved to the nearer end.
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		timepicker_input.setText(String.valueOf(mCurrent));
	}

	public int getCurrent() {
		try {
			int typed = Integer.parseInt(timepicker_input.getText().toString().trim());
			if (typed >= mStart && typed <= mEnd) {
				mCurrent = typed;
			}
		} catch (NumberFormatException e) {
			if (debug) Log.d(TAG, "getCurrent not a number, keeping " + mCurrent);
		}
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		int next = getCurrent() + (v.getId() == R.id.increment ? 1 : -1);
		if (next > mEnd) {
			next = mStart;
		} else if (next < mStart) {
			next = mEnd;
		}
		setCurrent(next);
	}
}
