/*
 * Adds per-request row filtering to select queries, driven by an XML description that is loaded
 * once when the class initializes. The static block reads the reporting-server or collector
 * handler file. setQuery turns each Query element that has a Table into an NFAEESQLGeneratorInfo
 * holding the base table, its joins, a matching column and the name of a request parameter, and
 * keeps them all in the shared sqlGen list. getQueryForNFAEE later reads the caller's values from
 * NFAEEThreadLocal and picks the first list entry whose base table the query uses. It then adds
 * that entry's joins through chkAddJoin and ANDs an equality or IN condition onto the query's
 * criteria.
 */
package com.adventnet.nfaee.db.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NFAEESQLGenerator {

    /**
     * Filled only during class initialization and read afterwards in file order; that order
     * matters because getQueryForNFAEE applies only the first entry whose base table matches.
     */
    private static ArrayList sqlGen = new ArrayList();

    static {
        try {
            // A failure here is only printed and leaves the list empty, so getQueryForNFAEE then
            // adds no filter to any query.
            loadDataHandler();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    // Initialized after the static block, so the cached document is released once the handlers are loaded
    private static Element generatorRootElement = null;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    
     private static void setQuery(Element queryCrit) throws Exception {
        Element queryElement=null;
        // getElementsByTagName searches all descendants, so nested Query elements are picked up
        // too; a Query without a Table element adds nothing.
        NodeList queryList = queryCrit.getElementsByTagName("Query");
        for (int j = 0; j < queryList.getLength(); j++) {            
            queryElement=(Element)queryList.item(j);
            Element tableElement=null;
            NodeList tableList = queryElement.getElementsByTagName("Table");
            if(tableList.getLength()>0) {
                tableElement=(Element)tableList.item(0);
                String tableName=tableElement.getAttribute("Name");
                
                NodeList joinList = queryElement.getElementsByTagName("Join");
                Join[] joinQuery=null;
                if(joinList.getLength()>0) {

                    joinQuery=new Join[joinList.getLength()];
                    String baseTableName=null;
                    String baseTableColumn=null;
                    String joinTableName=null;
                    String joinTableColumn=null;
                    String strJoinCondition=null;
                    // Declared outside the loop, so a joinCondition other than the two names
                    // handled below keeps the type set by the previous Join, or -1 for the first
                    // one.
                    int joinCondition=-1;
                    Element joinElement=null;

                    for(int i=0;i<joinList.getLength();i++) {
                       joinElement=(Element)joinList.item(i);
                       baseTableName = joinElement.getAttribute("baseTableName");
                       baseTableColumn = joinElement.getAttribute("baseTableColumn");
                       joinTableName = joinElement.getAttribute("joinTableName");
                       joinTableColumn = joinElement.getAttribute("joinTableColumn");
                       strJoinCondition = joinElement.getAttribute("joinCondition");

                       if("INNER_JOIN".equals(strJoinCondition)) {
                           joinCondition = 2;
                       } else if ("LEFT_JOIN".equals(strJoinCondition)) {
                           joinCondition = 1;
                       }
                       // Each configured Join carries exactly one base column and one referenced
                       // column.
                       joinQuery[i] = new Join(baseTableName,joinTableName,new String[] {baseTableColumn},new String[] {joinTableColumn},joinCondition);
                    }
                }
                // The QueryParam text under the Table element is the key later used to fetch the
                // filter value from the thread-local map; at least one QueryParam element must
                // exist.
                String paramName = getNodeValue("QueryParam", tableElement);                
                // joinQuery stays null when the Query has no Join elements, and the matching
                // column is null when no MatchingCriteria is present.
                NFAEESQLGeneratorInfo tableDet = new NFAEESQLGeneratorInfo(tableName,joinQuery,getCriteriaColumn(tableElement),paramName);
                sqlGen.add(tableDet);
            }
        }
    }

    /**
     * Builds a Column from the table and column attributes of the first MatchingCriteria below the
     * element, or returns null when there is none.
     */
    private static Column getCriteriaColumn(Element queryCrit) {
        NodeList criteriaList = queryCrit.getElementsByTagName("MatchingCriteria");
        Element criteriaElement=null;
        if(criteriaList.getLength()>0) {
            criteriaElement=(Element)criteriaList.item(0);            
            String criteriaColumnTable = criteriaElement.getAttribute("TableName");
            String criteriaColumnName = criteriaElement.getAttribute("ColumnName");
            return new Column(criteriaColumnTable,criteriaColumnName);        
        }
        return null;
    }
    
    private static void loadDataHandler() throws Exception {
        Element root=getGeneratorRootElement();
        setQuery(root);
    }    
    private static Element getGeneratorRootElement() throws Exception {
        if (generatorRootElement != null) {
            return generatorRootElement;
        }
        FileInputStream fileStream = null;
        try {
                StringBuffer filePath = new StringBuffer(NFAEEConstants.SERVER_CONF_DIR);
                filePath.append("NFAEE").append(File.separator);
                if(NFAEEUtil.getInstance().isReportingServer()) {
                    filePath.append("CSDataHandler.xml");
                } else {
                    filePath.append("ColDataHandler.xml");
                }
                fileStream = new FileInputStream(filePath.toString());
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Disabling external general and parameter entities stops the parser from pulling
                // in outside content referenced by the file.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder = factory.newDocumentBuilder();

                Document document = builder.parse(fileStream);

                generatorRootElement = document.getDocumentElement();
                return generatorRootElement;

        } catch (Exception ee) {
                ee.printStackTrace();
                // Rethrown after printing so the static block sees the failure and leaves sqlGen
                // empty.
                throw ee;
        } finally {
                      if (fileStream != null) {
                            fileStream.close();
                      }
        }
        
    }

    /**
     * Returns the same query object, changed in place when a filter applies, or unchanged when the
     * edition, the thread-local values or the user leave nothing to filter.
     */
    public Query getQueryForNFAEE(Query query) {
        try {
            if(!NFAEEUtil.getInstance().isEnterpriseEdition()) {
                return query;
            }            
            HashMap resources=NFAEEThreadLocal.get();
            if(resources==null || resources.size()==0) {
                return query;
            }            
            if(NFAEEUtil.getInstance().isReportingServer()) {
                String collOpt=(String)resources.get("collOpt");
                // A missing value, "-1", or "null"/"undefined" in any case means no collector
                // option is chosen, so no filter is added.
                if(collOpt==null || "-1".equals(collOpt) 
                         || "null".equalsIgnoreCase(collOpt)
                               || "undefined".equalsIgnoreCase(collOpt)) {
                    return query;
                }
            } else {
                // On a collector, requests without a CSUser or from Administrator get the
                // unfiltered query.
                if(resources.get("CSUser")==null || "Administrator".equals((String)resources.get("CSUser")))
                    return query;
            }
            // The query must be a SelectQuery; any other type fails the cast, and that failure is
            // wrapped below.
            List queryTables=((SelectQuery) query).getTableList();
            // Maps table name to Table so added joins reuse the query's own Table objects; tables
            // created for joins are also put here so the criteria step can find them.
            HashMap queryTablesList=new HashMap();
            Iterator iter=queryTables.iterator();
            Table listTable=null;
            for(;iter.hasNext();) {
                listTable=(Table)iter.next();
                queryTablesList.put(listTable.getTableName(),listTable);
            }
            NFAEESQLGeneratorInfo sqlInfo=null;
            for(Iterator sqlIter=sqlGen.iterator();sqlIter.hasNext();) {
                sqlInfo=(NFAEESQLGeneratorInfo)sqlIter.next();
                if(queryTablesList.containsKey(sqlInfo.getBaseTable())) {
                    Join joins[]=sqlInfo.getJoin();
                    if(joins!=null) {
                     // A snapshot of the joins the query already has; joins added in this loop are
                     // not put back into it.
                     HashSet joinlist=new HashSet(((SelectQuery) query).getJoins());
                     for(int i=0;i<joins.length;i++) {
                        Table baseTable=(Table)queryTablesList.get(joins[i].getBaseTableName());
                        Table refTable=(Table)queryTablesList.get(joins[i].getReferencedTableName());
                        if(refTable==null) {
                            // A referenced table the query lacks is created and recorded. The base
                            // table is only looked up, so it is null if the query does not use it.
                            refTable=new Table(joins[i].getReferencedTableName());
                            queryTablesList.put(joins[i].getReferencedTableName(),refTable);
                        }
                        int collCount=joins[i].getNumberOfColumns();
                        String[] baseCol=new  String[collCount];
                        String[] refCol=new  String[collCount];
                        for(int count=0;count<collCount;count++) {
                            baseCol[count]=joins[i].getBaseTableColumn(count);
                            refCol[count]=joins[i].getReferencedTableColumn(count);
                        }
                        Join toJoin=new Join(baseTable,refTable,baseCol,refCol,joins[i].getJoinType());
                        chkAddJoin(joinlist,((SelectQuery) query),toJoin);
                     }
                    }
                    Criteria crit=null;
                    // A String value is parsed as a Long, so "42" gives column = 42; any other
                    // value is treated as an ArrayList whose elements become an IN list.
                    Object critVal=resources.get(sqlInfo.getQueryParam());
                    // The table is found by the matching column's table alias, which must be a
                    // table of the query or one added by the joins above.
                    Table critTable=(Table)queryTablesList.get(sqlInfo.getMatchCrit().getTableAlias());
                    Column critCol=new Column(critTable.getTableAlias(),sqlInfo.getMatchCrit().getColumnName());
                    if(critVal instanceof String) {
                        crit=new Criteria(critCol,Long.valueOf((String)critVal),QueryConstants.EQUAL);
                    } else {
                        crit=new Criteria(critCol,((ArrayList)critVal).toArray(),QueryConstants.IN);
                    }
                    Criteria oldCriteria=((SelectQuery) query).getCriteria();                    
                    // ANDing keeps every condition the query already had in force.
                    if(oldCriteria!=null) {
                        oldCriteria=oldCriteria.and(crit);
                    } else {
                        oldCriteria = crit;
                    }
                    ((SelectQuery) query).setCriteria(oldCriteria);
                    // Only the first matching generator entry is applied per query.
                    break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // Any failure, such as a non-numeric String value, reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
        return query;
    }

    /**
     * Adds toAdd unless the snapshot holds an equal join or any join with the same base and
     * referenced table names, so a pair of tables is never joined twice even when the columns or
     * join type differ.
     */
    private boolean chkAddJoin(HashSet joinlist, SelectQuery query, Join toAdd) {
            if(joinlist.contains(toAdd)) {
                return false;
            }
            Iterator iter=joinlist.iterator();
            while(iter.hasNext()) {
                Join checkJoin=(Join)iter.next();
                if(checkJoin.getBaseTableName().equals(toAdd.getBaseTableName()) && 
                          checkJoin.getReferencedTableName().equals(toAdd.getReferencedTableName())) {
                    return false;
                }
            }
            query.addJoin(toAdd);
            return false;
    }

    /**
     * True only on a reporting server whose thread-local IS_ENCRYPT_DATA value is "true", ignoring
     * case.
     */
    public boolean isEncryptColumnData() {
        if(!NFAEEUtil.getInstance().isReportingServer())
            return false;
        HashMap resources=NFAEEThreadLocal.get();
        if(resources==null || resources.size()==0) {
            return false;
        }            
        if(resources.get("IS_ENCRYPT_DATA")!=null  &&
                "true".equalsIgnoreCase((String)resources.get("IS_ENCRYPT_DATA")))
            return true;
        return false;
    }
    /**
     * Returns the text of the first descendant with that tag.
     */
    private static String getNodeValue(String nodeName, Element node){
		NodeList elementsList = node.getElementsByTagName(nodeName);
		return elementsList.item(0).getTextContent();
	}
}
