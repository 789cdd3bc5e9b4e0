/*
 * Sends HTTP GET, POST and multipart POST requests through one shared instance that passes proxy
 * and timeout settings on to HTTPBaseUtil. Each request method opens a new NetFlowHTTPConnection
 * for the given URL, tags it with the caller's context, and returns the HTTPClient response.
 * Socket failures are rethrown as EnterpriseException; any other exception is printed first and
 * then rethrown the same way. For multipart uploads the request is started with a streamed body,
 * and the uploaded files taken from the servlet request are then written into that stream.
 */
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

public class HTTPUtil
	{
	private static HTTPUtil util=null;
	private HTTPBaseUtil baseUtil = null;
	
	private HTTPUtil()
	{
		baseUtil = HTTPBaseUtil.getInstance();
	}
	/**
	 * The first call creates the instance and later calls return the same object, so settings made
	 * through it apply to every caller.
	 */
	public static HTTPUtil getInstance()
	{
		if(util==null)
		{
			util=new HTTPUtil();
		}		
		return util;
	}
	public void init(Properties prop)
	{
		baseUtil.setProxyToHttpConnection(prop);
	}
	public void setDontProxyFor(String host)
	{
		baseUtil.setDontProxyFor(host);
	}
	public void setTimeout(long timeoutMillis)
	{
		baseUtil.setTimeout(timeoutMillis);
	}
	public HTTPResponse Get(String completeURL,NVPair[] forms,NVPair[] headers,String context) throws EnterpriseException
	{
		return Get(completeURL,forms,headers,context,null);
	}
	
	public HTTPResponse Get(String completeURL,NVPair[] forms,NVPair[] headers,String context,Cookie sessionCookie) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		try 
		{

		 	URL reqURL = new URL(completeURL);
		  	conn = new NetFlowHTTPConnection(reqURL);
		 	conn.setContext(context);
		 	// The cookie is registered under the same context as the connection, which lets this
		 	// request send it. A null cookie adds nothing.
		 	if(sessionCookie != null)
		 	{
		 		CookieModule.addCookie(sessionCookie, context);	
		 	}
			// getFile() returns the path plus any query string of completeURL. The forms are
			// passed separately and are added as query parameters.
			rsp = conn.Get(reqURL.getFile(),forms,headers);
			return rsp;

		}
		catch(SocketException s)
		{
			// Socket errors are wrapped without printing a stack trace, unlike the general case
			// below.
			throw new EnterpriseException(s.getMessage(),s);	
		}
		catch(Exception io)
		{
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(),io);	
		}
		
	}
	
	public HTTPResponse Post(String completeURL,NVPair[] forms,NVPair[] headers,String context) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		try 
		{

		 	URL reqURL = new URL(completeURL);
		  	conn = new NetFlowHTTPConnection(reqURL);
		 	conn.setContext(context);
			rsp = conn.Post(reqURL.getFile(),forms,headers);
			return rsp;

		}
		catch(SocketException s)
		{
			throw new EnterpriseException(s.getMessage(),s);	
		}
		catch(Exception io)
		{
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(),io);	
		}
		
	}
	
	public HTTPResponse PostMultiPartData(String completeURL,NVPair[] forms,NVPair[] head,String context, HttpServletRequest req, String boundary) throws EnterpriseException
	{
		NetFlowHTTPConnection conn = null;
		HTTPResponse rsp = null;
		PrintWriter writer = null;
		HttpOutputStream outStream = null;
		try 
		{
			conn = new NetFlowHTTPConnection(new URL(completeURL));
		 	conn.setContext(context);
		 	outStream = new HttpOutputStream();
			StringBuilder urlBuild = new StringBuilder(completeURL);
			// Append all the forms to the url string
			if(forms != null && forms.length > 0)
			{
				// Check if '?' exists in the url, if exists append '&' else append '?' in the url string
				urlBuild.append(completeURL.indexOf("?") != -1 ? "&" : "?");
				urlBuild.append(conn.nv2query(forms));
			}
		 	// The POST starts with an empty HttpOutputStream. Whatever is written into outStream
		 	// afterwards becomes the body, and the stream must be closed to end the request.
		 	rsp = conn.Post(new URL(urlBuild.toString()).getFile(),outStream,head); 
			// Files are copied only when the incoming request is marked as multipart and a
			// boundary is given. Otherwise the stream is closed at once and an empty body is sent.
			if(req.getAttribute("MULTIPART_FORM_REQUEST") != null && boundary != null)
			{
				SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
				List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
				for(UploadedFileItem uploadedFileItem : uploadedFileItems) 
				{
					File uploadedFile = uploadedFileItem.getUploadedFile();
					// Each file gets a new autoflushing writer over the same outStream. The last
					// writer is reused for the closing delimiter.
					writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
					addFilePart(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFile, uploadedFileItem.getRequestContentType(), writer, outStream, boundary);
				}
				// A writer is created even when there are no files, so the closing delimiter is
				// still written.
				if(writer == null){
					writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
				}
				writer.append("\r\n");
				// For example, the boundary "abc" gives the closing line "--abc--".
				writer.append("--"+boundary+"--").append("\r\n");
				writer.flush();
			}
			else
			{
				outStream.close();
			}
		}
		catch(SocketException s)
		{
			throw new EnterpriseException(s.getMessage(),s);	
		}
		catch(Exception io)
		{
			io.printStackTrace();
			throw new EnterpriseException(io.getMessage(),io);	
		}
		finally
		{
			try
			{
				// Closing the writer also closes outStream, which ends the streamed body.
				if(writer != null)
				{
					writer.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return rsp;
	}  
	/**
	 * Writes one part: a boundary line, Content-Disposition with the field and file names,
	 * Content-Type, a blank line, then the raw file bytes.
	 */
	private void addFilePart(String fieldName, String fileName, File uploadFile, String fileContentType, PrintWriter writer, HttpOutputStream outputStream, String boundary) throws IOException 
	{
        FileInputStream inputStream = null;
        try 
		{

            writer.append("--"+boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + fileName + "\"")
                    .append("\r\n");
            writer.append("Content-Type: "+fileContentType).append("\r\n");
            writer.append("\r\n");
            // The writer is flushed before raw bytes go straight to outputStream, so the part
            // headers stay ahead of the file content.
            writer.flush();
            inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            long bytesRead = -1;
            // read returns -1 at end of file. Each chunk of up to 4096 bytes is written with its
            // actual length.
            while ((bytesRead = inputStream.read(buffer)) != -1) 
			{
                outputStream.write(buffer, 0, (int) bytesRead);
            }
            outputStream.flush();
        } 
		catch(Exception e)
		{
			// Errors are only printed here, so the caller carries on with the next part.
			e.printStackTrace();
		}
		finally
		{
            // Closing the file can still throw an IOException, and that exception reaches
            // PostMultiPartData.
            if (inputStream != null) 
			{
                inputStream.close();
            }
        }
    } 

}
