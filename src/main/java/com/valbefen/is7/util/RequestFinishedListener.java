/*
 * Callback that RequestWithCallback calls with a finished request's response text.
 */
package com.valbefen.is7.util;

public interface RequestFinishedListener
{
	void onRequestFinished(String data);
}
