/*
 * Receives zip uploads from collectors that pass the header check and writes each one under a
 * per-collector directory with a timestamped name. The file name is then appended to that
 * collector's list in the shared NFAEEConstants.collector_Zips map, and one thread waiting on
 * Filler.fillerMonitor is woken to process it. handleInternalCollConf queues files the same way,
 * but it moves files already in the configuration directory into the directory of the local
 * collector id instead of reading a request. A file is always fully written or copied before its
 * name is queued.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.nfaee.util.Filler;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CollectorConfInfoServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(CollectorConfInfoServlet.class.getName());

    @Override
    public void init() {
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {

        // A server that is not the reporting server returns at once, sets no header and writes
        // nothing.
        if (!NFAEEUtil.getInstance().isReportingServer()) {
            return;
        }
        handleProbeConf(request, response);
    }

    public void handleProbeConf(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
        String collector_ID = request.getHeader("COLLECTOR_ID");
        String uniqueId = request.getHeader("UNIQUE_ID");

        // Both headers must match a known collector. Otherwise the request is only logged, no
        // HAS_CONF_UPDATED header is set, and nothing is stored.
        if (!ServletUtil.getInstance().isValidCollector(collector_ID, uniqueId)) {
            LOGGER.log(Level.INFO, "CollectorConfInfo..!! Incompatible collector request is orginated for CollectorId {0} ", collector_ID);
            return;
        }

        InputStream in = null;
        FileOutputStream fout = null;
        try {
            // Receive the uploaded zip and store it under the collector's directory.
            byte[] bytes = new byte[512];

            // The pattern yields a 17-digit stamp down to the millisecond, so collector 5 gets
            // names shaped like CONF_<17 digits>_5.zip.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            Date date = getCurrentDate();

            // The path ends with a separator so that the file name can be appended directly.
            String config_file = NFAEEConstants.CONF_DIRECTORY + File.separator + "Collector" + collector_ID + File.separator;
            File coll2 = new File(config_file);
            if (!coll2.exists()) {
                coll2.mkdirs();
            }
            String fName = null;
            // A missing header, or any value other than "true" in any case, gives false, so the
            // upload is named with the DATA_ prefix.
            boolean isConfigZip = Boolean.parseBoolean(request.getHeader("ConfData"));
            if (isConfigZip) {
                fName = "CONF_" + format.format(date) + "_" + collector_ID + ".zip";
            } else {
                fName = "DATA_" + format.format(date) + "_" + collector_ID + ".zip";
            }

            in = request.getInputStream();
            // An existing file with the same name is overwritten.
            fout = new FileOutputStream(config_file + fName);
            int i;
            // Copies the body in chunks of up to 512 bytes until the end of the stream; a
            // 1300-byte body is written as 512, 512 and 276 bytes.
            while ((i = in.read(bytes)) != -1) {
                fout.write(bytes, 0, i);
                fout.flush();
            }
            fout.close();
            in.close();

            LOGGER.log(Level.INFO, " CollectorConfInfoServelt files received successfully  with name {0}", fName);

            // The name is queued only after the file is closed, so the consumer woken here reads a
            // complete zip.
            addInQueue(collector_ID, fName);
            response.addHeader("HAS_CONF_UPDATED", "true");
        } catch (Exception e) {
            e.printStackTrace();
            response.addHeader("HAS_CONF_UPDATED", "false");
            throw new ServletException();
        } finally {
            try {
                fout.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the name to the collector's Vector, creating the Vector on that collector's first
     * upload. It then raises hasZips and notifies while holding the monitor, as Object.notify
     * requires.
     */
    private void addInQueue(String collector_ID, String fName) {
        if (NFAEEConstants.collector_Zips.get(collector_ID) != null) {
            Vector vect = (Vector) NFAEEConstants.collector_Zips.get(collector_ID);
            vect.add(fName);
        } else {
            Vector vet = new Vector();
            vet.add(fName);
            NFAEEConstants.collector_Zips.put(collector_ID, vet);
        }
        NFAEEConstants.hasZips = true;
        synchronized (Filler.fillerMonitor) {
            Filler.fillerMonitor.notify();
        }
    }

    /**
     * Scans the configuration directory and passes each entry whose name starts with "Data_" to
     * the single-file overload.
     */
    public void handleInternalCollConf() {
        File srcDir = new File(NFAEEConstants.CONF_DIRECTORY);
        String[] fileList = srcDir.list();
        for (String file : fileList) {
            if (file.startsWith("Data_")) {
                handleInternalCollConf(file.toString());
            }
        }
    }

    /**
     * Copies one file into the directory of the local collector under a new DATA_ name, deletes
     * the source, then queues the name. An IOException is printed, and in that case nothing is
     * queued.
     */
    public void handleInternalCollConf(String srcFileToSend) {
        try {
            File srcFile = new File(NFAEEConstants.CONF_DIRECTORY + File.separator + srcFileToSend);
            String collector_ID = String.valueOf(NFAEEConstants.collDetails.getCollID());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date date = getCurrentDate();

            String config_file = NFAEEConstants.CONF_DIRECTORY + File.separator + "Collector" + collector_ID + File.separator;
            File coll2 = new File(config_file);
            if (!coll2.exists()) {
                coll2.mkdirs();
            }

            // Copy the file to destination dir with appended unique name.
            String fName = "DATA_" + format.format(date) + "_" + collector_ID + ".zip";
            File dstFile = new File(config_file + File.separator + fName);

            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (srcFile.exists()) {
                Files.delete(srcFile.toPath());
            }

            addInQueue(collector_ID, fName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the servlet instance; both the upload path and the internal path read the
     * clock here.
     */
    synchronized private Date getCurrentDate() {
        return new Date();
    }
}
