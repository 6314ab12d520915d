/*
 * Keeps a context and the layout inflater service obtained from it in its constructor; the class
 * declares no other behavior.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.view.LayoutInflater;

public class HistoryViewUtils {
	private LayoutInflater inflater;
	private String TAG = "ViewUtils";
	private long locatorId;
	private Context mContext;
	/**
	 * Constructor
	 * 
	 * @param _context
	 */
	public HistoryViewUtils(Context _context) {
		this.mContext = _context;
		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
}
