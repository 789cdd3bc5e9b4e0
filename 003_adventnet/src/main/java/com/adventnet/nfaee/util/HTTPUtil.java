package com.adventnet.nfaee.util;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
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
 * Base Utility for HTTP Requests Handling
 */
public class HTTPUtil
{
	/**
	 * Created on the first getInstance call. Every caller then shares this object and its
	 * baseUtil, so anything passed to init, setDontProxyFor or setTimeout reaches all later
	 * requests made through it.
	 */
	private static HTTPUtil util = null;
	private HTTPBaseUtil baseUtil = null;

	private HTTPUtil()
	{
		baseUtil = HTTPBaseUtil.getInstance();
	}
	
	/**
	 * Returns instance of HTTPUtil class
	 * @return instance of HTTPUtil
	 */
	public static HTTPUtil getInstance()
	{
		if( util == null )
		{
			util = new HTTPUtil();
		}
		return util;
	}
	
	/**
	 * Initializes HTTP Util with required details
	 * @param prop - Properties to be set
	 */
	public void init(Properties prop)
	{
		baseUtil.setProxyToHttpConnection(prop);
	}
	
	/**
	 * Sets dontProxyFor property for connections
	 * @param host - String
	 */
	public void setDontProxyFor(String host)
	{
		baseUtil.setDontProxyFor(host);
	}
	
	/**
	 * Sets timeout value for connections in milliseconds
	 * @param timeoutMillis - long, time in milliseconds
	 */
	public void setTimeout(long timeoutMillis)
	{
		baseUtil.setTimeout(timeoutMillis);
	}
	
	/**
	 * Processes the request using GET method and returns the result
	 * @param completeURL - The remote address where need to receive the result
	 * @param forms - NVPair array for the url parameters
	 * @param headers - NVPair array for the request headers
	 * @param context -	Java object to act as a connection context
	 * @return Result of the GET request
	 * @throws EnterpriseException
	 */
	public HTTPResponse Get( String completeURL, NVPair []forms, NVPair []headers, String context ) throws EnterpriseException
	{
		// Same as the five-argument form with no session cookie.
		return Get( completeURL, forms, headers, context, null );
	}
	
	/**
	 * Processes the request using GET method and returns the result
	 * @param completeURL - The remote address where need to receive the result
	 * @param forms - NVPair array for the url parameters
	 * @param headers - NVPair array for the request headers
	 * @param context -	Java object to act as a connection context
	 * @param sessionCookie - session cookie to be reused
	 * @return Result of the GET request
	 * @throws EnterpriseException
	 */
	public HTTPResponse Get( String completeURL, NVPair []forms, NVPair []headers, String context, Cookie sessionCookie ) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		try
		{
			URL reqURL = new URL( completeURL );
			conn = new NetFlowHTTPConnection(reqURL);
			conn.setContext(context);
			if( sessionCookie != null )
			{
				// The cookie is registered under the same context the connection uses, so this
				// connection sends it.
				CookieModule.addCookie( sessionCookie , context);
			}
			rsp = conn.Get( reqURL.getFile(), forms, headers );
			return rsp;
		}
		catch(SocketException s)
		{
			// Socket failures are wrapped without a printed trace; every other failure is printed,
			// then wrapped. Callers only ever see EnterpriseException.
			throw new EnterpriseException( s.getMessage(), s );
		}
		catch(Exception io)
		{
			io.printStackTrace();
			throw new EnterpriseException( io.getMessage(), io );
		}
	}
	
	/**
	 * Processes the request using POST method and returns the result
	 * @param completeURL - Remote address where need to receive the result
	 * @param forms - NVPair array for url parameters that need to be sent in the request
	 * @param headers - NVPair array for request headers
	 * @param context - Java object to act as a connection context
	 * @return Result of the POST request
	 * @throws EnterpriseException
	 */
	public HTTPResponse Post( String completeURL, NVPair []forms, NVPair []headers, String context ) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		try
		{
			URL reqURL = new URL( completeURL );
			conn = new NetFlowHTTPConnection(reqURL);
			conn.setContext(context);
			rsp = conn.Post( reqURL.getFile(), forms, headers );
			return rsp;
		}
		catch(SocketException s)
		{
			throw new EnterpriseException( s.getMessage(), s );
		}
		catch(Exception io)
		{
			io.printStackTrace();
			throw new EnterpriseException( io.getMessage(), io );
		}
	}
	
	/**
	 * Processes the request using POST method and returns the result,Sends multi part data
	 * @param completeURL - Remote address where need to receive the result
	 * @param forms - NVPair array for url parameters that need to be sent in the request
	 * @param head - NVPair array for request headers
	 * @param context - Java object to act as a connection context
	 * @param req - HttpservletRequest which has multipart data
	 * @param boundary - boundary for multi part data
	 * @return Result of the POST request
	 * @throws EnterpriseException
	 */
	 
	public HTTPResponse PostMultiPartData( String completeURL, NVPair []forms, NVPair []head, String context,HttpServletRequest req,String boundary) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp =null;
		PrintWriter writer=null;
		HttpOutputStream outStream= null ;
		try{
			conn =  new NetFlowHTTPConnection(new URL(completeURL));
			conn.setContext(context);
			outStream= new HttpOutputStream();
			StringBuilder  urlBuild =  new StringBuilder(completeURL);
			if( forms != null && forms.length > 0 ){
				// Query parameters join any existing query: "/x?a=1" becomes "/x?a=1&k=v", while
				// "/x" becomes "/x?k=v".
				urlBuild.append(completeURL.indexOf("?") != -1  ? "&" : "?");  //No I18N
				urlBuild.append( conn.nv2query(forms));
			}
			// The request starts here and the body is written into outStream after this call. The
			// body only ends when the stream is closed in finally.
			rsp = conn.Post(new URL(urlBuild.toString()).getFile(),outStream,head);
			// Parts are written only when the request is marked multipart and a boundary is given;
			// otherwise the stream is closed with an empty body.
			if (req.getAttribute("MULTIPART_FORM_REQUEST")!=null && boundary !=null){
				SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
				List <UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
				for( UploadedFileItem uploadedFileItem : uploadedFileItems ){
					File uploadedFile = uploadedFileItem.getUploadedFile();
					// Each writer wraps the same outStream. Part headers go through the writer and
					// file bytes go straight to the stream, so their order depends on the flush in
					// addFilePart.
					writer= new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8),true); //Imp to Initilaize
					addFilePart(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFile,uploadedFileItem.getRequestContentType(),writer ,outStream,boundary);
				}
				// With no uploaded files, a blank line is written before the closing delimiter.
				if( writer == null ){
					writer= new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8),true); //Imp to Initilaize
					writer.append("\r\n");
				}
				writer.append("--" + boundary + "--").append("\r\n");
				writer.flush();
			}
		}catch(SocketException s){
			throw new EnterpriseException( s.getMessage(), s );
		}catch(Exception io){
			io.printStackTrace();
			throw new EnterpriseException( io.getMessage(), io );
		}
		finally{
			try{
				// Closing the writer also closes outStream beneath it. Without a writer, the
				// stream is closed directly, but only if Post returned a response.
				if( writer != null ){
					writer.close();
				}else if( outStream != null && rsp != null ){
					outStream.close();
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return rsp;
	}
	/**
	 * Writes one part: the delimiter, the headers, a blank line, the raw file bytes and a trailing
	 * CRLF. Failures inside are printed, not thrown; only closing the file can throw.
	 */
	private void addFilePart( String fieldName, String fileName, File uploadFile,String fileContentType,PrintWriter writer,HttpOutputStream outputStream,String boundary) throws IOException{
		FileInputStream inputStream=  null;
		try{
			writer.append("--" + boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append("\r\n"); //No I18N
			writer.append("Content-Type: "+fileContentType).append("\r\n");	//No I18N
			writer.append("\r\n");
			// The headers must reach the stream before the raw bytes written below.
			writer.flush();
			inputStream =  new FileInputStream(uploadFile);
			byte[] buffer = new byte[4096];
			long bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// read returns at most 4096 here, so the cast to int loses nothing.
				outputStream.write(buffer, 0, (int)bytesRead);
			}
			// This CRLF ends the part content before the next delimiter or the closing one.
			outputStream.write("\r\n".getBytes());
			outputStream.flush(); 
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(inputStream !=null){
				inputStream.close();
			}
		}
	}
}
