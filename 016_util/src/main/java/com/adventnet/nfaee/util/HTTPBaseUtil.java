/*
 * Configures process-wide defaults of the HTTPClient library (cookie policy, default timeout,
 * proxy credentials, proxy bypass hosts) through a lazily created shared instance, and builds
 * HTTPConnection objects for URLs. The constructor applies the cookie and timeout settings;
 * setProxyToHttpConnection then either clears the proxy and authorization prompter or registers
 * EnterpriseProxyHandler with credentials. These settings are static on HTTPConnection and
 * DefaultAuthHandler, so they affect every connection in the JVM. main and
 * validateAdminServerDetails form a command-line check that sends a GET to the admin server and
 * exits with NO_PROBLEM only on HTTP 200.
 */
package com.adventnet.nfaee.util;

import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import com.adventnet.me.opmanager.server.util.ProxyUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public  class HTTPBaseUtil
{
    private static HTTPBaseUtil util=null;

    /**
     * Default of 3,600,000 ms (one hour), replaced when the conn_timeout system property is set.
     */
    public static int timeOut = 0x36ee80;
    
    public static final int NO_PROBLEM = 0;
    
    public static final int UNABLE_TO_COMMUNICATE = 1;
        
    private HTTPBaseUtil ()
    {
        CookieModule.setCookiePolicyHandler ( null );
        if(System.getProperty("conn_timeout")!=null){
        	// The property is in seconds, so 30 becomes 30000 ms; a non-numeric value makes the
        	// constructor throw NumberFormatException.
        	timeOut = Integer.parseInt(System.getProperty("conn_timeout"))*1000;
        }
        setTimeout(timeOut);
    }
    
    /**
     * Synchronized so that concurrent first calls share a single instance and the constructor's
     * global settings run once through this path.
     */
    public static synchronized HTTPBaseUtil getInstance()
    {
        if(util==null)
          {
            util=new HTTPBaseUtil();
          }
        return util;
    }
    
    public void init(Properties prop)
    {
      setProxyToHttpConnection(prop);
    }
       
    public void setProxyToHttpConnection(Properties prop)
    {    
      // The "username"/"password" keys take precedence, with the "proxy." keys as fallbacks; when
      // neither is present the value is null.
      String proxyUserName  = prop.getProperty("username", prop.getProperty("proxy.username"));
      String proxyPassword  = prop.getProperty("password", prop.getProperty("proxy.password"));
      
      // ProxyUtil's flag, not the passed properties, decides whether a proxy is used; when it is
      // off, the global proxy and prompter are cleared so later connections go direct.
      if(!ProxyUtil.getInstance().isProxyEnabled())
      {
        Logger.getLogger(HTTPBaseUtil.class.getName()).log(Level.SEVERE, "unable to initialize the Proxy setting");
        HTTPConnection.setProxyServer(null,-1);
        DefaultAuthHandler.setAuthorizationPrompter(null);
        return;
      }
      
      EnterpriseProxyHandler handler = EnterpriseProxyHandler.getInstance();
      handler.setProxyInfo(proxyUserName,proxyPassword);
            
      DefaultAuthHandler.setAuthorizationPrompter(handler);
    }
    
    /**
     * Allows to specify a set of hosts for which the Proxy
     * settings have to be bypassed.
     * @param String (should be comma Seperated hostname)
     */
    public void setDontProxyFor(String host)
    {
      if(!((host==null) || (host.trim().length() <= 0))){
        try
        {
          // A comma-separated value is split into an array; a single host goes through the
          // single-argument overload.
          if(host.indexOf(",") != -1)
          {
            String[] hosts = host.split(",");
            HTTPConnection.dontProxyFor(hosts);
          }
          else
            HTTPConnection.dontProxyFor(host);
          Logger.getLogger(HTTPBaseUtil.class.getName()).log(Level.INFO," Excluding  the Proxy  for "+host);
          
        }catch (Exception e) {
              e.printStackTrace();
        }
      }
    }
    
    /**
     * Sets the connection timeout
     * 
     * @param timeoutMillis
     *            The timeout in milliseconds
     */
    public void setTimeout(int timeoutMillis)
    {
      HTTPConnection.setDefaultTimeout(timeoutMillis);
    }
    
    
    
    /**
     * prepare the HTTPConnection object for the specified URL
     */
    public  HTTPConnection getHTTPConnection(String completeURL)
    {  
        // Returns null when the URL is malformed or the connection cannot be created, so callers
        // must check the result.
        URL requestedURL = null;
        HTTPConnection conn=null;
          try
          {
          requestedURL = new URL(completeURL);
          conn = new HTTPConnection(requestedURL);  
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }        
      return conn;
    }
     
    /**
     * This is a main method which expects the Following values
     * 
     * Protocol, adminserver hostname, adminserver port, proxy host, proxy port, proxy user name and proxy password in the passed arguments
     */
    public static void main(String args[])
    {
      // Fewer than three arguments exits with -1; the proxy values are read only when exactly
      // seven arguments are given, so four to six arguments are treated as three.
      if(args.length <3)
      {
        Logger.getLogger(HTTPBaseUtil.class.getName()).log(Level.SEVERE," Usage: java HTTPBaseUtil <protocol> <hostname> <port> <proxy host> <proxy port> <proxy username> <proxy password>");
        System.exit(-1);
      }
      HTTPBaseUtil base = new HTTPBaseUtil();
      Properties prop = new Properties();
      prop.put("adminserver.webserver.protocol",args[0]);
      prop.put("adminserver.hostname",args[1]);
      prop.put("adminserver.webserver.port",args[2]);
      if(args.length == 7)
      {
        prop.put("proxy.host",args[3]);
        prop.put("proxy.port",args[4]);
        prop.put("proxy.username",args[5]);
        prop.put("proxy.password",args[6]);
      }
      
      boolean status  = base.validateAdminServerDetails(prop);
      int exitValue = UNABLE_TO_COMMUNICATE;
      if(status)
      {
    	  exitValue = NO_PROBLEM;
      }
      System.exit(exitValue);
    }
    
    
    /**
     * This method will simply form the URL from the expected properties and checks for its availability.
     * @param prop
     * @return
     */
    private boolean validateAdminServerDetails(Properties prop)
    {
      boolean toReturn = true;
      String adminServerHost  = prop.getProperty("adminserver.hostname");
      String adminServerProtocol = prop.getProperty("adminserver.webserver.protocol","http");
      String adminServerPort= prop.getProperty("adminserver.webserver.port","8500");
      if(adminServerHost ==null || adminServerProtocol==null || adminServerPort==null)
      {
        return false;
      }
     
      try
        {
          // A fresh instance reruns the constructor, reapplying the cookie policy and default
          // timeout globally.
          HTTPBaseUtil baseUtil = new HTTPBaseUtil();
          String proxyHost = prop.getProperty("proxy.host");
          if (proxyHost != null && !"".equals(proxyHost)) {
              // Proxy credentials are applied only when proxy.host is given and non-empty.
              baseUtil.init(prop);
          }
          String urlToCheck =   adminServerProtocol+"://"+adminServerHost+":"+adminServerPort ;
          HTTPConnection conn2Validate =  getHTTPConnection(urlToCheck);
          // Two minutes (120000 ms) on this connection only; a null connection throws here and is
          // caught, yielding false.
          conn2Validate.setTimeout(2*60*1000);
          HTTPResponse resp = conn2Validate.Get(new URL(urlToCheck).getFile());
          // A null response maps to -1, which is treated as failure like any non-200 code.
          int responseCode = (resp != null) ? resp.getStatusCode(): -1;           
          if(responseCode == HttpURLConnection.HTTP_OK)
          {  
            toReturn = true;
          }
          else
          {
            toReturn= false;
          }
        }
        catch(Exception exp)
        {
          toReturn = false;
        }
        return toReturn;
    }
    
    
}
