package com.adventnet.nfaee.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts critical records to the collecting server over HTTPS as serialized Java objects. Records
 * that are held back, or that fail to post, are handed to CriticalDataHandler instead.
 */
public class CriticalDataSender
{
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.nfaee"); //No i18n

    /**
     * Returns the CriticalDataSender Object
     */
    public static CriticalDataSender getInstance()
    {
	// Created on first call; later calls return the same object.
	if (critDataSend == null)
	{
	    critDataSend = new CriticalDataSender();
	}
	return critDataSend;
    }

    private static CriticalDataSender critDataSend = null;

    /**
     * Takes the wall-clock time of the timestamp in the given time zone and
     * reads it back as a time in the default time zone.
     */
    private Timestamp toDate(Timestamp ts, String tz)
    {

        try
        {
            // Shifts the instant by the zone offset. With a UTC default zone, 12:00:00 UTC and tz
            // "GMT+05:30" format as 17:30:00, which parses back as 17:30:00 UTC. The pattern drops
            // milliseconds and nanos, and any failure returns null.
            SimpleDateFormat disp = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            disp.setTimeZone(TimeZone.getTimeZone(tz));
            long time = ts.getTime();
            String date = disp.format(new Date(time));
            disp.setTimeZone(TimeZone.getDefault());
            Date result = disp.parse(date);
            Timestamp toRet = new Timestamp(result.getTime());
            NFLOGGER.log(Level.FINER, "The obtained time and changed time in toDate is "+ts.toString()+"  "+toRet.toString());
	    return toRet;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

	return null;
    }

    /**
     * Informs the far end server that a row is inserted
     */
    public void informServer(Row row, String dataReg)
    {
       informServer(row,dataReg,false);
    }


    /**
     * For informServerWithMesaage specially for IPG message and existing interfaces or non existing interface .
     * @param obj
     * @param dataReg
     * @param isIPG
     * @param message
     * @param isAP
     */
    public void informServerWithMessage(Object obj, String dataReg, boolean isIPG,String message, boolean isAP, boolean isWSG)
    {
	// This method always records an insert, so writeUpdateRow is never reached from here.
	boolean isInsertRow = true;
	boolean writeToFile = false;
	// obj must be a HashMap. COLLECTOR_ID is added to the caller's map itself.
	HashMap row = (HashMap)obj;
	row.put("COLLECTOR_ID", NFAEEConstants.collDetails.getCollID()); //No i18n
	// check if for ipg , or ie , if ie is present or not ....
	if(!isIPG && !isWSG) //No i18n
	{
	    // Non-IPG, non-WSG records must carry DEVICE_ID, since a null fails when unboxed for the
	    // comparison. AP records are checked against the last sent AP MAC ID, others against the
	    // last sent interface ID.
	    Integer inf = (Integer) row.get("DEVICE_ID");  //No i18n
	    int maxID = (isAP) ? (int)CollectorConfHandler.getInstance().getLastSendByID("NetFlow_APMAC") : (int)CollectorConfHandler.getInstance().getLastSendByID("NetFlow_Interface"); //No i18n
	    // Devices newer than the last ID sent are written to file and not posted.
	    if(inf > maxID)
	    {
		writeToFile = true;
	    }
	}
	HashMap map = new HashMap();
	map.put("Message",message); //No i18n
	map.put("EventRecord",row); //No i18n
	obj = map;

	NFLOGGER.log(Level.FINER, "The Row changed in CriticalDataSender is "+ ((obj==null)?"null":obj.toString()) +" for data reg " + dataReg + " and is IPG is " + isIPG); //No i18n
	String url =  URLCatalog.getInstance().getCriticalDataURL() +"&DATA_REG="+dataReg; //No i18n
	NFLOGGER.log(Level.FINER, "The url in CriticalDataSender is " + url); //No i18n

	    // When writeToFile is set, sendInfo is skipped by short-circuit; otherwise a failed post
	    // also falls back to the file.
	    if(writeToFile || !sendInfo(obj,url))
	    {
		if (isInsertRow)
		{
		    CriticalDataHandler.getCritialHandle().writeInsertRow(obj);
		}
		else
		{
		    CriticalDataHandler.getCritialHandle().writeUpdateRow(obj);
		}
            }
    }
    /**
     * Informs the far end server that a row is inserted
     */
    public void informServer(Object obj, String dataReg, boolean isIPG)
    {
	// Records of any other data reg are posted unchanged, and are saved as updates if the post
	// fails.
	boolean isInsertRow = false;
	boolean writeToFile = false;
	// LINK_DOWN_ALERT is posted as the bare row, without COLLECTOR_ID or threshold details.
	if("LINK_DOWN_ALERT".equalsIgnoreCase(dataReg)) //No i18n
	{
	    isInsertRow = true;
	    HashMap row = (HashMap)obj;
	    Integer inf = (Integer) row.get("DEVICE_ID");  //No i18n
	    int maxID = (int)CollectorConfHandler.getInstance().getLastSendByID("NetFlow_Interface"); //No i18n
	    if(inf > maxID)
	    {
		writeToFile = true;
	    }
	}
	else if("ALERT".equalsIgnoreCase(dataReg)) //No i18n
	{
	    isInsertRow = true;
	    HashMap row = (HashMap)obj;
	    row.put("COLLECTOR_ID", NFAEEConstants.collDetails.getCollID()); //No i18n
	    //For all IPG message and interfaces that are existing.
	    if(!isIPG)
	    {
		Integer inf = (Integer) row.get("DEVICE_ID");  //No i18n
		int maxID = (int)CollectorConfHandler.getInstance().getLastSendByID("NetFlow_Interface"); //No i18n
		if(inf > maxID)
		{
		    writeToFile = true;
		}
	    }
	    // Threshold columns are copied only when the lookup succeeds; otherwise the payload
	    // carries just EventRecord.
	    HashMap map = new HashMap();
	    SelectQuery sql = new SelectQueryImpl(new Table("AlertThreshold"));  //No i18n
	    sql.addSelectColumn(new Column("AlertThreshold","*"));  //No i18n
	    sql.setCriteria(new Criteria(new Column("AlertThreshold","THRESHOLD_ID"),row.get("THRESHOLD_ID"),QueryConstants.EQUAL));
	    try{
		DataObject dobj = DataAccess.get(sql);
		if(dobj != null)
		{
		    Row thresholdRow = dobj.getRow("AlertThreshold");
		    map.put("VALUE",thresholdRow.get("VALUE")); //No i18n
		    map.put("COUNT",thresholdRow.get("COUNT")); //No i18n
		    map.put("TIME_PERIOD",thresholdRow.get("TIME_PERIOD"));  //No i18n
		    map.put("COMPARATOR",thresholdRow.get("COMPARATOR"));  //No i18n
		    map.put("SEVERITY",thresholdRow.get("SEVERITY"));  //No i18n
		    map.put("PROFILE_ID",thresholdRow.get("PROFILE_ID"));  //No i18n
		}
		else{
		    NFLOGGER.severe("Threshold_ID not found in collector Server"); //No i18n
		}
	    }catch(Exception e)
	    {
		NFLOGGER.severe("Exception while getting Threshold_Details in collector Server"+e.getMessage()); //No i18n
	    }

	    map.put("EventRecord",row);  //No i18n
	    obj = map;
	}

	NFLOGGER.log(Level.FINER, "The Row changed in CriticalDataSender is "+ ((obj==null)?"null":obj.toString()) +" for data reg " + dataReg + " and is IPG is " + isIPG); //No i18n
	String url =  URLCatalog.getInstance().getCriticalDataURL() +"&DATA_REG="+dataReg; //No i18n
	NFLOGGER.log(Level.FINER, "The url in CriticalDataSender is " + url); //No i18n

	    if(writeToFile || !sendInfo(obj,url))
	    {
		if (isInsertRow)
		{
		    CriticalDataHandler.getCritialHandle().writeInsertRow(obj);
		}
		else
		{
		    CriticalDataHandler.getCritialHandle().writeUpdateRow(obj);
		}
            }
    }

    public boolean sendInfo(Object toSend, String urlString)
    {
	ObjectOutputStream sout = null;
	HttpsURLConnection con = null;
	try
	{
	    // While the shared flag is false nothing is sent, and callers fall back to the file.
	    if(!NFAEEConstants.connected)
	    {
		return false;
	    }
	     URL url = new URL(urlString);
	     con = NFAEEUtil.getInstance().opentHttpsConnection(url);
             con.setRequestProperty("Content-Type","binary/x-java-serialized"); //No i18n
             con.setRequestProperty("COLLECTOR_ID",String.valueOf(NFAEEConstants.collDetails.getCollID())); //No i18n
             con.setRequestProperty("UNIQUE_ID",NFAEEConstants.collDetails.getUniqueID()); //No i18n
             con.setDoInput(true);
             con.setDoOutput(true);
             con.setRequestMethod("POST"); //No i18n
	    con.connect();
             sout = new ObjectOutputStream(con.getOutputStream());
             sout.writeObject(toSend);
             sout.flush();
	     // The body must be complete before getResponseCode is read; the finally block closes the
	     // stream again.
	     sout.close();
	     //read the response header
	     int status = con.getResponseCode();
	     // Only 2xx statuses count as delivered. Other statuses return false but leave the
	     // connected flag set.
	     if (status < HttpsURLConnection.HTTP_OK || status >= HttpsURLConnection.HTTP_MULT_CHOICE)
	     {
		 NFLOGGER.log(Level.WARNING, "Critical data post returned status " + status); //No i18n
		 return false;
	     }
	     con.getHeaderFieldInt("EVENT_ID",-1); //No i18n
	     return true;
	}
	catch (Exception e)
	{
	    // Any exception clears the shared flag, so later posts are skipped until it is set true
	    // again.
	    NFAEEConstants.connected = false;
	    e.printStackTrace();

	    return false;
	}
	finally
	{
	    try
	    {
		if(sout != null)
		{
		    sout.close();
		}
		if (con!=null)
		{
		    con.disconnect();
		}
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }

    /**
     * The result is not checked, so a failed post of this value is not written to file.
     */
    public void informServer(String dataReg, String value)
    {
	String url = URLCatalog.getInstance().getCriticalDataURL() +"&DATA_REG="+dataReg; //No i18n
	NFLOGGER.log(Level.INFO, "The url in CriticalDataSender is " + url+" Value "+ value); //No i18n
	sendInfo( value, url);
    }
}
