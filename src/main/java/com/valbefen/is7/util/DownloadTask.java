/*
 * Downloads one URL into a file on a background thread, streaming it in 8 KB chunks and publishing
 * progress when the length is known. It returns null on success and an error text otherwise. It
 * takes three strings for execute: the URL, the target directory and the file name. If setHandler
 * and setThread were called before execute, onPostExecute posts the stored Runnable to that
 * ImageView so the caller can reload the file on the UI thread.
 */
package com.valbefen.is7.util;

import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<String, Integer, String> {

	protected PowerManager.WakeLock mWakeLock;
	protected String tag;
	protected Thread thread;
	protected ImageView handler;

	@Override
	protected String doInBackground(String... sUrl) {
		BufferedInputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(sUrl[0]);
			String outputDir = sUrl[1];
			String outputFile = sUrl[2];
			// tag is set to the output file name.
			this.tag = outputFile;
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();

			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			// download the file
			File file = new File(outputDir, outputFile);
			input = new BufferedInputStream(connection.getInputStream());
			// false opens the file for overwrite, so an older file with the same name is replaced.
			output = new FileOutputStream(file, false);

			byte data[] = new byte[8192];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop and drop the partial file when cancelled
				if (isCancelled()) {
					// On cancel the partial file is deleted and null is returned; output is closed
					// in finally.
					input.close();
					file.delete();
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) { // only if total length is known
					// Progress is sent as percent, bytes so far and total. For example, 4096 of
					// 16384 bytes gives 25; total is a long, so total * 100 can't overflow before
					// the cast.
					publishProgress((int) (total * 100 / fileLength),
							(int) total, fileLength);
				}
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			// Any exception becomes the result string, and onPostExecute still posts the Runnable
			// even though the download failed.
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		// A cancelled task also returns null here, but AsyncTask then calls onCancelled instead of
		// onPostExecute, so the Runnable is not posted.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The Runnable is posted only when both the view and the Runnable were set, as
		// setPreviewFrame does; the channel-icon download sets neither.
		if (this.handler != null && this.thread != null)
			this.handler.post(this.thread);
		super.onPostExecute(result);
	}

	public void setHandler(final ImageView obj) {
		this.handler = obj;
	}

	public void setThread(final Thread tr) {
		this.thread = tr;
	}

}
