/*
 * Runs one background thread that uploads queued zip files from the conf directory to a server as
 * chunked HTTPS POSTs, one file at a time, head of the queue first. File names reach the shared
 * static queue from sendZipFile, which also wakes the thread, and at construction from rows of the
 * CollectorFilesToSend table. Conf zips (names starting with ConfData) keep a table row until they
 * are sent or dropped. Queued data file names can be saved to the table by addDataFilesToTable; at
 * construction they are reloaded and their rows cleared. When offline the thread blocks on a
 * shared connection lock; when idle it waits up to 60 seconds on the queue's monitor.
 */
package com.adventnet.nfaee.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class SendFiles extends Thread 
{
	private static final Logger LOGGER = Logger.getLogger(SendFiles.class.getName());
	int port;
	String zipfile1;
	String zipPath;
	boolean ftime = true;
	/**
	 * Set false at the start of each pass of run and true once the queue has drained, just before
	 * the 60-second wait.
	 */
	boolean workdone = false;
	/**
	 * Rows hold FILE_NAME and FILE_TYPE, where FILE_TYPE is CONF_FILE_TYPE (1) or DATA_FILE_TYPE
	 * (2).
	 */
	public final static String COLLECTOR_FILES_TABLE = "CollectorFilesToSend";
	public final static int CONF_FILE_TYPE = 1; 
	public final static int DATA_FILE_TYPE = 2;
	/**
	 * A name with this prefix marks a conf zip; the same text is also the name of the request
	 * header that carries true or false.
	 */
	public final static String CONFDATA_FILENAME_PATTERN = "ConfData";

	/**
	 * Names are relative to CONF_DIRECTORY and new names are appended at the end. The vector is
	 * also the monitor for wait/notify between producers and the sender thread. The private
	 * constructor reassigns it.
	 */
	public static Vector filesToSend = null;
	private static SendFiles instance = null;
	/**
	 * Reads the field without locking first, then rechecks under the class lock so only one
	 * instance is built. Building it loads unsent files but does not start the thread.
	 */
	public static SendFiles getInstance(){

		if(instance != null)
		{
			return instance;
		}
		else
		{
			synchronized(SendFiles.class)
			{
				if(instance == null){
					instance =  new SendFiles();
				}
			}
		}
		return instance;
	}

	private SendFiles(){
		filesToSend = new Vector();
		populateUnSentFile();
	}

	@Override
	public void run(){
		while(true)
		{
			workdone = false;
			if(filesToSend.isEmpty())
			{
				//sleep for 60 sec
			}else
			{
				int size = filesToSend.size();
				LOGGER.info("filestosend : "+filesToSend);

				while(filesToSend.isEmpty() == false)
				{
					try
					{
						LOGGER.info("Is Connected : "+NFAEEUtil.isConnected());

						if(NFAEEUtil.isConnected() )
						{
							sendFileTOCS();		
						}
						else
						{
							// Blocks until something notifies connectedtoCS, then the loop
							// rechecks isConnected.
							waitForConnection();
						}		
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			workdone = true;
			// The wait releases the monitor, so a sendZipFile call can add a name and wake the
			// thread before the 60 seconds pass.
			synchronized(filesToSend)
			{
				try
				{
					filesToSend.wait(60000);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On success the head is removed from the queue, its conf row is deleted and the local file is
	 * deleted. A local read failure or an unexpected error drops the file without deleting it. A
	 * 4xx/5xx status, a SocketException, or a failure to connect keeps the head queued and waits
	 * 60 seconds.
	 */
	private void sendFileTOCS()
	{
		if(filesToSend.size() ==0)
		{
			return;
		}
		LOGGER.info("Send file  : ");
		String urlString = URLCatalog.getInstance().getProbeTOCSURL();
		LOGGER.log(Level.FINE," CollectorConfSender URL String : {0}",urlString);
		BufferedOutputStream sout = null;
		FileInputStream fin=null;
		HttpsURLConnection connection = null;
		String fileName = (String)filesToSend.get(0);
		boolean isConfZip = fileName.startsWith(CONFDATA_FILENAME_PATTERN);
		try{				
			URL url = new URL(urlString);
			int attempts = 0;
			// A FileNotFoundException while opening the connection is retried once; a second one,
			// or any other exception, goes to the outer catch.
			while(true)
			{
				try{
					connection =  NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/zip");
					connection.setRequestProperty("Transfer-Encoding", "chunked");
					connection.setRequestProperty(CONFDATA_FILENAME_PATTERN, String.valueOf(isConfZip));
					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					// Streams the body in 512-byte chunks, so the file length need not be known
					// before sending.
					connection.setChunkedStreamingMode(512);
					connection.connect();
					sout = new BufferedOutputStream(connection.getOutputStream());
					break;
				}catch(FileNotFoundException exc){
					if(attempts == 0){
						attempts++;
					}else
					{
						exc.printStackTrace();
						throw exc;
					}
					continue;
				}
			}
			String zipfileName = NFAEEConstants.CONF_DIRECTORY+File.separator+fileName;
			try {
				fin = new FileInputStream(zipfileName);
				sout.flush();
				byte dataBuffer[] = new byte[4096];
				int bytesRead;

				while ((bytesRead = fin.read(dataBuffer)) != -1) {
					sout.write(dataBuffer, 0, bytesRead);
					sout.flush(); 			
				}
				// Reading the response ends the request body; getHeaderFieldInt gives -1 when the
				// header is absent or not a number.
				int confUpdateStatus = connection.getHeaderFieldInt("CSCONFUPDATED",-1);
				int responseCode = connection.getResponseCode();
				// The file stays at the head and is retried after the wait; the finally block
				// still closes the streams and the connection.
				if(responseCode >= HttpsURLConnection.HTTP_BAD_REQUEST)
				{
					LOGGER.log(Level.SEVERE,"Server returned status {0} for file " + fileName, responseCode);
					waitBeforeRetry();
					return;
				}
				sout.close();	
				fin.close();
				// remove(0) returns fileName, since producers only append at the end.
				LOGGER.log(Level.INFO,"File Sent Sucessfully {0}",(String)filesToSend.remove(0));
				removeConfFileFromTable(fileName, isConfZip);
				new File(zipfileName).delete();
			}catch(SocketException ex)
			{
				// Marks the link down and leaves the head in place, so the outer catch waits and
				// run then calls waitForConnection.
				NFAEEUtil.setIsConnected(false);
				ex.printStackTrace();	
				throw ex;
			}
			catch(FileNotFoundException exe)
			{
				exe.printStackTrace();
				LOGGER.log(Level.SEVERE,"File Does not present {0}",(String)filesToSend.remove(0));
				removeConfFileFromTable(fileName, isConfZip);
				throw exe;
			}
			catch(Exception exception)
			{
				LOGGER.log(Level.SEVERE," Exception while sending file {0}",(String)filesToSend.remove(0));
				removeConfFileFromTable(fileName, isConfZip);
				exception.printStackTrace();
				throw exception;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Waits only when the file is still queued; dropped files move straight on to the next
			// one.
			if(!filesToSend.isEmpty() && fileName.equals(filesToSend.get(0)))
			{
				waitBeforeRetry();
			}
		}finally
		{
			// Streams may already be closed after a successful send; errors from closing are
			// ignored.
			try{
				if(sout != null)
				{
					sout.close();
				}
				if(fin != null)
				{
					fin.close();	
				}
				if(connection != null)
				{
					connection.disconnect();
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Bounded by 60 seconds; a sendZipFile call ends the wait early through notifyAll.
	 */
	private void waitBeforeRetry()
	{
		synchronized(filesToSend)
		{
			try
			{
				filesToSend.wait(60000);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void waitForConnection() 
	{
		synchronized(NFAEEConstants.connectedtoCS)
		{
			try
			{
				NFAEEConstants.connectedtoCS.wait();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}		
	}

	/**
	 * A null name adds nothing but still wakes the sender. A name already queued is added again.
	 */
	public static void sendZipFile(String fileName)
	{
		synchronized(filesToSend)
		{
			try
			{
				if(fileName != null)
				{
					filesToSend.add(fileName);
				}
				filesToSend.notifyAll();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Conf rows, then data rows, are loaded before deleteUntrackedFiles, because that step keeps
	 * only queued names. Data rows are then removed because the queue now holds them. A
	 * DataAccessException skips the remaining steps.
	 */
	public void populateUnSentFile()
	{
		try
		{
			populateUnSentFile(CONF_FILE_TYPE);
			populateUnSentFile(DATA_FILE_TYPE);
			deleteUntrackedFiles();
			removeDataFilesFromTable();
		}catch(DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	public void populateUnSentFile(int fileType) throws DataAccessException
	{
		SelectQuery sq = new SelectQueryImpl(new Table(COLLECTOR_FILES_TABLE));
		sq.addSelectColumn(new Column(COLLECTOR_FILES_TABLE, "*"));
		sq.setCriteria(new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), fileType, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(sq);
		Iterator iter = dataObject.getRows(COLLECTOR_FILES_TABLE);
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			String fileName = (String) row.get("FILE_NAME");
			filesToSend.add(fileName);
		}
		LOGGER.log(Level.INFO,"Files to be Sent are {0}",filesToSend);
	}

	/**
	 * Only regular files are checked, so subdirectories are kept. listFiles gives null when the
	 * directory is missing.
	 */
	public void deleteUntrackedFiles()
	{
		File confFolder = new File(NFAEEConstants.CONF_DIRECTORY + File.separator);
		File[] fileList = confFolder.listFiles();
		// Delete files in the conf directory that are not queued for sending
		if(fileList != null)
		{
			StringBuilder deletedNames = new StringBuilder();
			for(int count = 0, fileCount = fileList.length; count < fileCount; count++)
			{
				if(fileList[count].isFile())
				{
					String fileName = fileList[count].getName();
					if(!filesToSend.contains(fileName))
					{
						deletedNames.append(fileName);
						new File(NFAEEConstants.CONF_DIRECTORY, fileName).delete();
					}
				}
			}
			LOGGER.log(Level.INFO,"Deleted untracked files : {0}", deletedNames);
		}
	}

	/**
	 * Inserts a type-1 row; a database error is printed, not thrown.
	 */
	public void addConfFileToTable(String confFile)
	{
		try
		{
			DataObject dataObject = DataAccess.constructDataObject();
			Row collFileRow = new Row(COLLECTOR_FILES_TABLE);
			collFileRow.set("FILE_NAME", confFile);
			collFileRow.set("FILE_TYPE", CONF_FILE_TYPE);
			dataObject.addRow(collFileRow);
			DataAccess.add(dataObject);
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Data files have no per-file row removal, so for them this does nothing.
	 */
	public void removeConfFileFromTable(String fileName, boolean confFile)
	{
		if(!confFile)
		{
			return;
		}
		removeConfFileFromTable(fileName);
	}

	private boolean isConfFile(String fileName)
	{
		return fileName.startsWith(CONFDATA_FILENAME_PATTERN);
	}

	public void removeConfFileFromTable(String confFile)
	{
		try
		{
			Criteria crit = new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_NAME"), confFile, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), CONF_FILE_TYPE, QueryConstants.EQUAL));
			DataAccess.delete(COLLECTOR_FILES_TABLE, crit);
		}catch(DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes all queued non-conf names as type-2 rows in one add. Conf names are skipped because
	 * they have their own rows.
	 */
	public void addDataFilesToTable()
	{
		if(filesToSend.isEmpty())
		{
			return;
		}
		try
		{
			DataObject dataObject = DataAccess.constructDataObject();
			for(Object fileName : filesToSend)
			{
				if(isConfFile((String)fileName))
				{
					continue;
				}
				Row collFileRow = new Row(COLLECTOR_FILES_TABLE);
				collFileRow.set("FILE_NAME", fileName);
				collFileRow.set("FILE_TYPE", DATA_FILE_TYPE);
				dataObject.addRow(collFileRow);
			}
			DataAccess.add(dataObject);
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}	
	}

	public void removeDataFilesFromTable() throws DataAccessException
	{
		Criteria crit = new Criteria(new Column(COLLECTOR_FILES_TABLE, "FILE_TYPE"), DATA_FILE_TYPE, QueryConstants.EQUAL);
		DataAccess.delete(COLLECTOR_FILES_TABLE, crit);
	}
}
