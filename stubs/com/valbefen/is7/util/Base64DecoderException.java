/*
 * Stand-in for the Base64 helper's exception that the app's billing utilities came with: thrown
 * when a text is not valid Base64.
 */
package com.valbefen.is7.util;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
