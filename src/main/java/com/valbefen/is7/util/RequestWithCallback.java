/*
 * Runs an HTTP request through HttpRequestAsync and, when it finishes, passes any non-null
 * response text to the listener set in initialize, which must be called first.
 */
package com.valbefen.is7.util;

public class RequestWithCallback extends HttpRequestAsync
{
	private RequestFinishedListener mListener;
	
	public void initialize(String url, RequestFinishedListener listener)
	{
		mURL = url;
		mListener = listener;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		try
		{
			if (getResponseData() != null) 
			{
				mListener.onRequestFinished(getResponseData());
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}
}
