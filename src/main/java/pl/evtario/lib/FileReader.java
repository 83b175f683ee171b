/*
 * Loads files, streams and raw Android resources fully into memory as bytes, with UTF-8 decoding
 * and JSON parsing layered on top. Every resource path ends in the stream reader, which drains and
 * closes the stream; name-based lookup resolves to an id first. Read and parse failures are
 * printed and returned as null.
 */
package pl.evtario.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileReader {

	/**
	 * Any failure, such as a missing file, is printed and yields null.
	 */
	public static byte[] read(String filename) {
		try {
			return read(new FileInputStream(new File(filename)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies in 10000-byte chunks until read returns -1; a null stream or read error yields null.
	 * The stream is always closed here, so callers must not reuse it.
	 */
	public static byte[] read(InputStream is) {
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		try {
			byte[] buffer = new byte[10000];
			baos = new ByteArrayOutputStream();
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			data = baos.toByteArray();
		} catch (Throwable e) {
			e.printStackTrace();
			data = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Reads file from resource directory.
	 */
	public static byte[] readResource(Context context, int resid) {
		InputStream is = context.getResources().openRawResource(resid);
		return read(is);
	}	
	
	/**
	 * Reads file from resource directory.
	 */
	public static String readResourceAsString(Context context, int resid) {
		byte[] data = readResource(context, resid);
		String str = null;
		try {
			str = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static String readResourceAsString(Context context, String resname) {
		// getIdentifier returns 0 when no raw resource has this name, so an unknown name gives
		// null.
		int id = context.getResources().getIdentifier(resname, "raw", context.getPackageName());
		if(id == 0) {
			return null;
		}
		return readResourceAsString(context, id);
	}

	
	/**
	 * Reads file from resource directory.
	 */
	public static JSONObject readResourceAsJSONObject(Context context, int resid) {
		try {
			String jsonStr = readResourceAsString(context, resid);
			// Malformed JSON raises JSONException, which is printed and turned into a null result.
			return new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads file from resource directory.
	 */
	public static JSONArray readResourceAsJSONArray(Context context, int resid) {
		try {
			String jsonStr = readResourceAsString(context, resid);
			// Text whose top-level value is not an array also throws JSONException here, giving
			// null.
			return new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}	

}
