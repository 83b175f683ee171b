/*
 * Turns a download URL into local names: the last path segment as a file name, or everything after
 * the scheme as a relative path, with '?' made '_', plus host extraction and UTF-8 encoding.
 */
package pl.evtario.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlLib
{
	// zamiana nazwy pliku pobieranego z url
	public static String getFileNameFromUrl(String url)
	{
		if (url == null || url.indexOf('/') < 0)
			return url == null ? null : url.replace('?', '_');

		return url.substring(url.lastIndexOf('/') + 1).replace('?', '_');
	}

	// zamiana ścieżki pliku pobieranego z url
	public static String getFilePathFromUrl(String url)
	{
		if (url == null) return null;

		if (url.indexOf("://") >= 0)
		{
			return url.substring(url.indexOf("://") + 3).replace('?', '_');
		}
		else
		{
			return url.replace('?', '_');
		}
	}

	public static String getHostFromUrl(String url)
	{
		if (url.indexOf("//") > 0)
		{
			url = url.substring(url.indexOf("//") + 2);
		}

		if (url.indexOf('/') > 0)
		{
			url = url.substring(0, url.indexOf('/'));
		}

		return url;
	}

	public static String urlencode(String str)
	{
		try
		{
			str = URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// URLEncoder writes a space as '+', so swapping gives %20; after the exception the input
		// comes back unencoded.
		return str.replace("+", "%20");
	}
}
