/*
 * Extends the HTTPClient library's HTTPConnection so that GET query strings and form POST bodies
 * are URL-encoded with a settable charset, UTF-8 by default. Get and the stream Post strip any
 * fragment from the path, then hand off to setupRequest. The form Post makes sure a
 * form-urlencoded Content-type naming the charset is present. It then passes the encoded pairs as
 * a String body to the inherited Post overload. Call setEncodingCharset before sending, because
 * encoding reads the charset at request time.
 */
package com.adventnet.nfaee.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class NetFlowHTTPConnection extends HTTPConnection
{
	private String encodingCharset = "UTF-8";
	public NetFlowHTTPConnection(URL url) throws Exception
	{
		super(url);
	}
	/**
	 * This method can be used to set the encoding Charset when parsing parameters in a GET/POST request.
	 * @param charset
	 */
	public void setEncodingCharset(final String charset)
	{
		encodingCharset = charset;
	}
	
	public String getEncodingCharset()
	{
		return encodingCharset;
	}
	public HTTPResponse Get(String file, final NVPair[] form_data, final NVPair[] headers)
	throws IOException, ModuleException
	{
		// For "/a#x" with the pair q="a b", the request path becomes "/a?q=a+b". A null or empty
		// query leaves the path as it is.
		file = stripRef(file);
		final String query  = nv2query(form_data);
		if (query != null && query.length() > 0)
			file += "?"+query;
		return setupRequest("GET", file, headers, null, null);
	}
	
	public HTTPResponse Post(final String file, final NVPair[] form_data, NVPair[] headers)
	throws IOException, ModuleException
	{
		// search "Content-type" in headers and add a form-urlencoded one
		// with the configured charset if it is missing.
		int idx=0;
		// headers must not be null. A Content-type found in any letter case is kept unchanged.
		final int len=headers.length;
		for (; idx<len && !headers[idx].getName().equalsIgnoreCase("Content-type");
		idx++)
		{
			//empty
		}

		if (idx == len)
		{
			// Builds a copy one slot longer, so the caller's array is left untouched.
			headers = resizeArray(headers, idx+1);
			headers[idx] = new NVPair("Content-type",
					"application/x-www-form-urlencoded; charset=" + encodingCharset);
		}

		return Post(file, nv2query(form_data), headers);
	}
	
	public HTTPResponse Post(final String file, final HttpOutputStream stream, final NVPair[] headers)
	throws IOException, ModuleException
	{
		return setupRequest("POST", stripRef(file), headers, null, stream);
	}

	/**
	 * Null becomes ""; " /p/q#frag" becomes "/p/q", with whitespace trimmed after the cut.
	 */
	private final String stripRef(final String file)
	{
		if (file == null)
			return "";
		final int hash = file.indexOf('#');
		if (hash != -1)
			return file.substring(0, hash).trim();
		return file.trim();
	}
	
	/**
	 * Copies the smaller of the old length and new_size; any extra slots stay null.
	 */
	private static final NVPair[] resizeArray(final NVPair[] src, final long new_size)
	{
		final NVPair[] tmp = new NVPair[(int)new_size];
		System.arraycopy(src, 0, tmp, 0, (src.length<new_size ? src.length :
			(int)new_size));
		return tmp;
	}
	
	/**
	 * Converts HTTPClient.NVPair to String.
	 */
	public String nv2query(final NVPair[] pairs){
		if (pairs == null)
			return null;
		final StringBuffer qbuf = new StringBuffer();
		for (int idx=0; idx<pairs.length; idx++){
			if (pairs[idx] != null){
				qbuf.append(encodeURL(pairs[idx].getName())+"="+
						encodeURL(pairs[idx].getValue())+"&");
			}
		}
		if (qbuf.length() > 0)
			qbuf.setLength(qbuf.length()-1);
		return qbuf.toString();
	}
	
	/**
	 * Null passes through. An unknown charset name prints the stack trace and returns the value
	 * unencoded.
	 */
	private String encodeURL(final String value) {
		if(value==null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, encodingCharset);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}
		
}
