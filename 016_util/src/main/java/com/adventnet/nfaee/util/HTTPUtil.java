package com.adventnet.nfaee.util;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Establish the HTTP(s) Connection with Proxy server Initializes the Connection
 * with the Proxy server with the proxy name,password, Timeout value and exclude
 * host which are exempted from the Proxy Server.
 * 
 * 
 */
public class HTTPUtil {

	/**
	 * The shared instance
	 */
	private static HTTPUtil util = null;
	
	/**
	 * Shares the HTTPBaseUtil singleton, so proxy and timeout changes made here are process-wide.
	 */
	private HTTPBaseUtil baseUtil= null;

	private HTTPUtil() {	
		baseUtil=HTTPBaseUtil.getInstance();
	}

	public static HTTPUtil getInstance() {
		if (util == null) {
			util = new HTTPUtil();
		}
		return util;
	}

	public void init(Properties prop) {
      baseUtil.setProxyToHttpConnection(prop);
	}

	public void setDontProxyFor(String host) {
		baseUtil.setDontProxyFor(host);
	}

	/**
	 * Sets the connection timeout
	 * 
	 * @param timeoutMillis
	 *            The timeout in milliseconds
	 */
	public void setTimeout(int timeoutMillis) {
		baseUtil.setTimeout(timeoutMillis);
	}

	/**
	 * This method will process the forms and headers and make use for doing the
	 * Get request.
	 * 
	 * @param completeURL
	 * @param forms
	 * @param headers
	 * @return
	 * @throws EnterpriseException
	 */
	public HTTPResponse Get(String completeURL, NVPair forms[], NVPair headers[], String context)
			throws EnterpriseException {
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		// Each call opens a new connection. The form pairs are URL-encoded into the query string
		// and any fragment is dropped. Socket errors are wrapped without printing, and every other
		// error is printed and then wrapped.
		try {
			URL reqURL = new URL(completeURL);
			conn = new NetFlowHTTPConnection(reqURL);
			conn.setContext(context);
			rsp = conn.Get((new URL(completeURL)).getFile(), forms, headers);
			return rsp;
		} catch(SocketException s){
			throw new EnterpriseException(s.getMessage(), s);
		}catch (Exception io) {
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(), io);
		}
	}

	/**
	 * this method is used for doing the Post Request to the specified Server
	 * 
	 * @param completeURL
	 * @param forms
	 * @param headers
	 * @return
	 * @throws EnterpriseException
	 */
	public HTTPResponse Post(String completeURL, NVPair forms[], NVPair headers[], String context)
			throws EnterpriseException {
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		// Forms go in the body as url-encoded data, and a Content-type is added when the headers
		// lack one.
		try {
			URL reqURL = new URL(completeURL);
			conn = new NetFlowHTTPConnection(reqURL);
			conn.setContext(context);
			rsp = conn.Post((new URL(completeURL)).getFile(), forms, headers);
			return rsp;
		} catch(SocketException s){
			throw new EnterpriseException(s.getMessage(), s);
		} catch (Exception io) {
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(), io);
		}
	}

	/**
	 * Supports posting a Multipart Form Data request along with file to upload It
	 * sends the request in a chunked manner to send the files
	 * 
	 * @param completeURL
	 * @param forms
	 * @param headers
	 * @param req
	 * @param boundaryStr
	 * @return
	 * @throws EnterpriseException
	 */
	public HTTPResponse PostMultiPartData(String completeURL, NVPair forms[], NVPair headers[], String context,
			HttpServletRequest req, String boundaryStr) throws EnterpriseException {

		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		PrintWriter writer = null;
		HttpOutputStream outStream = null;

		try {
			URL completeReqURL = new URL(completeURL);
			conn = new NetFlowHTTPConnection(completeReqURL);
			conn.setContext(context);

			outStream = new HttpOutputStream();
			// The body is the upload stream, so form pairs travel in the query string, joined with
			// "&" when the URL already holds a "?".
			StringBuilder urlBuild = new StringBuilder(completeURL);
			if (forms != null && forms.length > 0) {
				urlBuild.append(completeURL.indexOf("?") != -1 ? "&" : "?");
				urlBuild.append(conn.nv2query(forms));
			}

			// The request starts before any body bytes exist. The file parts are streamed into
			// outStream afterwards, and the request only completes when that stream is closed.
			rsp = conn.Post((new URL(urlBuild.toString())).getFile(), outStream, headers);

			// Without the multipart marker or a boundary the body stays empty, and the finally
			// block still closes outStream to end the request.
			if ((req.getAttribute("MULTIPART_FORM_REQUEST") == null) || (boundaryStr == null)) {
				return rsp;
			}

			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
			List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();

			for (UploadedFileItem uploadedFileItem : uploadedFileItems) {
				File uploadedFile = uploadedFileItem.getUploadedFile();
				// Every writer wraps the same stream and is not closed in the loop, because
				// closing it would close outStream and end the request. Autoflush keeps the text
				// in order with the raw bytes.
				writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
				addFilePart(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFile,
						uploadedFileItem.getRequestContentType(), writer, outStream, boundaryStr);
			}

			if ((uploadedFileItems != null) && (!uploadedFileItems.isEmpty())) { // Adding Boundary string at the end
																					// of request.
				writer.append("\r\n");
				writer.append("--" + boundaryStr + "--").append("\r\n");
				writer.flush();
			}

		} catch (SocketException s){
			throw new EnterpriseException(s.getMessage(), s);
		} catch (Exception io) {
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(), io);
		} finally {
			try {
				// Closing the writer also closes outStream, so only one of them needs closing.
				if (writer != null) {
					writer.close();
				} else if (outStream != null) {
					outStream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return rsp;
	}

	/**
	 * @param fieldName
	 * @param fileName
	 * @param uploadFile
	 * @param fileContentType
	 * @param writer
	 * @param outputStream
	 * @param boundary
	 * @throws IOException
	 */
	private void addFilePart(String fieldName, String fileName, File uploadFile, String fileContentType,
			PrintWriter writer, HttpOutputStream outputStream, String boundary) throws IOException {

		FileInputStream inputStream = null;

		try {
			// Part headers are flushed through the writer before the raw file bytes go straight to
			// the stream, which keeps them in order. Field and file names are inserted as given.
			writer.append("--" + boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
					.append("\r\n");
			writer.append("Content-Type: " + fileContentType).append("\r\n");
			writer.append("\r\n");
			writer.flush();

			inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.flush();

		} catch (Exception e) {
			// Read errors are printed and not rethrown, so a part may be truncated while the
			// request goes on to the next part.
			e.printStackTrace();

		} finally {
			if (inputStream != null) { // In case of any error also safer to double check for null and close the stream.
				inputStream.close();
			}
		}

	}

}
