/*
 * Sends a POST to a given URL and, on HTTP 200, reads the XML reply's `cell` element for latitude
 * and longitude. It then looks up an address from those values and stores all three in fields that
 * callers read through the getters once `createIS` returns. `createIS` drives the whole sequence:
 * it makes a new client, executes the request, passes the body stream to `parse`, and shuts the
 * client down whatever happens. Failures are only logged, so the fields keep their earlier values,
 * which start as empty strings.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

public class OpenCellIdRequest {

	private Context mContext = null;

	private String httpResponse = null;
	private InputStream is = null;

	private HttpClient httpclient = null;

	/**
	 * Both timeouts are in milliseconds, so 50 seconds each for connecting and for waiting on
	 * data.
	 */
	private final int SOCKET_TIMEOUT = 50000;
	private final int CONNECTIOM_TIMEOUT = 50000;

	private int httpStatus = -1;

	private String myLat = "";
	private String myLng = "";
	private String myAddress = "";
	/**
	 * Nothing in the request or parsing changes this; only the setter does.
	 */
	private float accuracy = 1500f;

	public OpenCellIdRequest(Context context) {
		mContext = context;
	}

	public String getMyAddress() {
		return myAddress;
	}

	public void setMyAddress(String myAddress) {
		this.myAddress = myAddress;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public String getMyLat() {
		return myLat;
	}

	public void setMyLat(String myLat) {
		this.myLat = myLat;
	}

	public String getMyLng() {
		return myLng;
	}

	public void setMyLng(String myLng) {
		this.myLng = myLng;
	}

	public void parse(InputStream in) {
		String rspLat = "";
		String rspLng = "";
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the root element. The loop then ends at the first end tag it reaches. For
			// `<rsp><cell lat=".." lon=".."/></rsp>`, it reads `cell`, `nextTag` skips to
			// `</cell>`, and the next step hits `</rsp>` and exits.
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {

					continue;
				}
				String name = parser.getName();
				Log.d("OpenCellIdRequest", "name " + name);
				if (name.equals("cell")) {
					rspLat = parser.getAttributeValue("", "lat");
					rspLng = parser.getAttributeValue("", "lon");
					parser.nextTag();
					Log.d("OpenCellIdRequest", "lat " + rspLat);
					Log.d("OpenCellIdRequest", "lon " + rspLng);

					// With several `cell` elements, the last one read wins.
					setMyLat(rspLat);
					setMyLng(rspLng);
				}
			}

			// The address lookup runs only when this response set a latitude.
			if (!rspLat.equals("")) {
				setMyAddress(MapUtils.getAddressFromServerLLOnly(this.mContext,
						rspLat, rspLng));
			}

		} catch (Exception e) {
			Log.d("OpenCellIdRequest", "erro  " + e.toString());
		} finally {
			// Closing happens here whether or not parsing succeeded, so callers of `parse` do not
			// close the stream themselves.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void createIS(String url) {

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTIOM_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		httpclient = new DefaultHttpClient(httpParams);
		HttpPost httpRequest = new HttpPost(url);
		try {
			HttpResponse response = httpclient.execute(httpRequest);
			httpStatus = response.getStatusLine().getStatusCode();
			// Any other status skips parsing and leaves the location fields unchanged.
			if (httpStatus == 200) {

				InputStream is = response.getEntity().getContent();
				if (is != null) {
					parse(is);
				}

			}

		} catch (Exception e) {
			Log.d("OpenCellIdRequest", "erroe  " + e.toString());

		} finally {

			// Each call builds its own client, so shutting down its connection manager frees that
			// call's connections.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}

	}

}
