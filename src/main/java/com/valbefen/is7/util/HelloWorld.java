/*
 * Holds the key strings that DownloadTaskMultiple passes to PkcsCrypt. The constructor starts four
 * and five at fixed defaults and checks for six expected resource names in the generated R
 * classes. Only if all six are found does it build four from resource ids, build five from the
 * app's dex class names and the bytes of a drawable resource, and fill six through getSix. Any
 * exception during that work is printed and leaves whatever had already been assigned.
 */
package com.valbefen.is7.util;

import android.content.Context;

import com.valbefen.is7.R;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HelloWorld 
{
	Context context;
	private String four;
	private String five;
	private List<String> six;

	// Decodes a hex-encoded resource name
	private String convert(final String input)
	{
		String result;

		// This default is returned when hex decoding throws UnsupportedEncodingException.
		result = "1111111111111111";
		try 
		{
			result = Utils.findInArray(PkcsCrypt.hexToBytes(input));
		} 
		catch (UnsupportedEncodingException e1) 
		{
		}

		return result;
	}

	public HelloWorld(Context ctx) 
	{
    	four = "1234123412341234";
    	five = "12345123451234512345123451234512";

		context = ctx;

		final String sDNGP = convert("6170705f6e616d65");
		final String sDNIL = convert("69635f6c61756e63686572");
		final String sDNIR = convert("6275795f676173");
		final String sDNLV = convert("61637469766974795f7363656e65");
		final String sDNAF = convert("66616465696e");
		final String sDNAX = convert("73757266616365");

		// If any name is missing, four and five keep their defaults and six stays null, so
		// getSixTwo then throws.
		if (Utils.findInArray(R.string.class.getFields(), sDNGP) &&
				Utils.findInArray(R.drawable.class.getFields(), sDNIL) &&
				Utils.findInArray(R.drawable.class.getFields(), sDNIR) &&
				Utils.findInArray(R.layout.class.getFields(), sDNLV) &&
				Utils.findInArray(R.anim.class.getFields(), sDNAF) &&
				Utils.findInArray(R.xml.class.getFields(), sDNAX)         ) 
		{

			int sum = 0;
			String cryptdata = "";
			InputStream is;
			byte[] ikey;
			DexFile df;
			String tail = "";

			try 
			{
				// keys are derived from resource ids, the dex class entries and a drawable resource
				four = 
						Integer.toHexString(R.drawable.class.getField(sDNIR).getInt(null) * R.layout.class.getField(sDNLV).getInt(null)) +
						Integer.toHexString(R.anim.class.getField(sDNAF).getInt(null) + R.xml.class.getField(sDNAX).getInt(null));

				df = new DexFile(context.getApplicationContext().getPackageCodePath());
				for (Enumeration<String> entries = df.entries(); entries.hasMoreElements();  )
				{
					final String line = entries.nextElement();
					// Takes the two characters before each name's last character, hex-encodes
					// their bytes and parses the result as a number. For "a.bcd" that is "bc",
					// which gives 0x6263 = 25187 if bytesToHex writes two digits per byte. A name
					// shorter than three characters throws and stops the derivation.
					sum += Integer.parseInt(CryptCode.bytesToHex(line.substring(line.length() - 3, line.length() - 1).getBytes()), 16);
				}
				cryptdata = CryptCode.bytesToHex(String.valueOf(sum).getBytes());

				is = context.getResources().openRawResource(R.drawable.class.getField(sDNIR).getInt(null));

				ikey = new byte[is.available()]; 
				is.read(ikey);
				is.close();
				String convert;
				convert = new String(ikey, "UTF-8");

				tail = CryptCode.bytesToHex(convert.substring(convert.length() - 8, convert.length()).getBytes());

				six = getSix();

				// The middle piece is sized so that five comes out 32 characters long: with a
				// 10-character cryptdata it takes 21 characters of tail from index 1, plus the
				// final "c". tail needs at least 32 - cryptdata.length() characters, or substring
				// throws and five keeps its default.
				five = cryptdata + tail.substring(1, 32 - cryptdata.length()) + "c";
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchFieldException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	public String getFour() 
	{
		return four;
	}

	public String getFive() 
	{
		return five;
	}

	public String getSixTwo() 
	{
		// Returns the time encrypted during construction. six is assigned only in the constructor,
		// so this value stays the same for the instance.
		return six.get(2);
	}

	public List<String> getSix() 
	{
		try 
		{
			// The list holds the hex key, the hex IV and the hex of the current time in
			// milliseconds encrypted with them, in that order. Any exception yields null.
			String key = CryptCode.bytesToHex(CryptCode.generateIv(8));
			String ivHex = CryptCode.bytesToHex(CryptCode.generateIv(16));
			List<String> six = new ArrayList<String>();
			six.add(key);
			six.add(ivHex);
			PkcsCrypt cr = new PkcsCrypt(key, ivHex);
			byte[] enc = cr.encrypt(String.valueOf(System.currentTimeMillis()));
			six.add(CryptCode.bytesToHex(enc));
			return six;
		} 
		catch (NoSuchAlgorithmException e1) 
		{
			e1.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
}
