package com.valbefen.is7.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET of mURL in the background. The body of a 200 answer is kept for getResponseData; any
 * other answer or error leaves it null.
 */
public class HttpRequestAsync extends AsyncTask<String, Integer, Boolean> {

	protected String mURL;
	protected Context mContext;
	private String mResponseData;

	public void initialize(String url, Context context) {
		mURL = url;
		mContext = context;
	}

	public String getResponseData() {
		return mResponseData;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mURL).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			input.close();
			mResponseData = body.toString("UTF-8");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
