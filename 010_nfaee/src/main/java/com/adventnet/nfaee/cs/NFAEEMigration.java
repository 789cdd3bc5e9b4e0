/*
 * Switches a standalone install into central-server mode and, when it also runs as an internal
 * collector, loads that collector's starting state. init runs the whole sequence: it writes the
 * new working mode to nfa.properties and the ACT_CENTRAL_SERVER system property, and it puts the
 * HTTPS port into a fresh server.xml. It then starts NFAEEInitialize and, only for an internal
 * collector, fills the status and count caches, maps existing entities to one collector ID on a
 * cold start, and pushes top-dashboard data. All state sits in static fields reached through a
 * lazily created singleton. The constructor of that singleton loads the router IPs of internal
 * collectors, and the remaining methods answer whether an interface, request or router belongs to
 * the internal collector.
 */
package com.adventnet.nfaee.cs;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.SSIDGroupConfig;
import com.adventnet.nfaee.service.NFAEEInitialize;
import com.adventnet.nfaee.servlet.CollectorConfInfoServlet;
import com.adventnet.nfaee.servlet.ConfServlet;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashHandler;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLast24Hr;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLast6Hr;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLastHr;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.io.Files;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class is used to handle migration of stand alone system to distributed environment
 *
 */
public class NFAEEMigration{
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Lazily created singleton; the constructor's router load runs once, when getInstance first
     * builds it.
     */
    private static NFAEEMigration instance=null;
    /**
     * Set to true by checkMigrated when Collector_Properties has no rows. It then makes init add
     * the internal collector, is passed to NFAEEInitialize, and is the only case in which
     * populateMappingTable writes anything.
     */
    public static boolean isColdStart = false;
    /**
     * Static, so every caller shares one value. init reads it in checkMigrated before overwriting
     * it, so setting it to true before init makes init return at once.
     */
    private static boolean actAsCS = false;
    private static boolean isInternalColl = false;
    /**
     * Default name used until setCollectorName overrides it.
     */
    private static String collName = "InternalCollector";
    /**
     * Port written into every SSL connector of server.xml, into the port properties and, with
     * failover enabled, into the failover parameters; it defaults to 443.
     */
    private static int httpsPort = 443;
    /**
     * Fallback collector ID that isReqToInterColl uses when it gets an empty ID.
     */
    private static String reqCollID = null;
    /**
     * Router IPs of collectors flagged IS_INTERNAL_COLL, filled by the constructor and by
     * setInternalCollRouter. As a list it keeps duplicates and insertion order.
     */
    private static ArrayList<String> internalCollRouterHash = new ArrayList<String>();

    /**
     * Runs a database query through loadInternalCollRouters, so the first getInstance call needs
     * persistence to be available.
     */
    private NFAEEMigration(){
        //private constructor to avoid direct instantiation
        loadInternalCollRouters();
    }

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each building one.
     */
    public static NFAEEMigration getInstance(){
        if(instance == null)
        {
            synchronized(NFAEEMigration.class)
        {
                if(instance == null)
                {
                    instance = new NFAEEMigration();
                }
            }
        }
        return instance;
    }

    /**
     * The setters below write static fields through this, so a value set on any reference is seen
     * by all.
     */
    public void setActAsCS(boolean actAsCS){
        this.actAsCS = actAsCS;
    }
    
    public boolean isActAsCS(){
        return actAsCS;
    }

    public void setInternalColl(boolean isInternalColl){
        this.isInternalColl = isInternalColl;
    }

    public boolean isInternalColl(){
        return isInternalColl;
    }

    public void setCollectorName(String collName){
        this.collName = collName;
    }

    public String getCollectorName(){
        return collName;
    }

    public void setHttpsPort(int httpsPort){
        this.httpsPort = httpsPort;
    }

    public int getHttpsPort(){
        return httpsPort;
    }

    public void setReqCollID(String reqCollID){
        this.reqCollID = reqCollID;
    }

    public String getReqCollID(){
        return reqCollID;
    }

    /**
     * Ignored unless this server is an internal collector; otherwise it records the status under
     * the interface ID, replacing any earlier value.
     */
    public void setIntfStatus(int intfID,int status){
        if(!isInternalColl()) return;
        NFAEEConstants.COLL_INFSTAT.put(intfID, status);
    }

    /**
     * Order matters. The migration check reads the previous mode flag before setActAsCS replaces
     * it, and the file, database and server.xml are switched before NFAEEInitialize starts. The
     * collector caches and mappings are filled only after initialization.
     */
    public void init(boolean actAsCS) throws Exception {
        // True when already in central-server mode or when the collector table could not be read;
        // either way nothing is changed.
        if(checkMigrated()){
            LOGGER.info("Migrated to Central Server from StandAlone already..!!");

            return;
        }
        setActAsCS(actAsCS);
        changeWorkingMode();
        updateSysProp();
        updateCSDetails();
        // The internal collector is added only on a cold start, that is, when Collector_Properties
        // was empty during checkMigrated.
        if(isInternalColl() && isColdStart){
            ConfServlet confServlet = new ConfServlet();
            confServlet.addInternalColl();
        }

        NFAEEInitialize.getInstance().initialize(isColdStart);

        // A central server that is not also an internal collector stops here, with no caches,
        // mappings or dashboard data filled.
        if(!isInternalColl()) return;

        populateConfig();
        populateMappingTable();

        //for updating rep service properties to internal collector details
        NFAEEUtil.getInstance().updaterRepServerDetails("localhost",String.valueOf(getHttpsPort()));
        // Runs last, after the rep server details point at localhost on the configured HTTPS port.
        populateTopDBData();
    }

    /**
     * Builds three dashboard windows that all end at the same instant and passes each zipped
     * result to the internal collector configuration handler, in the order 6 hours, 24 hours, 1
     * hour.
     */
    private void populateTopDBData(){
        long toTime = System.currentTimeMillis();
        CollectorConfInfoServlet confInfo = new CollectorConfInfoServlet();
        // 6*60*60*1000 is 21,600,000 ms; the 24-hour window below spans 86,400,000 ms and the
        // 1-hour window 3,600,000 ms.
        TopDashHandler dataHand = new TopDashLast6Hr(toTime-(6*60*60*1000),toTime);
        confInfo.handleInternalCollConf(dataHand.zipDataNow());
        dataHand = new TopDashLast24Hr(toTime-(24*60*60*1000),toTime);
        confInfo.handleInternalCollConf(dataHand.zipDataNow());
        dataHand = new TopDashLastHr(toTime-(60*60*1000),toTime);
        confInfo.handleInternalCollConf(dataHand.zipDataNow());
    }

    /**
     * Returns false, meaning the migration may run, only when not acting as central server and the
     * Collector_Properties query succeeds. An empty table also marks this start as a cold start.
     */
    private boolean checkMigrated(){
        if(!isActAsCS()){
            SelectQuery sq = new SelectQueryImpl(new Table("Collector_Properties"));
            sq.addSelectColumn(new Column("Collector_Properties", "*"));
            try{
                DataObject dObj = DataAccess.get(sq);
                if(dObj.isEmpty()){
                    isColdStart = true;
                }
            }catch(DataAccessException e){
                e.printStackTrace();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Only rewrites WORKING_MODE to 0 and updates NFAEEUtil. System_Properties and server.xml keep
     * their central-server values.
     */
    public void revertToStandAlone(){
        setActAsCS(false);
        changeWorkingMode();
    }

    /**
     * Replaces conf/server.xml with the backup cs_server.xml, then sets the port attribute of each
     * SSL-enabled Connector and writes the document back. HTTPS, failover and port properties are
     * updated after that. Any exception stops the remaining steps and is only printed, so a
     * failure after the copy leaves the copied file in place.
     */
    private void updateCSDetails() {
        File srcServerFile = new File(PureUtils.rootDir + File.separator + "server_xml_bkp" + File.separator + "cs_server.xml");
        File dstServerFile = new File(PureUtils.rootDir + File.separator + "conf" +File.separator + "server.xml");
        try {
            // Overwrites the current server.xml, so any port written earlier is replaced by the
            // backup's values before editing.
            Files.copy(srcServerFile, dstServerFile);
            Document doc = XmlUtil.parseXML(dstServerFile);
            NodeList nList = doc.getElementsByTagName("Connector");
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);
                LOGGER.log(Level.INFO,"\nCurrent Element :" + nNode.getNodeName());

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    //Reading attributes.
                    NamedNodeMap attr = nNode.getAttributes();
                    String sslEnabled = eElement.getAttribute("SSLEnabled");
                    // The comparison ignores case, and only connectors whose SSLEnabled is "true"
                    // get the port, so a connector without the attribute keeps its own. For
                    // example, with httpsPort 8443 an SSL connector on 443 becomes 8443.
                    if("true".equalsIgnoreCase(sslEnabled)){
                        Node nodeAttr = attr.getNamedItem("port");
                        if(nodeAttr != null){
                            // Setting the text content of an attribute node replaces the
                            // attribute's value in the DOM.
                            nodeAttr.setTextContent(String.valueOf(getHttpsPort()));
                        }
                    }
                }
            }
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A default transformer copies the edited DOM as is back over the same server.xml.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(dstServerFile);
            transformer.transform(source, result);
            OpmStartupUtil.getInstance().setHttpsProperties("https","Enable");


            ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
            // The peer is told about the SSL change only when failover is enabled, and this
            // happens before the ports are updated below.
            if (itomFosUtil.isMickeyFosEnabled())
            {
                itomFosUtil.notifySslUpdateToPeer();
            }
            //updating port in netflow properties too
            Properties p = new Properties();
            p.setProperty("HTTPS_PORT",String.valueOf(getHttpsPort()));
            // The same single HTTPS_PORT property is applied both to the port properties and to
            // the startup properties.
            PortCheckerUtil.getInstance().updateOPMPortProps(p);

            PortCheckerUtil.getInstance().updateStartupProperties(p);

            if (itomFosUtil.isMickeyFosEnabled())
            {
                itomFosUtil.updatePortsInFosParams(Integer.toString(getHttpsPort()), null);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the mode flag as the text "true" or "false" in the row whose PARAMETER is
     * ACT_CENTRAL_SERVER. A failed update is only printed and init goes on.
     */
    private void updateSysProp() {
        UpdateQueryImpl updateQ = new UpdateQueryImpl("System_Properties");
        updateQ.setUpdateColumn("PARAMVALUE", String.valueOf(actAsCS));
        Criteria crit = new Criteria(new Column("System_Properties", "PARAMETER"), "ACT_CENTRAL_SERVER", QueryConstants.EQUAL);
        updateQ.setCriteria(crit);
        try {
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads nfa.properties under server.home, sets WORKING_MODE to 1 for central server or 0 for
     * standalone, and writes all the properties back. The in-memory mode is set only after the
     * write succeeds.
     */
    private void changeWorkingMode(){
        LOGGER.info("Changing working mode If Act as Central server..!! "+actAsCS);
        String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow"
                + File.separator + "nfa.properties";
        FileInputStream in = null;
        FileOutputStream out = null;
        try{
            Properties props = new Properties();


            in = new FileInputStream(new File(fileName));
            props.load(in);
            // Properties.store rewrites the whole file, so other keys stay but original comments
            // and ordering are not kept.
            props.setProperty("WORKING_MODE",actAsCS?"1":"0");
            out = new FileOutputStream(new File(fileName));
            props.store(out, null);
            // Parsing the stored value back means NFAEEUtil gets exactly the mode written to the
            // file.
            NFAEEUtil.getInstance().setWorkingMode(Integer.parseInt(props.getProperty("WORKING_MODE")));
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(in != null) in.close();
                if(out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Counts first, then this collector's liveness, then interface status. populateCollDet needs
     * collDetails to be non-null.
     */
    public void populateConfig(){
    	populateCollDet();
        populateCollStatus();
        populateDevStatus();
    }

    /**
     * Marks the internal collector as alive now, by stamping its heartbeat time and taking it off
     * the down list, so it is not reported down right after migration.
     */
    public void populateCollStatus(){
        if(!isInternalColl()) return;

        if(NFAEEConstants.collDetails == null)
            return;

        String collID = String.valueOf(NFAEEConstants.collDetails.getCollID());
        NFAEEConstants.oneMinuteHash.put(collID, System.currentTimeMillis());
        NFAEEConstants.downCollectors.remove(collID);

    }


    /**
     * Copies every known interface status into the collector's map. Entries already in the map
     * keep their keys, with values overwritten by the same IDs.
     */
    private void populateDevStatus(){
        ConcurrentHashMap infStatus = NetFlowUtil.getInstance().getInfStatusHashFull();
        if(infStatus != null && !infStatus.isEmpty()){
            NFAEEConstants.COLL_INFSTAT.putAll(infStatus);
        }
        LOGGER.finer("Collector Interface status list : "+NFAEEConstants.COLL_INFSTAT);
    }

    
    /**
     * Method to get the device count specific to a collector and update it
     */
    public void populateCollDet() {
    	
    	// Requires collDetails to be non-null, since it is dereferenced at once. For each of six
    	// licensed counts it uses the current cumulative value by default. When this collector has
    	// an entry, it uses the total under key "-1" minus this collector's share, and that "-1"
    	// key must then be present.
    	String collID = String.valueOf(NFAEEConstants.collDetails.getCollID());
    	LOGGER.info("Collector ID of internal collector = " + collID);
    	int managedInfCount = NetFlowUtil.cumulativeCount;
    	if(NFAEEConstants.collInfCount.containsKey(collID)){
    		int total = NFAEEConstants.collInfCount.get("-1");
    		int collCount = NFAEEConstants.collInfCount.containsKey(collID)?NFAEEConstants.collInfCount.get(collID):0;
    		// Example: a total of 500 and 120 for this collector gives 380 managed interfaces.
    		managedInfCount = total - collCount;
    	}
    	// The update runs only when the result is not -1 and differs from the current cumulative
    	// count, so an unchanged value triggers no call.
    	if(managedInfCount != -1 && managedInfCount != NetFlowUtil.cumulativeCount){
    		NFAEEUtil.getInstance().updateInfCount(managedInfCount);
    	}
    	
    	
    	int ipslaCount = NetFlowUtil.ipslaCumulativeCount;
    	if(NFAEEConstants.collIPSLACount.containsKey(collID)){
    		int total = NFAEEConstants.collIPSLACount.get("-1");
    		int collCount = NFAEEConstants.collIPSLACount.containsKey(collID)?NFAEEConstants.collIPSLACount.get(collID):0;
    		ipslaCount = total - collCount;
    	}
    	if(ipslaCount != -1 && ipslaCount != NetFlowUtil.ipslaCumulativeCount){
    		NFAEEUtil.getInstance().updateIPSLACount(ipslaCount);
    	}
    	
    	
    	int managedNCMDeviceCount = NetFlowUtil.ncmDeviceCumulativeCount;
    	if(NFAEEConstants.collNCMDeviceCount.containsKey(collID)){
    		int total = NFAEEConstants.collNCMDeviceCount.get("-1");
    		int collCount = NFAEEConstants.collNCMDeviceCount.containsKey(collID)?NFAEEConstants.collNCMDeviceCount.get(collID):0;
    		managedNCMDeviceCount = total - collCount;
    	}
    	if(managedNCMDeviceCount != -1 && managedNCMDeviceCount != NetFlowUtil.ncmDeviceCumulativeCount){
    		NFAEEUtil.getInstance().updateNCMDeviceCount(managedNCMDeviceCount);
    	}
    	
    	int managedIPAMCount = NetFlowUtil.ipamCumulativeCount;
    	if(NFAEEConstants.collIPAMIPsCount.containsKey(collID)){
    		int total = NFAEEConstants.collIPAMIPsCount.get("-1");
    		int collCount = NFAEEConstants.collIPAMIPsCount.containsKey(collID)?NFAEEConstants.collIPAMIPsCount.get(collID):0;
    		managedIPAMCount = total - collCount;
    	}
    	if(managedIPAMCount != -1 && managedIPAMCount != NetFlowUtil.ipamCumulativeCount){
    		NFAEEUtil.getInstance().updateIPAMCount(managedIPAMCount);
    	}
    	
    	int managedSPMCount = NetFlowUtil.spmCumulativeCount;
    	if(NFAEEConstants.collSPMPortsCount.containsKey(collID)){
    		int total = NFAEEConstants.collSPMPortsCount.get("-1");
    		int collCount = NFAEEConstants.collSPMPortsCount.containsKey(collID)?NFAEEConstants.collSPMPortsCount.get(collID):0;
    		managedSPMCount = total - collCount;
    	}
    	if(managedSPMCount != -1 && managedSPMCount != NetFlowUtil.spmCumulativeCount){
    		NFAEEUtil.getInstance().updateSPMCount(managedSPMCount);
    	}
    	
    	// Refreshes the NCM device count from the licence API. It sits between the SPM and DPI
    	// blocks and does not depend on either.
    	NetFlowUtil.ncmDeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11);
    	
    	int managedDPICount = NetFlowUtil.dpiCumulativeCount;
    	if(NFAEEConstants.collDPICount.containsKey(collID)){
    		int total = NFAEEConstants.collDPICount.get("-1");
    		int collDPICount = NFAEEConstants.collDPICount.containsKey(collID)?NFAEEConstants.collDPICount.get(collID):0;
    		managedDPICount = total - collDPICount;
    	}
    	if(managedDPICount != -1 && managedDPICount != NetFlowUtil.dpiCumulativeCount){
    		NFAEEUtil.getInstance().updateDPICount(managedDPICount);
    	}
    	
    }
    
        

    /**
     * Method to populate the mapping information for router, buss group, group, NFA sensor and DPI engine with default collector IDs.  
     */

    public void populateMappingTable() throws DataAccessException {
        // Writes every row in one update. Each router, business view, access point group, SSID
        // group, NFA sensor and DPI engine gets one row tying it to a single collector ID.
        LOGGER.info("Populating Mapping tables..!!");
        // Only a cold start creates mappings, so an existing install keeps its current
        // assignments.
        if(!isColdStart){
            LOGGER.info("Router mapping already populated..!!");
            return;
        }
        try{
            DataObject ds = DataAccess.constructDataObject();
            String tableName = "Router_CollectorMap";
            ConcurrentHashMap routerVsIp = NetFlowUtil.getIDVSIP();
            Iterator it = routerVsIp.entrySet().iterator();
            // Uses the internal collector's ID, or collector 1 when collDetails is null.
            int collId = NFAEEConstants.collDetails != null?NFAEEConstants.collDetails.getCollID():Integer.valueOf(1);
            while (it.hasNext()) {
                Map.Entry map = (Map.Entry)it.next();
                Row row = new Row(tableName);
                // Router IDs come from the keys of the in-memory ID-to-IP map, not from a table
                // query, so only routers loaded in memory get mapped.
                row.set("ROUTER_ID",(Integer)map.getKey());
                row.set("COLLECTOR_ID",collId);
                ds.addRow(row);
            }

            SelectQuery sq = new SelectQueryImpl(new Table("BusinessView"));
            sq.addSelectColumn(new Column("BusinessView", "*"));
            DataObject ds1 = DataAccess.get(sq);

            if(!ds1.isEmpty()){
                Iterator bussIterator = ds1.getRows("BusinessView");
                while(bussIterator.hasNext()){
                    Row row = new Row("BussView_CollectorMap");
                    row.set("BUSS_ID",(Integer)((Row)bussIterator.next()).get("BUSS_ID"));
                    row.set("COLLECTOR_ID",collId);
                    ds.addRow(row);
                }
            }

            sq = new SelectQueryImpl(new Table("AccessPointGroupInfo"));
            sq.addSelectColumn(new Column("AccessPointGroupInfo", "*"));
            ds1 = DataAccess.get(sq);

            if(!ds1.isEmpty()){
                Iterator apGroupIterator = ds1.getRows("AccessPointGroupInfo");
                while(apGroupIterator.hasNext()){
                    Row row = new Row("APGroup_CollectorMap");
                    row.set("APG_ID",((Row)apGroupIterator.next()).get("APG_ID"));
                    row.set("COLLECTOR_ID",collId);
                    ds.addRow(row);
                }
            }

            // SSID groups also come from an in-memory map, and its keys are cast to Integer as
            // group IDs.
            ConcurrentHashMap ssidGrps = SSIDGroupConfig.ssidGrpHash;

            Iterator ssidIterator = ssidGrps.keySet().iterator();
            while(ssidIterator.hasNext()){
                Row row = new Row("SSIDGroup_CollectorMap");
                row.set("SSID_GROUP_ID",(Integer) ssidIterator.next());
                row.set("COLLECTOR_ID",collId);
                ds.addRow(row);
            }

            sq = new SelectQueryImpl(new Table("NetFlow_Sensor"));
            sq.addSelectColumn(new Column("NetFlow_Sensor", "*"));
            ds1 = DataAccess.get(sq);

            if(!ds1.isEmpty()) {
                Iterator sensorIterator = ds1.getRows("NetFlow_Sensor");
                while (sensorIterator.hasNext()) {
                    Row row = new Row("NFASensor_CollectorMap");
                    row.set("SENSOR_ID", ((Row) sensorIterator.next()).get("SENSOR_ID"));
                    row.set("COLLECTOR_ID", collId);
                    ds.addRow(row);
                }
            }

            sq = new SelectQueryImpl(new Table("NetFlow_DPI"));
            sq.addSelectColumn(new Column("NetFlow_DPI", "*"));
            ds1 = DataAccess.get(sq);

            if(!ds1.isEmpty()) {
                Iterator dpiIterator = ds1.getRows("NetFlow_DPI");
                while (dpiIterator.hasNext()) {
                    Row row = new Row("DPIEngine_CollectorMap");
                    row.set("SENSOR_ID", ((Row) dpiIterator.next()).get("SENSOR_ID"));
                    row.set("COLLECTOR_ID", collId);
                    ds.addRow(row);
                }
            }

            LOGGER.finer("Dataobject for Mapping tables are: "+ds.toString());
            // One update for all six mapping tables. An empty data object still gets passed when
            // nothing exists.
            NetFlowPersistenceRemote.getPersistence().update(ds);

        } catch (DataAccessException e) {
            e.printStackTrace();
            // a migration without its mapping fails: later starts are no cold starts and do not populate it
            throw e;
        }
    }


    /**
     * Method to check whether the interface received in flow packet is handled by current collector
     * @param intfId
     * @return boolean - whether internal intf or not
     */
    public boolean isInternalIntf(int intfId){
        // Checks whether the interface belongs to a router mapped to collector 1. The ID 1 is
        // fixed in the query and does not come from collDetails.
        LinkedList whereCri = new LinkedList();
        whereCri.add(intfId);
        String idList = DBQueryUtil.getInstance().executeQueryForSingleValue("select interface_id from netflow_interface as ni inner join router_collectormap as rc on " +
        		"rc.router_id = ni.router_id where rc.collector_id = 1 and ni.interface_id =  ? ",whereCri);
        // Any non-empty result counts as a match; an empty result means the interface is not
        // handled here.
        return !StringUtils.isEmpty(idList);
    }

    public boolean isReqToInterColl(String collId){
        // An empty or null ID falls back to reqCollID. Example: an empty ID with reqCollID "3" and
        // collDetails ID 3 returns true.
        if(StringUtils.isEmpty(collId)) collId = reqCollID;
        // Also needs this server to be an internal collector. A non-numeric ID makes parseInt
        // throw instead of returning false.
        return collId!=null && NFAEEMigration.getInstance().isInternalColl() &&
               NFAEEConstants.collDetails.getCollID() == Integer.parseInt(collId);
    }

    public void populateInterCollRID() {
        // Collects the IP of every router mapped to the internal collector's ID. The IPs are added
        // to the shared set through a join on ROUTER_ID, and collDetails must be non-null.
        SelectQuery sq = new SelectQueryImpl(new Table("Router_CollectorMap"));
        sq.addSelectColumn(new Column("NetFlow_Router", "ROUTER_IP"));
        sq.setCriteria(new Criteria(new Column("Router_CollectorMap", "COLLECTOR_ID"),
                                    NFAEEConstants.collDetails.getCollID(), QueryConstants.EQUAL));
        sq.addJoin(new Join("Router_CollectorMap", "NetFlow_Router", new String[] {"ROUTER_ID"}, new String[] {"ROUTER_ID"}, Join.INNER_JOIN));
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                NFAEEConstants.INTERNAL_COLL_RIDS.add(ds.getAsString("ROUTER_IP"));
            }
            LOGGER.finer("Final Internal collector IDs = "+NFAEEConstants.INTERNAL_COLL_RIDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set and the connection are closed in separate try blocks, so a failure
            // closing one does not skip closing the other.
            try {
                if(ds != null){
                    ds.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(conn != null)
                    conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the received router hash to be sent to internal collector with the required routers
     * @param routerHash
     * @return Router Hash
     */
    public ConcurrentHashMap getInterCollRouterHash(ConcurrentHashMap routerHash) {
        // Returns a new map holding only the entries of routerHash whose IP is in
        // INTERNAL_COLL_RIDS; routerHash itself is not changed.
        ConcurrentHashMap<String,Router> interCollRouterHash =
            new ConcurrentHashMap<String,Router>();
        Iterator it=NFAEEConstants.INTERNAL_COLL_RIDS.iterator();
        String rip=null;
        //actual set of collector router list
        while(it.hasNext()){
            rip=(String)it.next();
            // Skipping IPs absent from routerHash avoids putting a null value, which a
            // ConcurrentHashMap rejects.
            if(!routerHash.containsKey(rip))
                continue;
            interCollRouterHash.put(rip,
                                    (Router)routerHash.get(rip));
        }
        LOGGER.finer("New Router Hash for internal collector = " +
                           interCollRouterHash);
        return interCollRouterHash;
    }

    /**
     * Joins routers to their collector mapping and keeps only collectors flagged IS_INTERNAL_COLL,
     * then appends each router IP to the shared list. On an empty result or any exception the list
     * is left as it was.
     */
    private void loadInternalCollRouters() {
        LOGGER.info("Loading Internal collector routers..!!");
        String routerTable = "NetFlow_Router";

        SelectQuery selectRouterInfoQuery = new SelectQueryImpl(new Table(routerTable));
        selectRouterInfoQuery.addSelectColumn(new Column(routerTable, "ROUTER_ID"));
        selectRouterInfoQuery.addSelectColumn(new Column(routerTable, "ROUTER_IP"));
        selectRouterInfoQuery.addSelectColumn(new Column("Collector_Properties", "*"));
        selectRouterInfoQuery.addSelectColumn(new Column("Router_CollectorMap", "*"));
        selectRouterInfoQuery.addJoin(new Join(routerTable, "Router_CollectorMap", new String[]{"ROUTER_ID"}, new String[]{"ROUTER_ID"}, Join.INNER_JOIN));
        selectRouterInfoQuery.addJoin(new Join("Router_CollectorMap", "Collector_Properties", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, Join.INNER_JOIN));
        selectRouterInfoQuery.setCriteria(new Criteria(new Column("Collector_Properties", "IS_INTERNAL_COLL"), true, QueryConstants.EQUAL));

        LOGGER.finest("Query to populate internal collector router info cache : " + selectRouterInfoQuery);
        try {
            DataObject queryDataObj = NetFlowPersistenceRemote.getPersistence().get(selectRouterInfoQuery);
            // No rows means no internal collector has routers yet, and the list stays empty.
            if (queryDataObj.isEmpty()) return;
            Iterator routerIterator = queryDataObj.getRows(routerTable);
            while (routerIterator.hasNext()) {
                Row routerRow = (Row) routerIterator.next();

                String routerIP = (String) routerRow.get("ROUTER_IP");
                internalCollRouterHash.add(routerIP);
            }
            LOGGER.info("Final Router hash = "+internalCollRouterHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking, so adding an IP already present stores it twice.
     */
    public void setInternalCollRouter(String routerIP){
        internalCollRouterHash.add(routerIP);
    }

    /**
     * Returns the live shared list rather than a copy, so changes by callers affect every later
     * reader.
     */
    public ArrayList getInternalCollRouter(){
        return internalCollRouterHash;
    }    
}
