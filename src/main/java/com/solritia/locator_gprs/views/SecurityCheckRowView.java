/*
 * Renders one adjustable setting row: a title, the current value chosen from a string list, and
 * left and right arrows that step through that list. Each click changes the list position held in
 * index, updates the shown text and immediately reports the new value to the owning
 * SecurityCheckView through setValues(type, value), which stores it. The type also selects how
 * stored values map to list positions: type 2 runs the list backwards, type 1 folds a four-state
 * status into two entries, and other types use the stored value as the position.
 */
package com.solritia.locator_gprs.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;

public class SecurityCheckRowView extends LinearLayout implements View.OnClickListener 
{
	private final String TAG = SecurityCheckRowView.class.getSimpleName();
	private final boolean debug = false;

	private TextView security_check_rowTitle = null;
	private TextView security_check_rowValue = null;

	private ImageView security_check_row_leftArrow = null;
	private ImageView security_check_row_RightArrow = null;

	private Context mContext = null;
	private String[] myCurrentList = null;
	private SecurityCheckView scv = null;

	/**
	 * Row kind, equal to the row's position in SecurityCheckView; it picks the value mapping here
	 * and the field updated in setValues.
	 */
	private int myType = -1;
	/**
	 * Holds the stored value on entry to the constructor, and after it the position in
	 * myCurrentList being shown.
	 */
	private int index = -1;

	public SecurityCheckRowView(SecurityCheckView tmpScv, Context context, String title, int id, String[] currentList, int type) 
	{
		super(context);

		mContext = context;

		myCurrentList = currentList;
		scv = tmpScv;
		myType = type;
		index = id;

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View oneView = inflater.inflate(R.layout.security_check_row, this, true);

		security_check_rowTitle = (TextView) oneView.findViewById(R.id.security_check_rowTitle);
		security_check_rowValue = (TextView) oneView.findViewById(R.id.security_check_rowValue);

		security_check_row_leftArrow = (ImageView) oneView.findViewById(R.id.security_check_row_leftArrow);
		security_check_row_RightArrow = (ImageView) oneView.findViewById(R.id.security_check_row_RightArrow);

		security_check_row_leftArrow.setOnClickListener(this);
		security_check_row_RightArrow.setOnClickListener(this);

		// setting title
		security_check_rowTitle.setText(title);

		// type 2 lists its values in reverse order
		if(myType == 2)
		{
			// Stored value v is shown at position 2 - v: stored 0 shows entry 2 and index becomes
			// 2, stored 1 stays at 1, and stored 2 shows entry 0. Other values set no text.
			switch(index)
			{
			case 0:
				security_check_rowValue.setText(myCurrentList[2]);
				index = 2;
				break;
			case 1:
				security_check_rowValue.setText(myCurrentList[1]);
				break;				
			case 2:
				security_check_rowValue.setText(myCurrentList[0]);
				index = 0;
				break;
			}
		}
		else if(myType == 1)
		{
			// map the stored moving status (0-3) to an on/off list index
			String currentStatus = String.valueOf(index);		
			
			// Statuses 0 and 1 select entry 1, and statuses 2 and 3 select entry 0; any other
			// value is used unchanged as the position.
			if(currentStatus.equals("0"))
			{
				currentStatus = "1";
			}
			else if(currentStatus.equals("1"))
			{
				currentStatus = "1";
			}
			else if(currentStatus.equals("2"))
			{
				currentStatus = "0";
			}
			else if(currentStatus.equals("3"))
			{
				currentStatus = "0";
			}
			
			index = Integer.parseInt(currentStatus);
			
			security_check_rowValue.setText(myCurrentList[index]);
		}
		else
		{
			security_check_rowValue.setText(myCurrentList[index]);
		}
	}

	/**
	 * These four helpers only swap the arrow image. The arrows keep their listeners, so a click at
	 * an end clamps index back and reports the same value again.
	 */
	private void setLeftDisable()
	{
		Drawable tmpLeft = mContext.getResources().getDrawable(R.drawable.object_arrow_left_disable);
		security_check_row_leftArrow.setImageDrawable(tmpLeft);
	}

	private void setRightDisable()
	{
		Drawable tmpRight = mContext.getResources().getDrawable(R.drawable.object_arrow_disable);
		security_check_row_RightArrow.setImageDrawable(tmpRight);
	}

	private void setLeftEnable()
	{
		Drawable tmpLeft = mContext.getResources().getDrawable(R.drawable.object_arrow_left_anim);
		security_check_row_leftArrow.setImageDrawable(tmpLeft);
	}

	private void setRightEnable()
	{
		Drawable tmpRight = mContext.getResources().getDrawable(R.drawable.object_arrow_right_anim);
		security_check_row_RightArrow.setImageDrawable(tmpRight);
	}

	@Override
	public void onClick(View oneView) 
	{
		if(oneView.getId() == R.id.security_check_row_leftArrow)
		{
			// reversed list
			if(myType == 2)
			{
				// For type 2 the left arrow moves forward through the list, which lowers the
				// stored value.
				index++;		
				
				if(index == myCurrentList.length)
				{
					index = myCurrentList.length - 1;		
					setLeftDisable();
					setRightEnable();
				}
				else
				{
					setRightEnable();
				}				
			}
			else
			{				
				index--;
				
				if(index < 0)
				{
					index = 0;
					setLeftDisable();
					setRightEnable();
				}
				else
				{
					setRightEnable();
				}
			}
			
			if(myType == 2)
			{				
				// Converts the position back to the stored value 2 - index; for example, position
				// 0 sends 2 and shows entry 0.
				switch(index)
				{
					case 0:
						scv.setValues(myType, 2);
						security_check_rowValue.setText(myCurrentList[0]);
						break;
					case 1:
						scv.setValues(myType, 1);
						security_check_rowValue.setText(myCurrentList[index]);
						break;				
					case 2:
						scv.setValues(myType, 0);
						security_check_rowValue.setText(myCurrentList[2]);
						break;
				}
			}
			else if(myType == 1)
			{
				// Type 1 sends the position itself (0 or 1), and SecurityCheckView turns it back
				// into a four-state status.
				security_check_rowValue.setText(myCurrentList[index]);
				scv.setValues(myType, index);
			}
			else			
			{				
				security_check_rowValue.setText(myCurrentList[index]);
				scv.setValues(myType, index);
			}			
		}
		else if(oneView.getId() == R.id.security_check_row_RightArrow)
		{
			// reversed list
			if(myType == 2)
			{
				// For type 2 the right arrow moves back toward the first entry.
				index--;
				
				if(index < 0)
				{
					index = 0;
					setRightDisable();
					setLeftEnable();
				}
				else
				{
					setLeftEnable();
				}
			}
			else
			{				
				index++;
				
				// Stepping past the last entry clamps back and greys out the right arrow; for
				// example, from position 4 in a five-entry list the index stays at 4.
				if(index == myCurrentList.length)
				{	
					index = myCurrentList.length - 1;
					setRightDisable();
					setLeftEnable();
				}
				else
				{
					setLeftEnable();
				}
			}
	
			if(myType == 2)
			{
				switch(index)
				{
					case 0:
						scv.setValues(myType, 2);
						security_check_rowValue.setText(myCurrentList[0]);
						break;
					case 1:
						scv.setValues(myType, 1);
						security_check_rowValue.setText(myCurrentList[index]);
						break;				
					case 2:
						scv.setValues(myType, 0);
						security_check_rowValue.setText(myCurrentList[2]);
						break;
				}
			}
			else
			{
				security_check_rowValue.setText(myCurrentList[index]);
				scv.setValues(myType, index);
			}
		}
	}
}
