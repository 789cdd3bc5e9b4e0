/*
 * Parses the report conf once, through NFAEECSRequestList.parseConf, when the singleton is built.
 * Each ExportReport and Format element becomes a map entry holding all of its attributes except
 * the key. Without the file, both maps stay empty: isExportReportURI returns false and the getters
 * return null.
 */
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The export reports the Central Server fetches from a collector and hands back as a file download, and the
 * file formats they come in, read once from conf/NFAEE/NFAEEReportList.xml:
 * <pre>
 * &lt;ExportReport URI="/api/json/..." DefaultFormat="pdf" DefaultFileName=".." [SetFileNameParam=".."]
 *     [CheckParam=".." EndsWith=".." EndsGenFormat=".."]/&gt;
 * &lt;Format NAME="pdf" Format="pdf" ContentType="pdf"/&gt;
 * </pre>
 * "/client/api/json" in a URI is read as "/api/json".
 */
public class NFAEEReportList {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final String CONF_FILE = "NFAEEReportList.xml";
    private static NFAEEReportList reportList = null;

    /**
     * Maps each normalized URI to its remaining attributes, such as DefaultFormat and
     * DefaultFileName.
     */
    private final HashMap<String, HashMap> reports = new HashMap<String, HashMap>();
    private final HashMap<String, HashMap> formats = new HashMap<String, HashMap>();

    private NFAEEReportList() {
        Document doc = NFAEECSRequestList.parseConf(CONF_FILE);
        if (doc != null) {
            load(doc.getDocumentElement().getElementsByTagName("ExportReport"), "URI", reports);
            load(doc.getDocumentElement().getElementsByTagName("Format"), "NAME", formats);
        }
        LOGGER.log(Level.INFO, " NFAEEReportList: {0} export report(s), {1} format(s)", new Object[]{reports.size(), formats.size()});
    }

    public static synchronized NFAEEReportList getInstance() {
        if (reportList == null) {
            reportList = new NFAEEReportList();
        }
        return reportList;
    }

    private static void load(NodeList elements, String keyAttr, HashMap<String, HashMap> into) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element elmt = (Element) elements.item(i);
            String key = elmt.getAttribute(keyAttr);
            // Elements without the key attribute are skipped.
            if (key.isEmpty()) {
                continue;
            }
            HashMap values = new HashMap();
            NamedNodeMap attrs = elmt.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                values.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            // Drops the key from the values; for example, <Format NAME="pdf" Format="pdf"
            // ContentType="pdf"/> is stored as "pdf" -> {Format=pdf, ContentType=pdf}.
            values.remove(keyAttr);
            // Only URI keys are normalized, while format names are stored exactly as written; a
            // repeated key replaces the earlier entry.
            into.put("URI".equals(keyAttr) ? NFAEECSRequestList.normalize(key) : key, values);
        }
    }

    public boolean isExportReportURI(String uri) {
        return reports.containsKey(NFAEECSRequestList.normalize(uri));
    }

    public HashMap getReportFormat(String uri) {
        // Returns null for a URI that is not an export report.
        return reports.get(NFAEECSRequestList.normalize(uri));
    }

    public HashMap getFormatInfo(String format) {
        // The format name is matched exactly, with no normalization.
        return formats.get(format);
    }
}
