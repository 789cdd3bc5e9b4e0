/*
 * Loads the CS-served requests once, when the singleton is built, into three maps keyed by
 * normalized URI. Every lookup method normalizes its argument the same way, so a client URI and
 * its /api/json form find the same entry. parseConf is shared with NFAEEReportList. If the file is
 * missing or unreadable, all three maps stay empty and every lookup reports the URI as not served
 * here.
 */
package com.adventnet.nfaee.util;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The requests the Central Server serves itself instead of sending them to a collector, read once from
 * conf/NFAEE/NFAEECSRequestList.xml:
 * <pre>
 * &lt;CSRequest URI="/api/json/..." ONLY_ALL_COLL="true|false"&gt;
 *     &lt;ThreadLocalParam NAME="thread-local key" PARAM="request parameter"/&gt;
 *     &lt;CollectorCombo PARAM="collOpt" SHOW_ALL="true|false"/&gt;
 * &lt;/CSRequest&gt;
 * </pre>
 * ONLY_ALL_COLL: served here only when all collectors are selected (collOpt=-1). "/client/api/json" in a URI is
 * read as "/api/json". Without the file no request is served on the Central Server.
 */
public class NFAEECSRequestList {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final String CONF_FILE = "NFAEECSRequestList.xml";
    private static NFAEECSRequestList requestList = null;

    /**
     * The presence of a key marks a URI served here (requestFileFromCS), and the value is its
     * ONLY_ALL_COLL flag (isOnlyAllColl).
     */
    private final HashMap<String, Boolean> onlyAllColl = new HashMap<String, Boolean>();
    /**
     * Every loaded URI gets an entry, even when it has no ThreadLocalParam elements.
     */
    private final HashMap<String, ThreadLocalRequestInfo> threadLocalInfo = new HashMap<String, ThreadLocalRequestInfo>();
    /**
     * Only URIs that have a CollectorCombo element appear here.
     */
    private final HashMap<String, CollectorCombo> collCombo = new HashMap<String, CollectorCombo>();

    private NFAEECSRequestList() {
        load();
    }

    public static synchronized NFAEECSRequestList getInstance() {
        if (requestList == null) {
            requestList = new NFAEECSRequestList();
        }
        return requestList;
    }

    public boolean requestFileFromCS(String uri) {
        return onlyAllColl.containsKey(normalize(uri));
    }

    public boolean isOnlyAllColl(String uri) {
        return Boolean.TRUE.equals(onlyAllColl.get(normalize(uri)));
    }

    public ThreadLocalRequestInfo getThreadLocalInfo(String uri) {
        ThreadLocalRequestInfo info = threadLocalInfo.get(normalize(uri));
        // An unknown URI gets a fresh empty info, so callers never see null and
        // isUpdateThreadLocal returns false.
        return (info == null) ? new ThreadLocalRequestInfo(null) : info;
    }

    public CollectorCombo getCollectorCombo(String uri) {
        // Returns null when the URI has no collector combo.
        return collCombo.get(normalize(uri));
    }

    static String normalize(String uri) {
        // Trims first, then replaces only the first occurrence; for example, " /client/api/json/x
        // " becomes "/api/json/x". A null URI stays null and matches no loaded key.
        return (uri == null) ? null : uri.trim().replaceFirst("/client/api/json", "/api/json");
    }

    /* Parses conf/NFAEE/<fileName>; null when the file is missing or unreadable. */
    static Document parseConf(String fileName) {
        File file = new File(NFAEEConstants.SERVER_CONF_DIR + "NFAEE" + File.separator + fileName);
        if (!file.exists()) {
            LOGGER.log(Level.INFO, " {0} not found", file);
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings turn off external entities and external DTD loading, so the parse
            // reads only the file itself.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder().parse(file);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " unable to read " + file, ex);
            return null;
        }
    }

    private void load() {
        Document doc = parseConf(CONF_FILE);
        if (doc == null) {
            return;
        }
        NodeList requests = doc.getDocumentElement().getElementsByTagName("CSRequest");
        for (int i = 0; i < requests.getLength(); i++) {
            Element req = (Element) requests.item(i);
            String uri = normalize(req.getAttribute("URI"));
            // getAttribute returns an empty string for a missing URI, so such entries are skipped.
            if (uri == null || uri.isEmpty()) {
                continue;
            }
            // A missing or non-"true" ONLY_ALL_COLL yields false; a repeated URI replaces the
            // earlier flag and parameters.
            onlyAllColl.put(uri, Boolean.valueOf(req.getAttribute("ONLY_ALL_COLL")));
            HashMap params = new HashMap();
            NodeList paramList = req.getElementsByTagName("ThreadLocalParam");
            for (int j = 0; j < paramList.getLength(); j++) {
                Element param = (Element) paramList.item(j);
                String name = param.getAttribute("NAME");
                String reqParam = param.getAttribute("PARAM");
                // When PARAM is absent, the thread-local key doubles as the parameter name; for
                // example, NAME="collOpt" alone reads collOpt.
                params.put(name, reqParam.isEmpty() ? name : reqParam);
            }
            threadLocalInfo.put(uri, new ThreadLocalRequestInfo(params));
            NodeList combo = req.getElementsByTagName("CollectorCombo");
            // The search covers all descendants, and only the first CollectorCombo found is used.
            if (combo.getLength() > 0) {
                Element comboElmt = (Element) combo.item(0);
                collCombo.put(uri, new CollectorCombo(comboElmt.getAttribute("PARAM"),
                        Boolean.parseBoolean(comboElmt.getAttribute("SHOW_ALL"))));
            }
        }
        // The count is of distinct URIs, because duplicates overwrite each other.
        LOGGER.log(Level.INFO, " NFAEECSRequestList: {0} request(s) served by the Central Server", onlyAllColl.size());
    }
}
