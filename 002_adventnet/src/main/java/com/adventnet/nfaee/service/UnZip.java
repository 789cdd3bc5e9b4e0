/*
 * Extracts each entry of a ZIP archive into a destination directory, copying it in chunks of up to
 * 2048 bytes. The shorter overloads pass false for isDPI and createSubDirs. The full method can
 * enforce DPI limits (txt entries only, at most three entries, a capped output size) and can
 * create missing directories, while the Vector overload records the canonical path of each file it
 * extracts. Both throw on an entry whose canonical path lies outside the canonical destination.
 * That exception is caught and printed, so the caller never sees errors, and files already written
 * stay on disk.
 */
package com.adventnet.nfaee.service;

import com.adventnet.dpi.util.DPIUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {
    private static final Logger LOGGER = Logger.getLogger(UnZip.class.getName());
    /**
     * Sets both the size of each read and the size of the output buffer.
     */
    static final long BUFFER = 2048;
    
    public static void unZip(String src,String dst) {
	unZip(src, dst, false);
    }
    public static void unZip(String src,String dst, boolean isDPI) {
	unZip(src, dst, isDPI, false);
    }
    public static void unZip(String src,String dst, boolean isDPI, boolean createSubDirs){
	BufferedOutputStream dest = null;
	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;
	try {
	    fis = new FileInputStream(src);
	    zis = new ZipInputStream(new BufferedInputStream(fis));
	    ZipEntry entry;
	    File dstDir = new File(dst);
            // The canonical destination plus a trailing separator makes the prefix test match
            // whole directory names, so /data/out does not match /data/outside/x.
            dst = dstDir.getCanonicalPath();
            String dstPrefix = dst.endsWith(File.separator) ? dst : dst + File.separator;
            File dstFile = null;
	    long entries = 0;
	    while ((entry = zis.getNextEntry()) != null) {
		LOGGER.finer("Extracting: " +entry);
		long total = 0;
		long count;
		// The count goes up before the DPI checks, so a fourth entry fails the entries > 3 test.
		entries++;
		dstFile = new File(dst+File.separator+entry.getName());
		// Each DPI violation returns quietly, leaving entries extracted earlier on disk.
		if (isDPI) {
		    String fileExt = DPIUtil.getInstance().getFileExtension(entry.getName());
		    if (!"txt".equalsIgnoreCase(fileExt)) {
			LOGGER.info("Invalid file found in DPI Zip: "+entry.getName());
			//Ignore this DPI Zip
			return;
		    }
		    if (entries > 3) {
				LOGGER.info("Too many data files found in DPI Zip: "+entry.getName());
			//Ignore this DPI Zip
			return;
		    }
		}
        // Canonicalizing resolves segments such as "..", so an entry named ../x resolves above dst
        // and is rejected.
        String destname = dstFile.getCanonicalPath();
        if (!destname.startsWith(dstPrefix)) {
            throw new Exception("Entry is outside of the target directory: " + entry.getName());
        }

		byte data[] = new byte[(int)BUFFER];
		   // Without createSubDirs, an entry whose parent directory does not yet exist cannot be
		   // opened, and the resulting exception ends extraction.
		   if(createSubDirs){
		if(entry.isDirectory()) {
			dstFile.mkdirs();
			LOGGER.info("Going to create dir: " +entry.getName());
			continue;
		}
		if (!dstFile.getParentFile().exists()) {
		    LOGGER.info("Going to create dir: " +dstFile.getParentFile());
			dstFile.getParentFile().mkdirs();
		}}
		fos = new FileOutputStream(destname);
		dest = new BufferedOutputStream(fos, (int)BUFFER);
		while ((count = zis.read(data, 0, (int)BUFFER)) != -1) {
		    dest.write(data, 0, (int)count);
		    if (isDPI) {
			// total grows by BUFFER on every read, so the 500000000 limit is crossed after 244141
			// reads.
			total = total + BUFFER;
			if (total > 500000000) {
			    LOGGER.info("Unzipped DPI Raw data file size is too big"+entry.getName());
			    //Ignore this DPI Zip
			    return;
			}
		    }
		}
		// Each entry's stream is closed before the next entry is read.
		dest.flush();
		dest.close();
	    }
	    zis.close();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (fos != null) {
			fos.close();
		}
		if(dest != null) {
		    dest.close();
		}
		if(zis != null) {
		    zis.close();
		}
		if(fis != null) {
		    fis.close();
		}
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}
    }
    
    /**
     * Applies no DPI limits and creates no directories; vect receives the canonical path of each
     * extracted file.
     */
    public static void unZip(String src, String dst, Vector vect) {
	BufferedOutputStream dest = null;
	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;
	try {
	    fis = new FileInputStream(src);
	    zis = new ZipInputStream(new BufferedInputStream(fis));
	    ZipEntry entry;

	    File dstDir = new File(dst);
            dst = dstDir.getCanonicalPath();
            String dstPrefix = dst.endsWith(File.separator) ? dst : dst + File.separator;
	    File dstFile = null;
	    while ((entry = zis.getNextEntry()) != null) {
		LOGGER.finer("Extracting: " +entry);
		long count;
		byte data[] = new byte[(int)BUFFER];
		dstFile = new File(dst+File.separator+entry.getName());
        String destname = dstFile.getCanonicalPath();
        if (!destname.startsWith(dstPrefix)) {
	        throw new Exception("Entry is outside of the target directory: " + entry.getName());
	    }
		// The path is recorded before the file is written, so if writing fails, that path is still
		// in vect.
		vect.add(destname);
		fos = new FileOutputStream(destname);
		dest = new BufferedOutputStream(fos, (int)BUFFER);
		while ((count = zis.read(data, 0, (int)BUFFER)) != -1) {
		    dest.write(data, 0, (int)count);
		}
		dest.flush();
		dest.close();
	    }
	    zis.close();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		    dest.close();
		    zis.close();
		    fis.close();
		    fos.close();
	    } catch(Exception e) {
		
	    }
	}
    }
}
