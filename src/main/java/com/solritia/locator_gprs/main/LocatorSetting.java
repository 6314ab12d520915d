package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.CropOption;
import com.solritia.locator_gprs.utils.ViewUtils;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.pagers.LocatorSettingPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings pages of one locator (device info, security, tracking permission), started with the
 * locator id under add_single_locator_id. The pages come from LocatorSettingPagerAdapter and are
 * rebuilt on every resume, so changes made on other screens show. The locator picture is picked
 * here: the page's picture opens CHOOSE_LOCATOR_PHOTO, ViewUtils starts the gallery pick
 * (request 1), and the result is cropped and saved as the locator's thumb.
 */
public class LocatorSetting extends Activity implements View.OnClickListener {

	/** Dialog id of the picture source dialog, shown and removed by ViewUtils too. */
	public static final int CHOOSE_LOCATOR_PHOTO = 1;

	/** Request code of the gallery pick that ViewUtils starts. */
	private static final int PICK_LOCATOR_PHOTO = 1;
	private static final int CROP_LOCATOR_PHOTO = 2;
	/** Side in pixels of the saved thumb. */
	private static final int THUMB_SIZE = 150;

	private String TAG = "LocatorSetting";
	private boolean debug = true;
	private Context mContext;
	private long locatorId = -1;

	private ViewPager pager;
	private TitlePageIndicator indicator;
	private LocatorSettingPagerAdapter adapter;

	private ImageButton title_top_back_button;
	private TextView title_top_headingTV;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locator_settings);
		mContext = this;

		title_top_headingTV = (TextView) findViewById(R.id.title_top_headingTV);
		title_top_back_button = (ImageButton) findViewById(R.id.title_top_back_button);
		pager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		title_top_headingTV.setText(getString(R.string.menu_locator_setting_title));
		title_top_back_button.setVisibility(View.VISIBLE);
		title_top_back_button.setOnClickListener(this);
		findViewById(R.id.title_top_setting_button).setVisibility(View.GONE);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			locatorId = extras.getLong(mContext.getString(R.string.add_single_locator_id), -1);
		}
		if (debug) Log.d(TAG, "onCreate locatorId " + locatorId);

		// Without an id there is nothing to set, so the user goes back to LocatorMain.
		if (locatorId < 0) {
			Intent oneI = new Intent(mContext, LocatorMain.class);
			Bundle oneBund = new Bundle();
			oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
			oneI.putExtras(oneBund);
			oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(oneI);
			this.finish();
		}
	}

	/**
	 * A fresh adapter rereads the locator, so a new name, picture or permission shows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		adapter = new LocatorSettingPagerAdapter(mContext, locatorId);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == CHOOSE_LOCATOR_PHOTO) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View oneView = inflater.inflate(R.layout.edit_picture_layout, null, false);
			// ViewUtils handles both choices; it removes this dialog before opening the gallery.
			ViewUtils vu = new ViewUtils(mContext, locatorId);
			oneView.findViewById(R.id.edit_picture_layout_GalleryLayout).setOnClickListener(vu);
			oneView.findViewById(R.id.edit_picture_layout_CameraLayout).setOnClickListener(vu);
			return new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.common_data_choose_picture_title))
					.setView(oneView)
					.setNegativeButton(R.string.button_values_cancel, closePhotoDialog)
					.setOnCancelListener(cancelPhotoDialog)
					.create();
		}
		return super.onCreateDialog(id);
	}

	DialogInterface.OnClickListener closePhotoDialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeDialog(CHOOSE_LOCATOR_PHOTO);
		}
	};

	DialogInterface.OnCancelListener cancelPhotoDialog = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(CHOOSE_LOCATOR_PHOTO);
		}
	};

	/**
	 * The picked picture goes to a crop activity when the phone has one (the user chooses when
	 * there are several); otherwise it is scaled down and saved as it is. The crop result comes
	 * back as a bitmap under "data".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (debug) Log.d(TAG, "onActivityResult " + requestCode + ".." + resultCode + ".." + data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			if (requestCode == PICK_LOCATOR_PHOTO && data.getData() != null) {
				doCrop(data.getData());
			} else if (requestCode == CROP_LOCATOR_PHOTO && data.getExtras() != null) {
				saveLocatorThumb((Bitmap) data.getExtras().getParcelable("data"));
			}
		} catch (Exception e) {
			Log.e(TAG, "onActivityResult error " + e.toString());
		}
	}

	private void doCrop(Uri pictureUri) throws Exception {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setType("image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(cropIntent, 0);
		if (debug) Log.d(TAG, "doCrop crop apps " + list.size());
		if (list.size() == 0) {
			saveLocatorThumb(decodeThumb(pictureUri));
			return;
		}
		cropIntent.setDataAndType(pictureUri, "image/*");
		cropIntent.putExtra("outputX", THUMB_SIZE);
		cropIntent.putExtra("outputY", THUMB_SIZE);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", true);

		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		for (ResolveInfo res : list) {
			CropOption co = new CropOption();
			co.title = pm.getApplicationLabel(res.activityInfo.applicationInfo);
			co.icon = pm.getApplicationIcon(res.activityInfo.applicationInfo);
			co.appIntent = new Intent(cropIntent);
			co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			cropOptions.add(co);
		}
		if (cropOptions.size() == 1) {
			startActivityForResult(cropOptions.get(0).appIntent, CROP_LOCATOR_PHOTO);
		} else {
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.common_data_crop_title))
					.setAdapter(new CropOptionAdapter(cropOptions), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							startActivityForResult(cropOptions.get(item).appIntent, CROP_LOCATOR_PHOTO);
						}
					})
					.create().show();
		}
	}

	/**
	 * Reads the picture at about THUMB_SIZE, halving the size while it stays at least that big.
	 */
	private Bitmap decodeThumb(Uri pictureUri) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(pictureUri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(pictureUri);
		Bitmap photo = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		return photo;
	}

	/**
	 * Writes the picture to the app's files as locator_<id>.png and stores that path as the
	 * locator's photo path. onResume, which follows, rebuilds the pages with it.
	 */
	private void saveLocatorThumb(Bitmap photo) throws Exception {
		if (photo == null) {
			return;
		}
		File thumbFile = new File(getFilesDir(), "locator_" + locatorId + ".png");
		FileOutputStream out = new FileOutputStream(thumbFile);
		try {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		LocatorModel oneLM = new LocatorModel();
		oneLM.set_id(locatorId);
		oneLM.setPhotoPath(thumbFile.getAbsolutePath());
		DBMgr myDB = new DBMgr(mContext);
		try {
			myDB.updateLocatorThumb(oneLM);
		} finally {
			myDB.close();
		}
		if (debug) Log.d(TAG, "saveLocatorThumb " + thumbFile.getAbsolutePath());
	}

	/**
	 * Rows of the crop app chooser (layout crop_selector).
	 */
	private class CropOptionAdapter extends ArrayAdapter<CropOption> {
		public CropOptionAdapter(ArrayList<CropOption> options) {
			super(mContext, R.layout.crop_selector, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.crop_selector, null);
			}
			CropOption item = getItem(position);
			((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
			return convertView;
		}
	}

	@Override
	public void onClick(View oneView) {
		if (oneView.getId() == R.id.title_top_back_button) {
			finish();
		}
	}
}
