/*
 * Sends GET, form POST, streamed POST, raw-byte POST and multipart upload requests through the
 * HTTPClient library, and builds login and logout calls on top of them. Each request asks the
 * shared HTTPBaseUtil for a connection for the full URL, sets the connection context, sends only
 * the path and query of that URL, and wraps failures in EnterpriseException. Proxy settings, hosts
 * exempt from the proxy and the timeout are passed straight to that base object through init,
 * setDontProxyFor and setTimeout. Callers reach the class through one lazily created instance from
 * getInstance.
 */
package com.adventnet.nfaee.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.BufferedReader;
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
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static HTTPUtil util = null;
    /**
     * Obtained once in the constructor; connection creation and all proxy and timeout settings are
     * delegated to it.
     */
    private HTTPBaseUtil baseUtil = null;
    private HTTPUtil()
    {
        baseUtil = HTTPBaseUtil.getInstance();
    }
    public static HTTPUtil getInstance()
    {
        if(util == null)
        {
            util = new HTTPUtil();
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
    public void setTimeout(int timeoutMillis)
    {
        baseUtil.setTimeout(timeoutMillis);
    }
    
    public HTTPResponse Post(Long cid, String completeURL, HttpOutputStream outStream,
            NVPair[] headers, String context) throws EnterpriseException
    {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try
        {
            conn.setContext(context);
            rsp = conn.Post(new URL(completeURL).getFile(), outStream, headers);
        }
        catch (SocketException s)
        {
            // Socket errors are wrapped without printing a stack trace; every other exception is
            // printed first and then wrapped.
            throw new EnterpriseException(s.getMessage(), s);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
        return rsp;
    }

    /**
     * Form POST: the name/value pairs in forms are handed to HTTPClient as the request body, with
     * the same URL split and error wrapping as the stream variant.
     */
    public HTTPResponse Post(Long cid, String completeURL, NVPair[] forms,
            NVPair[] headers, String context) throws EnterpriseException
    {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try
        {
            conn.setContext(context);
            rsp = conn.Post(new URL(completeURL).getFile(), forms, headers);
        }
        catch (SocketException s)
        {
            throw new EnterpriseException(s.getMessage(), s);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
        return rsp;
    }

    /**
     * Uploads the files of an incoming multipart servlet request to another URL, re-encoding them
     * as multipart parts separated by the given boundary. Form pairs go into the query string, not
     * the body. The request is started on an empty HttpOutputStream first and the file bytes are
     * written into that stream afterwards. Closing the stream in the finally block ends the body.
     */
    public HTTPResponse PostMultiPartData(Long cid, String completeURL, NVPair[] forms,
            NVPair[] head, String context, HttpServletRequest req, String boundary) throws EnterpriseException
    {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        PrintWriter writer = null;
        HttpOutputStream outStream = null;
        try
        {
            conn.setContext(context);
            outStream = new HttpOutputStream();
            StringBuilder urlBuild = new StringBuilder(completeURL);
            if (forms != null && forms.length > 0) {
                urlBuild.append(completeURL.indexOf("?") != -1 ? "&" : "?").append(forms[0].getName()).append("=").append(forms[0].getValue());
                for (int val = 1; val < forms.length; val++) {
                    urlBuild.append("&").append(forms[val].getName()).append("=").append(forms[val].getValue());
                }
            }
            rsp = conn.Post(new URL(urlBuild.toString()).getFile(), outStream, head);// No I18N
            // Files are copied only when the request carries the MULTIPART_FORM_REQUEST attribute
            // and a boundary is supplied; otherwise the stream is closed with no body written.
            if (req.getAttribute("MULTIPART_FORM_REQUEST") != null && boundary!=null) {// No I18N
                SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
                List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
                for(UploadedFileItem uploadedFileItem : uploadedFileItems){
                    File uploadedFile = uploadedFileItem.getUploadedFile();
                    // A fresh auto-flushing UTF-8 writer wraps the same outStream for each file,
                    // so header text and raw file bytes share one stream in order.
                    writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);// No I18N
                    addFilePart(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFile,uploadedFileItem.getRequestContentType() ,writer, outStream, boundary);
                        
                }
                // After the last part comes CRLF, which ends that file's bytes, then the closing
                // delimiter "--boundary--".
                if(uploadedFileItems != null && !uploadedFileItems.isEmpty()){
                    writer.append("\r\n");// No I18N
                    writer.append("--" + boundary + "--").append("\r\n");// No I18N
                    writer.flush();
                }
            }
        }
        catch (SocketException s)
        {
            throw new EnterpriseException(s.getMessage(), s);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
        finally {
            // Closing the writer also closes the outStream beneath it, so the stream is closed
            // directly only when no writer was made. Close errors are printed, not thrown.
            try {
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
     * Writes one multipart part: delimiter line, Content-Disposition with field and file name,
     * Content-Type, a blank line, then the file bytes copied in 4096-byte chunks. Exceptions in
     * this body are printed and swallowed, so a failed file leaves a partial part and the upload
     * goes on. Only the close of the input file can throw IOException to the caller.
     */
    private void addFilePart(String fieldName, String fileName, File uploadFile, String fileContentType,
            PrintWriter writer, HttpOutputStream outputStream, String boundary)
            throws IOException {
        FileInputStream inputStream = null;
        try {
            writer.append("--" + boundary).append("\r\n");// No I18N
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""// No I18N
                    + fileName + "\"").append("\r\n");// No I18N
            writer.append("Content-Type: " + fileContentType).append("\r\n");// No I18N
            writer.append("\r\n");// No I18N
            // The header text must be flushed from the writer before raw bytes go straight into
            // the stream; otherwise the file data would land ahead of its headers.
            writer.flush();
            inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
    /**
     * GET variant: forms and headers are passed to the connection's Get along with the path and
     * query taken from completeURL.
     */
    public HTTPResponse Get(Long cid, String completeURL, NVPair[] forms,
            NVPair[] headers, String context) throws EnterpriseException
    {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try
        {
            conn.setContext(context);
            rsp = conn.Get(new URL(completeURL).getFile(), forms, headers);
        }
        catch (SocketException s)
        {
            throw new EnterpriseException(s.getMessage(), s);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
        return rsp;
    }

    public HTTPResponse login(Long cid, String baseURL, String username, String accessKey,
            String context) throws Exception
    {
        String baseLoginURL = baseURL+"/j_security_check";// NO I18N
        NVPair nvpair2 = new NVPair("j_username", username);// NO I18N
        NVPair nvpair3 = new NVPair("j_password", accessKey);// NO I18N
        NVPair  nvpair5=new NVPair("AUTHRULE_NAME", "Authenticator");// NO I18N
        NVPair  nvpair4 = new NVPair("clienttype", "html");
        NVPair[] formelements = new NVPair[4];
        formelements[0] = nvpair2;
        formelements[1] = nvpair3;
        formelements[2] = nvpair5;
        formelements[3] = nvpair4;
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");// NO I18N
        NVPair[] headers = {nvpair1};
        return Post(cid, baseLoginURL, formelements, headers, context);
    }

    /**
     * Returns true only when the response header "status" is exactly "error", in which case the
     * body reader is first passed to processError. A missing header gives false.
     */
    public boolean isErrorCondition(HTTPResponse rsp, BufferedReader br,
            Long cid) throws Exception
    {
        boolean toReturn = false;
        String status = rsp.getHeader("status");// NO I18N
        if ("error".equals(status))
        {
            processError(cid, br);
            toReturn = true;
        }
        return toReturn;
    }
    private HTTPConnection getHTTPConnection( String completeURL)
    {
        return baseUtil.getHTTPConnection(completeURL);
    }
    /**
     * Reads the error body line by line, collecting the lines that follow the "stackTrace=Start"
     * marker. Read failures are printed and not rethrown, so callers get no signal from it.
     */
    public void processError(Long cid, BufferedReader reader)
    {

        try
        {
            String line = null;
            String start = "stackTrace=Start";// NO I18N
            String end = "stackTrace=Completed";// NO I18N
            boolean startRecoding = false;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null)
            {
                if (startRecoding)
                {
                    sb.append(line);
                }
                else if (start.equals(line))
                {
                    startRecoding = true;
                }
                else if (end.equals(line))
                {
                    return;
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Posts a raw byte array as the body. Unlike the other request methods it has no separate
     * SocketException branch, so socket errors are also printed before being wrapped.
     */
    public HTTPResponse PostFile(String completeURL, byte[] forms,
            NVPair[] headers, String context) throws EnterpriseException
    {

        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try
        {
            conn.setContext(context);
            rsp = conn.Post(new URL(completeURL).getFile(), forms, headers);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
        return rsp;

    }

    /**
     * Logs out with a 20-second timeout (20*1000 = 20000 ms) for this single request. The finally
     * block restores the timeout whether or not the POST failed.
     */
    public void logoutSessionForCollector(String baseUrl, String contxt) throws EnterpriseException {
        try {
            String completeURL = baseUrl+"/netflow/Logout.jsp";// NO I18N
            NVPair nvpair1 = new NVPair("Pragma", "no-cache");// NO I18N
            NVPair[] headers = {nvpair1};
            setTimeout(20*1000);
            // The cast selects the form-POST overload, sending no form fields.
            Post(null, completeURL, (NVPair[]) null, headers, contxt);
        } finally {
            // conn_timeout is read as seconds, e.g. "30" gives 30000 ms in HTTPBaseUtil.timeOut. A
            // non-numeric value throws NumberFormatException from the finally block, replacing any
            // exception from the POST.
            if(System.getProperty("conn_timeout") != null){
                HTTPBaseUtil.timeOut=Integer.parseInt(System.getProperty("conn_timeout"))*1000;
            }
            setTimeout(HTTPBaseUtil.timeOut);
        }
    }
}
