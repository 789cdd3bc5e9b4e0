/*
 * Holds one process-wide catalog of named parameters, loaded from an XML configuration file and
 * kept in a ParameterSet that exists only while it has entries. The single instance is built in a
 * static initializer and reached through getInstance. selectConf parses the file and adds each
 * valid NFAEEParameter element through that instance, and reinit empties the catalog before
 * reloading. Every lookup returns null, and size returns zero, whether nothing was loaded or
 * everything was removed, so callers cannot tell those two cases apart.
 */
package com.adventnet.nfaee.meta;

import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NFAEEParameterCatalog {
    /**
     * Built eagerly when the class loads; the private constructor means getInstance always hands
     * back this one object.
     */
    private static NFAEEParameterCatalog paramCatalogOne = null;
    /**
     * Kept null whenever the catalog is empty: add creates it on demand, and remove and clear drop
     * it.
     */
    private ParameterSet paramset = null;
    
    static {
        paramCatalogOne = new NFAEEParameterCatalog();
    }
    private NFAEEParameterCatalog() {
        //Private constructor
    }
    public static NFAEEParameterCatalog getInstance() {
        return paramCatalogOne;
    }

    public long size() {
    	return paramset == null ? 0 : paramset.size();
    }
    /**
     * Each lookup here and below returns null while the catalog is empty, so paramset is never
     * used while it is null.
     */
    public Long getId(String name) {
        return size() == 0 ? null : paramset.getId(name);
    }
    public String getName(Long id) {
    	return size() == 0 ? null : paramset.getName(id);
    }
    public Long[] getIdList() {
        return size() == 0 ? null : paramset.getIdList();
    }
    public String[] getNameList() {
        return size() == 0 ? null : paramset.getNameList();
    }
    public Parameter[] getList() {
        return size() == 0 ? null : paramset.getList();
    }
    public Parameter get(Long id) {
        return size() == 0 ? null : paramset.get(id);
    }
    public Parameter get(String name) {
    	return size() == 0 ? null : paramset.get(name);
    }
    public void add(Parameter param) {
        // size() is zero both when paramset is null and when it is empty, so either case gets a
        // fresh set before the add.
        if (size() == 0) {
        	paramset = new ParameterSet();
        }
        paramset.add(param);
    }
    public void remove(Long id) {
        if (size() == 0) {
            return; //Empty Set
        }
        paramset.remove(id);
        // Dropping the set after its last entry is removed keeps paramset null whenever the
        // catalog is empty.
        if (size() == 0) {
            clear();
        }
    }
    public void clear() {
    	paramset = null;
    }
    public boolean isInit() {
    	return size() == 0 ? false : true;
    }
    public void reinit() {
    	// selectConf only adds entries, so the catalog is cleared first and the reload starts from
    	// an empty set.
    	clear();
    	selectConf();
    }

    public void selectConf() {
        // Reads SERVER_CONF_DIR/NFAEE/NFAEEParameterCatalog.xml; if that file is missing, the
        // catalog is left as it was.
        String filename = NFAEEConstants.SERVER_CONF_DIR+File.separator+"NFAEE"+File.separator+"NFAEEParameterCatalog.xml";
        File xmlF = new File(filename);
        if (!xmlF.exists()) {
            Logger.getLogger("com.adventnet.nfaee").log(Level.SEVERE," NFAEEParameterCatalog.selectConf file not exist"); 
            return;
        }
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(xmlF);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            //Failed parsing xmlfile
        }
        // A parse failure is printed and swallowed above, so a bad file also leaves the catalog
        // unchanged.
        if (doc == null) {
            //Failed loading xmlfile
            return;
        }
        Element root = doc.getDocumentElement();
        if (root == null) {
            return;
        }
        root.normalize();
        // Only direct children of the root are scanned; elements nested deeper are never read.
        NodeList ndlist = root.getChildNodes();
        if (ndlist == null || ndlist.getLength() == 0) {
            return;
        }
        // Ids go up from 1 in document order and count only accepted elements; with three
        // NFAEEParameter children where the second has a blank NAME, the other two get ids 1 and
        // 2.
        long id = 0L;
        try {
            for(int i=0;i<ndlist.getLength();i++) {
                Node nd = ndlist.item(i);
                if (nd == null || nd.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element elmt = (Element)nd;
                if ((elmt.getNodeName() == null || (!(elmt.getNodeName().equals("NFAEEParameter"))))) {
                    continue;
                }
                String name = elmt.getAttribute("NAME");
                if (name == null || name.trim().equals("")) {
                    continue;
                }
                // Unlike NAME, PVALUE is not checked before use.
                String value = elmt.getAttribute("PVALUE");
                Parameter param = new Parameter(++id, name, value);
                // Adds through the singleton, which is this same object because the constructor is
                // private.
                NFAEEParameterCatalog.getInstance().add(param);
                Logger.getLogger("com.adventnet.nfaee").log(Level.INFO," NFAEEParameterCatalog Parame {0} " ,param);
            }
        }
        catch (Exception ex) {
        	// An exception partway through ends the scan, but the parameters already added stay in
        	// the catalog.
        	Logger.getLogger("com.adventnet.nfaee").log(Level.SEVERE,"NFAEEParameterCatalog: Failure reading Conf data");
            ex.printStackTrace();
        }
    }

    /**
     * Returns null rather than text when empty; otherwise it writes one CRLF-terminated line per
     * parameter between NFAEEParameterCatalog tags.
     */
    public String toString() {
        if (size() == 0) {
            return null;
        }
        Parameter[] paramlist = NFAEEParameterCatalog.getInstance().getList();
        if (paramlist == null || paramlist.length == 0) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        content.append("<NFAEEParameterCatalog>\r\n");
        for (int i=0;i<paramlist.length;i++) {
            content.append("   "+paramlist[i].toString()+"\r\n");
        }
        content.append("</NFAEEParameterCatalog>");
        return content.toString();
    }
}
