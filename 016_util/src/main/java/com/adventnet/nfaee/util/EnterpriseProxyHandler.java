/*
 * Keeps a single shared pair of proxy credentials: setProxyInfo stores them, and HTTPClient calls
 * getUsernamePassword when a server challenges. Both methods are synchronized on the instance, so
 * a challenge sees a user name and password from the same call.
 */
package com.adventnet.nfaee.util;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the proxy's authentication challenges of HTTPClient connections with the proxy user name and
 * password of this installation (set by HTTPBaseUtil.setProxyToHttpConnection).
 */
public class EnterpriseProxyHandler implements AuthorizationPrompter
{
    private static EnterpriseProxyHandler handler = null;

    private String userName = null;
    private String password = null;

    private EnterpriseProxyHandler()
    {
    }

    public static synchronized EnterpriseProxyHandler getInstance()
    {
        if (handler == null)
        {
            handler = new EnterpriseProxyHandler();
        }
        return handler;
    }

    public synchronized void setProxyInfo(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public synchronized NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy)
    {
        // Returns null, meaning no credentials are offered, for non-proxy challenges and whenever
        // no non-blank user name has been set.
        if (!forProxy || userName == null || userName.trim().length() == 0)
        {
            Logger.getLogger(EnterpriseProxyHandler.class.getName()).log(Level.INFO,
                    " No credentials for the authentication asked by {0}", challenge);
            return null;
        }
        // A null password is sent as an empty string.
        return new NVPair(userName, (password == null) ? "" : password);
    }
}
