/*
 * Builds and caches the Central Server servlet URLs in one lazily created instance: each getter
 * first calls initIfNeeded, which runs reinit while csURL is null, then returns a cached base or
 * appends a fixed query. reinit reads NFAEEConstants.serverIP and httpsPort at the time it runs,
 * so later changes to them take effect only on the next reinit. Every method synchronizes on the
 * instance, so a reinit never interleaves with a getter's read.
 */
package com.adventnet.nfaee.meta;

import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The URLs a collector uses to reach the servlets of its Central Server. All of them are https and start with
 * https://NFAEEConstants.serverIP:NFAEEConstants.httpsPort; they are built on first use and again on reinit()
 * (after the Reporting Server details change). URLs that callers extend with "&..." already hold a "?".
 */
public class URLCatalog {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final String SERVLET_PREFIX = "/servlets/NFADE";
    private static URLCatalog catalog = null;

    private String csURL = null;
    private String buildNoServletURL = null;
    private String confServletURL = null;
    private String collConfInfoServletURL = null;
    private String criticalDataServletURL = null;
    private String fosServletURL = null;
    private String fosValidateURL = null;

    private URLCatalog() {
    }

    public static synchronized URLCatalog getInstance() {
        if (catalog == null) {
            catalog = new URLCatalog();
        }
        return catalog;
    }

    /**
     * Rebuilds every cached URL from the current constants; servletPath turns a short name into
     * the path, e.g. "Conf" gives /servlets/NFADEConfServlet.
     */
    public synchronized void reinit() {
        csURL = "https://" + NFAEEConstants.serverIP + ":" + NFAEEConstants.httpsPort;
        buildNoServletURL = csURL + servletPath("BuildNo");
        confServletURL = csURL + servletPath("Conf");
        collConfInfoServletURL = csURL + servletPath("CollectorConfInfo");
        criticalDataServletURL = csURL + servletPath("CriticalData");
        fosServletURL = csURL + servletPath("Fos");
        // Keeps the literal $$VirtualIP$$ as its host, so callers must put the real address in
        // before using it; it is the only URL not built on csURL.
        fosValidateURL = "https://$$VirtualIP$$:" + NFAEEConstants.httpsPort + servletPath("Fos") + "?DATA_REG=FOS_VALIDATE";
        LOGGER.log(Level.INFO, " URLCatalog built for Central Server {0}", csURL);
    }

    private static String servletPath(String name) {
        return SERVLET_PREFIX + name + "Servlet";
    }

    /**
     * reinit sets all fields in one synchronized block, so a null csURL alone shows that no build
     * has run yet.
     */
    private synchronized void initIfNeeded() {
        if (csURL == null) {
            reinit();
        }
    }

    public synchronized String getCSURL() {
        initIfNeeded();
        return csURL;
    }

    public synchronized String getBuildNoCheckURL() {
        initIfNeeded();
        // The build number is appended on each call, so a changed NFAEEConstants.buildNumber shows
        // up without a reinit.
        return buildNoServletURL + "?COLL_BUILD_NUMBER=" + NFAEEConstants.buildNumber;
    }

    public synchronized String getBasicConfURL() {
        initIfNeeded();
        StringBuilder url = new StringBuilder(confServletURL);
        url.append("?COLL_BUILD_NUMBER=").append(NFAEEConstants.buildNumber);
        CollectorDetails coll = NFAEEConstants.collDetails;
        // Without collector details only the build number is sent.
        if (coll != null) {
            // ConfServlet URL-decodes the name once more after the container has decoded the parameter
            url.append("&COLLECTOR_NAME=").append(encode(encode(coll.getCollectorName())));
            // The IP is encoded once; IS_HTTP and WEB_PORT are appended unencoded.
            url.append("&COLLECTOR_IP=").append(encode(coll.getCollectorIP()));
            url.append("&IS_HTTP=").append(coll.getISHttp());
            url.append("&WEB_PORT=").append(coll.getWebPort());
        }
        return url.toString();
    }

    /**
     * Trims, then UTF-8 form-encodes; null gives an empty string, so the parameter is still sent
     * with no value. Example: "a b" becomes a+b, and encoding that again gives a%2Bb.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value.trim(), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by Java, so this fallback of the trimmed raw value is not
            // reached in practice.
            return value.trim();
        }
    }

    public synchronized String getAcrossProbeConfURL() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=DEFAULT_CONFIG";
    }

    public synchronized String getRunTimeConfURL() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=RUN_TIME_CONFIG";
    }

    public synchronized String getLicenseURL() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=LICENSE";
    }

    public synchronized String getCollectorApiKey() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=REGENCOLLAPIKEY";
    }

    public synchronized String getUserDetailURL() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=NOCUSER";
    }

    public synchronized String getGroupConfUrl() {
        initIfNeeded();
        return confServletURL + "?DATA_REG=GROUPCONF";
    }

    public synchronized String getProbeTOCSURL() {
        initIfNeeded();
        return collConfInfoServletURL;
    }

    public synchronized String getCriticalDataURL() {
        initIfNeeded();
        // Returned with a trailing ? and no parameter after it.
        return criticalDataServletURL + "?";
    }

    public synchronized String getFosUpdateUrl() {
        initIfNeeded();
        return fosServletURL + "?DATA_REG=FOS_UPDATE";
    }

    public synchronized String getFosValidateUrl() {
        initIfNeeded();
        return fosValidateURL;
    }
}
