/*
 * Builds a URL from a base string and query parameters held in a TreeMap, so keys come out sorted
 * and each value of a multi-valued key becomes its own key=value pair. Keys and values are
 * form-encoded as UTF-8, and pairs are joined with "&amp;" for HTML embedding unless htmlEscape is
 * false.
 */
package com.vmware.loginsight.web.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class URLBuilder
{
	String base;
	SortedMap<String, String[]> parameters;
	
	/**
	 * putAll copies the entries into a new sorted map, so later changes to the caller's map are
	 * not seen, though the value arrays themselves are shared.
	 */
	public URLBuilder(String base, Map<String, String[]> parameters)
	{
		this.base = base;
		this.parameters = new TreeMap<String, String[]>();
		this.parameters.putAll(parameters);
	}
	
	/**
	 * Goes through getURL(Map), so the separator is HTML-escaped.
	 */
	public String getURL()
	{
		return getURL(new TreeMap<String, String[]>());
	}
	
	public String getURL(boolean htmlEscape)
	{
	    return getURL(new TreeMap<String, String[]>(), htmlEscape);
	}

	public String getURL(Map<String, String[]> parameters)
	{
		return getURL(parameters, true);
	}
	
	 public String getURL(Map<String, String[]> parameters,boolean htmlEscape)
	 {
		SortedMap<String, String[]> newParams = new TreeMap<String, String[]>();
		newParams.putAll(this.parameters);
		// On a duplicate key, the call's values replace the stored ones. Example: base "/a" with
		// {b:["1","2"], a:["x y"]} gives "/a?a=x+y&amp;b=1&amp;b=2".
		newParams.putAll(parameters);
		StringBuilder url = new StringBuilder();
		boolean isFirst = true;
		url.append(base);
		// The "?" depends on keys, not values: {a:[]} with base "/a" gives "/a?".
		if (newParams.size() > 0) {
			url.append("?");
		}
		try
		{
			for (Map.Entry<String, String[]> entry : newParams.entrySet())
			{
				String encodedKey = URLEncoder.encode(entry.getKey(), "UTF-8");
				for (String value : entry.getValue())
				{
					if (!isFirst) {
						if (htmlEscape) {
							url.append("&amp;");
						} else {
							url.append("&");
						}
					} else {
						isFirst = false;
					}
					String encodedValue = URLEncoder.encode(value, "UTF-8");
					url.append(encodedKey).append("=").append(encodedValue);
				}
			}
		}
		catch (UnsupportedEncodingException
			ex)
		{
			// This will always be supported
		}
		return url.toString();
	}

	
	/**
	 * Returns the internal map itself, so changes made through it affect every later URL.
	 */
	public Map<String, String[]> getParameters()
	{
		return parameters;
	}
}
