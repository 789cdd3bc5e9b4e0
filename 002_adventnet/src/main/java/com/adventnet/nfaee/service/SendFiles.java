/*
 * Keeps a queue of zip file names from the configuration directory and uploads them to the Central
 * Server over HTTPS, one at a time and oldest first, from a single background thread. sendZipFile
 * appends a name and wakes the thread. run sends the head of the queue while connected, blocks on
 * the connection monitor otherwise, and idles up to a minute when the queue is empty. A sent file
 * is removed from the queue and deleted, while a dropped socket or an error status keeps it for
 * another try. The CollectorFilesToSend table lets the queue survive a restart: the constructor
 * reloads it and deletes directory files it does not list.
 */
package com.adventnet.nfaee.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nfaee.healthcheck.CollectorUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class SendFiles extends Thread {
    private static final Logger LOGGER = Logger.getLogger(SendFiles.class.getName());
    long port;
    String zipfile1;
    String zipPath;
    boolean ftime = true;
    /**
     * Set false when a pass over the queue starts and true just before the idle wait.
     */
    boolean workdone=false;
    public static final String COLLECTOR_FILES_TABLE= "CollectorFilesToSend";
    /**
     * Values stored in the FILE_TYPE column: 1 marks a ConfData zip and 2 marks a data file saved
     * by addDataFilesToTable.
     */
    public static final long CONF_FILE_TYPE = 1;
    public static final long DATA_FILE_TYPE = 2;
    /**
     * Name prefix that marks a configuration zip; also used as a request header name whose value
     * says whether the upload is such a zip.
     */
    public static final String CONFDATA_FILENAME_PATTERN = "ConfData";
    /**
     * Index 0 is the file in flight. The Vector is also the monitor that sendZipFile notifies and
     * run waits on. It is created by the constructor, so it is null until getInstance has run.
     */
    public static Vector filesToSend;
    private static SendFiles instance=null;
    
    /**
     * The unlocked check skips the lock once the instance exists, and the recheck inside the lock
     * stops two threads from both constructing it.
     */
    public static SendFiles getInstance(){
	if(instance != null){
	    return instance;
	}
	synchronized (SendFiles.class) {
	    if(instance == null) {
		instance = new SendFiles();
	    }
	}
	return instance;
    }

    private SendFiles(){
	filesToSend = new Vector();
	// Reloads names left in the table by an earlier run before any sending starts.
	populateUnSentFile();
    }

    public void run(){
	while(true){
	    workdone=false;
	    if(!filesToSend.isEmpty()){
		LOGGER.log(Level.INFO,"IsConnected : {0} , filestosend : {1}",new Object[]{NFAEEUtil.isConnected(),filesToSend});
		// A failed send leaves its name at the head, so this loop retries the same file until it
		// is sent or dropped.
		while(!filesToSend.isEmpty()){
		try{
		    if(NFAEEUtil.isConnected()){
			sendFileTOCS();
		    }
		    else{
			LOGGER.log(Level.INFO,"isConnected() false, Going to wait for connection");
			// When the wait ends, the loop rechecks isConnected rather than assuming the link is
			// back.
			waitForConnection();
		    }
		}
		catch(Exception e){
		    e.printStackTrace();
		}
		}
	    }
	    workdone=true;
		synchronized (filesToSend){
	    try{
		// Waits up to 60,000 ms; the notifyAll in sendZipFile ends the wait early so a new file
		// goes out at once.
		filesToSend.wait(1*60*1000);
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	}
	} //end of while(true)
    } // end of run

    /**
     * Handles only the head of the queue. Success, a missing local file or any other exception
     * removes it, while a SocketException or a status of 400 or more keeps both the name and the
     * file.
     */
    private void sendFileTOCS() {
	if (filesToSend.size() == 0) {
	    return;
	}
	String urlString = URLCatalog.getInstance().getProbeTOCSURL();
	LOGGER.log(Level.FINE," CollectorConfSender URL String : {0}", urlString);
	
	HttpsURLConnection connection = null;
	BufferedOutputStream sout = null;
	FileInputStream fin = null;
	Exception  fileSocketException = null;
	long stTime = System.currentTimeMillis();
	String fileName = (String)filesToSend.get(0);
	// Only conf zips have their table row deleted once handled.
	boolean isConfZip = fileName.startsWith(CONFDATA_FILENAME_PATTERN);
	try {
	    URL url = new URL(urlString);
	    // Connection is retried once before giving up
	    for (int i = 0 ; i<2 ; i++) {
		try {
		    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    connection.setRequestMethod("POST");
		    connection.setRequestProperty("Content-Type", "application/zip");
		    connection.setRequestProperty("Transfer-Encoding", "chunked");
		    connection.setRequestProperty(CONFDATA_FILENAME_PATTERN , String.valueOf(isConfZip));
		    connection.setRequestProperty("COLLECTOR_ID" , String.valueOf(NFAEEConstants.collDetails.getCollID()));
		    connection.setRequestProperty("UNIQUE_ID" , NFAEEConstants.collDetails.getUniqueID());
		    // Streams the body in 512-byte chunks, so the file length need not be known in
		    // advance.
		    connection.setChunkedStreamingMode(512);
		    connection.connect();
		    sout = new BufferedOutputStream(connection.getOutputStream());
		    break;
		}catch(FileNotFoundException exc) {
		    // The first failure of either kind leads to a second attempt, and only the second is
		    // rethrown. FileNotFoundException is a subclass of IOException, so it is caught first
		    // and does not mark the link down.
		    if (i == 0) {
			continue;
		    }
		    exc.printStackTrace();
		    throw exc;
		}
		catch(IOException exc) {
		    if (i == 0) {
			continue;
		    }
		    NFAEEUtil.setIsConnected(false);
		    exc.printStackTrace();
		    throw exc;
		}
	    }

	    String zipFile = NFAEEConstants.CONF_DIRECTORY+File.separator+fileName;
	    try {
		fin = new FileInputStream(zipFile);
		sout.flush();
		byte[] bytes = new byte[4096];
		long bytesRead;
		// Example: a 10,000-byte file is read as 4096, 4096 and 1808 bytes, each written and
		// flushed before the next read.
		while ((bytesRead = fin.read(bytes)) != -1) {
		    sout.write(bytes, 0, (int) bytesRead);
		    sout.flush();
		}
		sout.close();
		connection.getHeaderFieldInt("CSCONFUPDATED", -1);
		fin.close();
		// A status of 404 or 503 keeps the file, while 200 falls through to the success path.
		if (connection.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
		    // Keep the file for a retry in a minute when the Central Server could not take it
		    fileSocketException = new IOException("Central Server answered " + connection.getResponseCode());
		    LOGGER.log(Level.SEVERE, "File {0} not taken by the Central Server: {1}", new Object[]{fileName, fileSocketException.getMessage()});
		    synchronized (filesToSend) {
			// Waiting releases the queue monitor, so sendZipFile can still add names and cut this
			// back-off short.
			filesToSend.wait(60 * 1000);
		    }
		    return;
		}
		
		// The head is removed only after a good status, so the queue entry and the file deleted in
		// finally go together.
		LOGGER.log(Level.INFO, "File Sent Sucessfully {0}, timetaken {1} ms",new Object[]{(String)filesToSend.remove(0),(System.currentTimeMillis() - stTime)});
		removeConfFileFromTable(fileName, isConfZip);
		CollectorUtil.getInstance().checkAndUpdateLastCommunicationTimeInCollector();
	    } catch (SocketException ex) {
		// Setting this stops finally from deleting the file. The name also stays queued, and the
		// lost link sends run to waitForConnection on its next pass.
		fileSocketException = ex;
		LOGGER.log(Level.SEVERE, "Exception occurred while sending file {0}, timetaken {1} ms",new Object[]{(String)filesToSend.get(0),(System.currentTimeMillis() - stTime)});
		
		NFAEEUtil.setIsConnected(false);
		ex.printStackTrace();
		throw ex;
	    }catch(FileNotFoundException exe) {
		exe.printStackTrace();
		// The local file is gone, so its name leaves the queue and the table instead of being
		// retried forever.
		LOGGER.log(Level.SEVERE, "File Does not present {0}, timetaken {1} ms",new Object[]{(String)filesToSend.remove(0),(System.currentTimeMillis() - stTime)});
		removeConfFileFromTable(fileName, isConfZip);
		throw exe;
	    } catch (Exception ex) {
		// Any other failure drops the entry for good. The file is also deleted in finally unless
		// fileSocketException was set.
		LOGGER.log(Level.SEVERE, "Exception while sending file {0}, timetaken {1} ms",new Object[]{(String)filesToSend.remove(0),(System.currentTimeMillis() - stTime)});
		removeConfFileFromTable(fileName, isConfZip);
		ex.printStackTrace();
		throw ex;
	    }finally {
		// Keep the file for a later retry when the connection dropped
		if (fileSocketException == null)
		    new File(zipFile).delete();
	    }

	} catch (Exception ex) {
	    // Exceptions rethrown above end here, so run never sees them.
	    ex.printStackTrace();
	} finally {
	    // Any close or disconnect error is swallowed, so cleanup never replaces the earlier
	    // outcome.
	    try {
		if (sout != null)
		    sout.close();
		if (fin != null)
		    fin.close();
		if (connection != null)
		    connection.disconnect();
	    } catch (Exception e) {
		//do nothing
	    }
	}
    }

	/**
	 * Blocks with no timeout until a thread notifies NFAEEConstants.connectedtoCS; nothing in this
	 * class does so.
	 */
	private void waitForConnection() {
	    synchronized (NFAEEConstants.connectedtoCS) {
		try {
		    NFAEEConstants.connectedtoCS.wait();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}

	/**
	 * A null name only wakes the thread. getInstance must have run first, because synchronizing on
	 * a null queue throws before the try.
	 */
	public static void sendZipFile(String fileName) {
	    synchronized (filesToSend){
		try {

		    if (fileName != null) {
			filesToSend.add(fileName);
		    }
		    filesToSend.notifyAll();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
    } // sendZipFile


    /**
     * Order matters: both file types are queued before deleteUntrackedFiles runs, or every tracked
     * file would be deleted. Data rows are cleared last, once their names live in the queue. A
     * DataAccessException skips every remaining step.
     */
    public void populateUnSentFile(){
	try{	    	
		populateUnSentFile(CONF_FILE_TYPE);
		populateUnSentFile(DATA_FILE_TYPE);
		deleteUntrackedFiles();
		removeDataFilesFromTable();

	    } catch (DataAccessException e) {
		e.printStackTrace();
    }
    }

    public void populateUnSentFile(long fileType) throws DataAccessException{
	SelectQuery sq = new SelectQueryImpl(new Table(COLLECTOR_FILES_TABLE));
	sq.addSelectColumn(new Column(COLLECTOR_FILES_TABLE, "*"));
	// Reads every row whose FILE_TYPE equals fileType and appends each FILE_NAME in the order
	// returned.
	sq.setCriteria(new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), fileType, QueryConstants.EQUAL));
	DataObject dObj = DataAccess.get(sq);
	Iterator iter = dObj.getRows(COLLECTOR_FILES_TABLE);
	while(iter.hasNext()){
		Row collFileRow = (Row)iter.next();
		String fileName = (String)collFileRow.get("FILE_NAME");
		filesToSend.add(fileName);
	}
	LOGGER.log(Level.INFO,"Files to be Sent are {0}",filesToSend);
    }

    public void deleteUntrackedFiles(){
	File confFolder = new File(NFAEEConstants.CONF_DIRECTORY+File.separator);
	File[] flList = confFolder.listFiles();
	// listFiles returns null for a missing directory, and then nothing is deleted.
	if(flList != null){
	    StringBuilder str = new StringBuilder();
	    for(int count = 0 , maxVal = flList.length; count < maxVal ; count++) {
		// Subdirectories are left alone.
		if(flList[count].isFile()){
		    String fileName = flList[count].getName();
		    if(!filesToSend.contains(fileName)){
			// Names are appended without a separator, so the log shows them run together.
			str.append(fileName);
			File foundFile = new File(NFAEEConstants.CONF_DIRECTORY,fileName);
			foundFile.delete();
		    }
		}
	    }
	    LOGGER.log(Level.INFO,"Deleted untracked files : {0}",str);
	}
    }

    /**
     * Records a conf zip so it survives a restart; the name is not added to the queue.
     */
    public void addConfFileToTable(String confFile){
	try{
	    DataObject dataObject = DataAccess.constructDataObject();
	    Row collFileRow = new Row(COLLECTOR_FILES_TABLE);
	    collFileRow.set("FILE_NAME",confFile);
	    collFileRow.set("FILE_TYPE",CONF_FILE_TYPE);
	    dataObject.addRow(collFileRow);
	    DataAccess.add(dataObject);
	}catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the database call unless confFile is true.
     */
    public void removeConfFileFromTable(String fileName, boolean confFile){
	if(!confFile) {
	    return;
	}
	removeConfFileFromTable(fileName);
    }
    
    private boolean isConfFile(String fileName) {
	if (fileName.startsWith(CONFDATA_FILENAME_PATTERN)) {
	    return true;
	}
	return false;
    }
    
    /**
     * Matches name and type together, so a data row with the same name survives.
     */
    public void removeConfFileFromTable(String confFile){
	try{
	    Criteria crit = new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_NAME"), confFile, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), CONF_FILE_TYPE, QueryConstants.EQUAL));
	    DataAccess.delete(COLLECTOR_FILES_TABLE,crit);
	}catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each queued name without the ConfData prefix as a DATA_FILE_TYPE row in a single add.
     * The next construction reads these rows back and then clears them with
     * removeDataFilesFromTable.
     */
    public void addDataFilesToTable(){
	if(filesToSend.isEmpty()){
	    return;
	}
	try{
	    DataObject dataObject = DataAccess.constructDataObject();
	    for ( Object object : filesToSend) {
		if (isConfFile((String)object)) {
		    continue;
		}
		Row collFileRow = new Row(COLLECTOR_FILES_TABLE);
		collFileRow.set("FILE_NAME",object);
		collFileRow.set("FILE_TYPE",DATA_FILE_TYPE);
		dataObject.addRow(collFileRow);
	    }
	    DataAccess.add(dataObject);
	}catch (DataAccessException e) {
            e.printStackTrace();
        }   
    }

    /**
     * Deletes every DATA_FILE_TYPE row whatever its name.
     */
    public void removeDataFilesFromTable()throws DataAccessException{
	Criteria crit = new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), DATA_FILE_TYPE, QueryConstants.EQUAL);
	DataAccess.delete(COLLECTOR_FILES_TABLE,crit);
    }

} // SendFiles
