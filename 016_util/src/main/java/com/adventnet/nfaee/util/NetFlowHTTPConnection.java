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

/**
 * HTTPConnection that URL-encodes form data in a settable charset, UTF-8 by default, and names
 * that charset in the form Content-type.
 */
public class NetFlowHTTPConnection extends HTTPConnection {
	
	private  String encodingCharset = "UTF-8"; 

	/**
	 * Creates a new HTTP Connection to the host and port specified in the URL.
	 */
	public NetFlowHTTPConnection(URL url) throws Exception {
		super(url);
	}

	public void setEncodingCharset(String str) {
		encodingCharset = str;
	}

	public String getEncodingCharset() {
		return encodingCharset;
	}

	public HTTPResponse Get(String fileName, NVPair[] form_data, NVPair[] headers) throws IOException, ModuleException {

		String file = stripRef(fileName);
		String query = nv2query(form_data); // URL-encodes the pairs in the configured charset
		if (null != query && 0 < query.length()) {
			file += "?" + query;
		}
		return setupRequest("GET", file, headers, null, null);
	}

	public HTTPResponse Post(String file, NVPair form_data[], NVPair headers[]) throws IOException, ModuleException {
		// headers must not be null. The Content-type search ignores case.
		int idx = 0, len = headers.length;
		for (; idx < len; idx++) {
			if (headers[idx].getName().equalsIgnoreCase("Content-type")) {
				break;
			}
		}

		if (idx == len) { // Content-type header has not been set
			// Resize headers array to add an element
			headers = resizeArray(headers, idx + 1);
			headers[idx] = new NVPair("Content-type", "application/x-www-form-urlencoded; charset=" + encodingCharset);
		}

		return Post(file, nv2query(form_data), headers);
	}

	public HTTPResponse Post(String file, HttpOutputStream stream, NVPair headers[])
			throws IOException, ModuleException {

		return setupRequest("POST", stripRef(file), headers, null, stream);
	}

	/** strip reference part from URL */
	private final String stripRef(String file) {
		// Drops the fragment and trims, so " /a/b?x=1#top" becomes "/a/b?x=1", and null becomes
		// "".
		if (file == null)
			return "";

		int hash = file.indexOf('#');
		if (hash != -1) {
			file = file.substring(0, hash);
		}
		return file.trim();
	}

	/**
	 * Creates a new array, copies the specified array into it and returns it.
	 * 
	 * @param src
	 *            the source array
	 * @param new_size
	 *            the size of the new array
	 * @return the new array
	 */
	private static final NVPair[] resizeArray(final NVPair[] src, final int new_size) {
		NVPair[] tmp = new NVPair[new_size];
		System.arraycopy(src, 0, tmp, 0, src.length < new_size ? src.length : new_size);
		return tmp;
	}

	/**
	 * Returns a query string (suitable for `GET'ing) constructed from these name/value pairs. The name value pairs are converted to charset encoding. e.g
	 * name1=value1&amp;name2=value2 with all the names and values URLEncoded.
	 * 
	 * @param data
	 *            the name/value pairs
	 * @returns the query string.
	 */
	public String nv2query(NVPair[] data) {
		// Null input gives null, which Get treats as no query.
		if (data == null) {
			return null;
		}

		StringBuffer qbuf = new StringBuffer();

		for (int idx = 0; idx < data.length; idx++) {
			// Null pairs are skipped and the trailing "&" is removed, so [a=1, null, b="x y"]
			// gives "a=1&b=x+y". A null name or value is appended as the text "null".
			if (data[idx] != null) { // support for NVPair being null
				qbuf.append(encodeURL(data[idx].getName()) + "=" + encodeURL(data[idx].getValue()) + "&");
			}
		}

		if (qbuf.length() > 0) {
			qbuf.setLength(qbuf.length() - 1);
		}
		return qbuf.toString();
	}

	private String encodeURL(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, encodingCharset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name leaves the text unencoded.
			e.printStackTrace();
			return str;
		}
	}

}
