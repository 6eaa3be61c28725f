/*
 * Parses one JSON object into an optional start and end (0 when missing) and a list of frame
 * strings from "framesdata", keeping each string without its first 23 characters. status is true
 * only when that array exists and is not empty.
 */
package com.valbefen.is7.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneDetails {

	String mJson;
	boolean status = false;
	int start, end;

	ArrayList<String> mFramesData;

	public SceneDetails(String json) throws JSONException, NullPointerException {

		mJson = json;
		JSONObject jObj = new JSONObject(mJson);
		start = jObj.optInt("start");
		end = jObj.optInt("end");
		
		JSONArray jFramesArray = jObj.optJSONArray("framesdata");
		
		if (jFramesArray != null) {
			mFramesData = new ArrayList<String>();
			for (int i = 0; i < jFramesArray.length(); ++i) {
				// A frame string shorter than 23 characters throws
				// StringIndexOutOfBoundsException.
				mFramesData.add(i, jFramesArray.getString(i).substring(23));
			}
			if (!mFramesData.isEmpty()) status = true;
		}
	}

	public boolean getStatus() {
		return status;
	}

	public ArrayList<String> getFramesData() {
		// Null when the JSON has no "framesdata" array.
		return mFramesData;
	}
	
	public String getFrameData(int framenumber){
		return mFramesData.get(framenumber);
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "SceneDetails [mJson=" + mJson + "]";
	}
}
