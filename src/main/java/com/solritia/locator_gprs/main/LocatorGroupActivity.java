/*
 * Embeds LocatorHistory inside an ActivityGroup and shows that activity's window view as this
 * activity's content. The static lga exposes the running group to other code and is cleared on
 * destroy only while it still points at this instance. replaceView appends each view to history
 * and displays it, so the latest call decides what is on screen.
 */
package com.solritia.locator_gprs.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LocatorGroupActivity extends ActivityGroup {

	private ArrayList<View> history;
	private String TAG = "LocatorGroupActivity";
	public static LocatorGroupActivity lga; // 用來當作 Activity 別名
	public static final int LISTID = 99;
	private LinearLayout myListTopLayout;

	public LocatorGroupActivity() {
	}

	public LocatorGroupActivity(boolean singleActivityMode) {
		super(singleActivityMode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lga = this;
		history = new ArrayList<View>(); // 儲存 View(Activity) 堆疊
		/*
		 * 讓第一個 View 為 ArrayList起始值，而使用 history.get(0) 取得的是第一個 View，一般為首頁
		 */
		View view = getLocalActivityManager().startActivity("tab3",
				new Intent(this, LocatorHistory.class)
						.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
				.getDecorView();
		// Tags the first view with LISTID (99); LocatorAppSetting uses the same constant negated
		// as an id.
		view.setId(LISTID);
		replaceView(view);
	}

	@Override
	protected void onDestroy() {
		// The check keeps a newer instance's reference from being cleared by an older one's
		// destroy.
		if (lga == this) {
			lga = null;
		}
		super.onDestroy();
	}

	/**
	 * Within this class history only grows; no entry is removed.
	 */
	public void replaceView(View v) {
		Log.i(TAG, "replaceView v.getId() " + v.getId());
		history.add(v);
		setContentView(v); // 顯示最上面的 View
	}

}
