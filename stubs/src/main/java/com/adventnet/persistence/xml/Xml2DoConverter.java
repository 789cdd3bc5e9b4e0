/* Stand-in for the host product's (OpManager persistence) Xml2DoConverter: reads a data file
   <root><TableName COLUMN="value" .../>...</root> into a DataObject of new rows, one per child element,
   each attribute value converted to its column's type. */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml2DoConverter {

    public static DataObject transform(String fileName) throws DataAccessException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = f.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        } catch (Exception e) {
            throw new DataAccessException("Cannot read data file " + fileName + ": " + e.getMessage(), e);
        }
        DataObject d = new WritableDataObject();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element) children.item(i);
            Row row = new Row(el.getTagName());
            NamedNodeMap attrs = el.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                row.set(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
            d.addRow(row);
        }
        return d;
    }
}
