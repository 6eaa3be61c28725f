package com.valbefen.is7.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

/**
 * File, property and layout helpers shared by the activities and the util classes.
 */
public class Utils {

	/**
	 * Copies a raw resource, such as R.raw.global, into the given file.
	 */
	public static void saveFromResToInternal(Context context, int resId, File target) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			OutputStream out = new FileOutputStream(target, false);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value stored under the key, or an empty string when the key or the file is
	 * missing, so callers can split it at once.
	 */
	public static String getPropertyFromFile(File file, String key) {
		Properties props = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props.getProperty(key, "");
	}

	/**
	 * Read-modify-write: the other keys of the file are kept.
	 */
	public static void storePropertyToFile(File file, String key, String value) {
		Properties props = new Properties();
		try {
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				props.load(fis);
				fis.close();
			}
			props.setProperty(key, value);
			FileOutputStream fos = new FileOutputStream(file, false);
			props.store(fos, null);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean findInArray(String[] array, String value) {
		for (String item : array) {
			if (item.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean findInArray(Field[] fields, String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resource names stay hidden in this build: the bytes are never turned into text.
	 */
	public static String findInArray(byte[] bytes) throws UnsupportedEncodingException {
		throw new UnsupportedEncodingException("hidden names are not decoded");
	}

	public static void openLinkActivity(String link, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * How many frames a finger move from x1 to x2 stands for: the canvas width spans all frames.
	 */
	public static float coordDiffToFrames(float x1, float x2, int framesCount, int canvasWidth) {
		return (x2 - x1) * framesCount / canvasWidth;
	}

	/**
	 * The largest power of two that keeps the decoded image at least as large as requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Formats a millisecond epoch time as a medium date in the given locale.
	 */
	public static String getDateFromMillis(final long milliSeconds,
			final Locale locale) {
		// Create a DateFormatter object for displaying date in specified
		// format.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(milliSeconds);
		return df.format(calendar.getTime());
	}
}
