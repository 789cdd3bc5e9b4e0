/*
 * Builds ZIP archives, either from files on disk or from text held in memory. The constructors
 * fill two parallel arrays, `files` holding entry names and `fileArray` holding source files, and
 * set the target to the given name plus ".zip". `zipNow` reads system properties and chooses one
 * of three writers: a plain byte copy, a conversion of text read as UTF-8, or a conversion of raw
 * byte chunks. Each writer adds one entry per regular file and closes its streams in a finally
 * block, while `zipFromMemory` writes map contents straight to a caller-named file.
 */
package com.adventnet.nfaee.service;

import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {
private static final Logger LOGGER = Logger.getLogger(ConfRequestor.class.getName());
 /**
  * Chunk size for every read loop, counted in chars in `zipNowCustom` and in bytes elsewhere; it
  * is cast to int wherever a buffer is sized.
  */
 final long initBuffer = 2048;
 final long port=49999;
 String zipfile;
 String filepath;
 boolean delete=true;
 File srcDir;
 String files[] ; 
 File[] fileArray; 
 public Zip(){
 }
    
 /**
  * `listFiles` is built from the same name listing as `list`, so index i pairs an entry name with
  * its file; if `srcFile` is not a directory both arrays are null and the writers add no entries.
  */
 public Zip(String srcFile,String dstFile){
   zipfile=dstFile+".zip";
   filepath=srcFile;
   srcDir = new File(filepath);
   files = srcDir.list();
   fileArray = srcDir.listFiles();
 }

 /**
  * Each element must be a String: it becomes the entry name as given, and its file is located by
  * plain concatenation onto `NFAEEConstants.RUN_TIME_CONF`, so any path separator must already be
  * in one of the two parts.
  */
 public Zip(Vector vect,String dstFile){
  zipfile=dstFile+".zip";
  Vector fPaths=new Vector();
  Vector fNames=new Vector();
  files=new String[vect.size()];
  fileArray=new File[vect.size()];
        for(int i=0;i<vect.size();i++){
            String qualifiedName=NFAEEConstants.RUN_TIME_CONF+(String)vect.get(i);
            files[i]=(String)vect.get(i);
            fileArray[i]=new File(qualifiedName);
        }
   }

  public void doDelete(boolean delete){
   this.delete=delete;
  }
  
 /**
  * Decodes each file as UTF-8 in chunks of up to 2048 chars; when property `convCharSet` is "true"
  * in any case, each chunk is encoded with `fromCharSet` and those bytes are decoded as
  * `fromEncoding`, and otherwise no conversion is done, so in both cases the text is written out
  * in the platform default charset.
  */
 public void zipNowCustom(final String fromCharSet, final String fromEncoding) {
  BufferedReader origin = null;
  FileOutputStream dest = null;
  ZipOutputStream out = null;
  FileInputStream fileIn = null;
  boolean isConvCharSet = "true".equalsIgnoreCase(System
    .getProperty("convCharSet")) ? true : false;
  LOGGER.info(" Zip Now called from Custom with charset :" + fromCharSet
    + "  Encoding:" + fromEncoding + " isConvCharSet:"
    + isConvCharSet);
  try {
   dest = new FileOutputStream(zipfile);

   out = new ZipOutputStream(new BufferedOutputStream(dest));
   char[] data = new char[(int) initBuffer];

   if (files != null) {
    for (int i = 0; i < files.length; i++) {
     // Subdirectories and missing paths fail `isFile` and get no entry.
     if (fileArray[i].isFile()) {
      fileIn = new FileInputStream(fileArray[i]);
      origin = new BufferedReader(new InputStreamReader(fileIn, "UTF-8"));
      ZipEntry entry = new ZipEntry(files[i]);
      long count;
      out.putNextEntry(entry);
      byte[] dataBytes;
      while ((count = origin.read(data)) != -1) {
       if (isConvCharSet) {
        // reinterpret the text's bytes in fromCharSet as fromEncoding
        dataBytes = new String(new String(data, 0,
          (int) count).getBytes(fromCharSet),
          fromEncoding).getBytes();
       } else {
        dataBytes = (new String(data, 0, (int) count))
          .getBytes();
       }
       // A failed chunk write is logged and the loop moves on, so that entry can lose the chunk
       // while the rest of the archive is still written.
       try {
        out.write(dataBytes, 0, dataBytes.length);

       } catch (Exception e) {
        LOGGER
          .info("Exception while writing data to File in Zip");
        e.printStackTrace();
       }

      }
      origin.close();
     }
    }
    // Closing here finishes the archive; the finally block closes it again, which a
    // `ZipOutputStream` ignores once closed.
    out.close();
   }
  } catch (Exception e) {
   e.printStackTrace();
  } finally {
   try {
    if (out != null) {
     out.close();
    }
    if (origin != null) {
     origin.close();
    }
    if (dest != null) {
     dest.close();
    }
    if (fileIn != null) {
     fileIn.close();
    }
   } catch (Exception e) {
	   e.printStackTrace();
   }
  }

 }
  
  /**
   * Reads raw bytes in 2048-byte chunks, decodes each chunk with the platform default charset,
   * encodes it with `fromCharSet`, decodes the result as `fromEncoding`, and writes it in the
   * default charset, one chunk at a time.
   */
  public void zipToOther(String fromCharSet, String fromEncoding) {
   LOGGER.info(" Zip Now called from zipUTFToOther: fromCharSet" + fromCharSet + " fromEncoding: " + fromEncoding);
   BufferedInputStream origin = null;
   FileOutputStream dest = null;
   ZipOutputStream out = null;
   FileInputStream fileIn = null;
   try {
    dest = new FileOutputStream(zipfile);
    out = new ZipOutputStream(new BufferedOutputStream(dest));
    byte[] data = new byte[(int) initBuffer];
    if (files != null) {
     for (int i = 0; i < files.length; i++) {
      if (fileArray[i].isFile()) {
       fileIn = new FileInputStream(fileArray[i]);
       origin = new BufferedInputStream(fileIn, (int) initBuffer);
       ZipEntry entry = new ZipEntry(files[i]);
       long count;
       out.putNextEntry(entry);
       while ((count = origin.read(data, 0, (int) initBuffer)) != -1) {
        String dst = new String(new String(data, 0, (int) count).getBytes(fromCharSet), fromEncoding);
        byte[] dstBytes = dst.getBytes();
        out.write(dstBytes, 0, dstBytes.length);
       }
       fileIn.close();
       origin.close();
      }

     }
     out.close();

    }
   } catch (Exception e) {
    e.printStackTrace();
   } finally {
    try {
     if (out != null) {
      out.close();
     }
     if (origin != null) {
      origin.close();
     }
     if (dest != null) {
      dest.close();
     }
     if (fileIn != null) {
      fileIn.close();
     }
    } catch (Exception e) {
     LOGGER.finer("Zip Close message" + e.getMessage());
    }
   }
  }
  
  /**
   * Copies each file's bytes unchanged; only the `count` bytes from each read are written, so a
   * short final read adds no stale buffer data.
   */
  public void zipDefault() {
   LOGGER.info(" Zip Now called from default");
   BufferedInputStream origin = null;
   FileOutputStream dest = null;
   ZipOutputStream out = null;
   FileInputStream fileIn = null;
   try {
    dest = new FileOutputStream(zipfile);
    out = new ZipOutputStream(new BufferedOutputStream(dest));
    byte[] data = new byte[(int) initBuffer];
    if ( files != null ){
      for(int i=0; i<files.length; i++) {
         if (fileArray[i].isFile()) {
            fileIn = new FileInputStream(fileArray[i]);
            origin = new BufferedInputStream(fileIn, (int) initBuffer);
            ZipEntry entry = new ZipEntry(files[i]);
            long count;
            out.putNextEntry(entry);
            while ((count = origin.read(data, 0, (int) initBuffer)) != -1) {
               out.write(data, 0, (int) count);
            }
            fileIn.close();
            origin.close();
         }

      }
      out.close();

    } 
   } catch (Exception e) {
	   e.printStackTrace();
   } finally {
    try {
     if (out != null) {
      out.close();
     }
     if (origin != null) {
      origin.close();
     }
     if (dest != null) {
      dest.close();
     }
     if (fileIn != null) {
      fileIn.close();
     }
    } catch (Exception e) {
     LOGGER.finer("Zip Close message" + e.getMessage());
    }
   }
  }

 /**
  * Example: with `fromCharSet` unset or empty the result is `zipDefault`; with both properties set
  * and `toOtherBytes` not "true" it is `zipNowCustom`; with `toOtherBytes` "TRUE" it is
  * `zipToOther`.
  */
 public void zipNow() {
  final String fromCharSet = System.getProperty("fromCharSet");
  final String fromEncoding = System.getProperty("fromEncoding");
  final String toConv = System.getProperty("toOtherBytes");
  if (fromCharSet == null || "".equalsIgnoreCase(fromCharSet) || fromEncoding == null
    || "".equalsIgnoreCase(fromEncoding)) {
   zipDefault();
  } else if (!"true".equalsIgnoreCase(toConv)) {
   zipNowCustom(fromCharSet, fromEncoding);
  } else {
   zipToOther(fromCharSet, fromEncoding);
  }
 }

 /**
  * A null or empty map returns before the file is created; `destFileName` is used as given, with
  * no ".zip" added.
  */
 public void zipFromMemory(final String destFileName,final HashMap<String,StringBuilder> dataInfo){
	 if(dataInfo==null || dataInfo.size()==0){
		 return;
	 }
	 FileOutputStream fout=null;
	 ZipOutputStream zout=null;
	 try {
		fout = new FileOutputStream(new File(destFileName));
		zout = new ZipOutputStream(new BufferedOutputStream(fout));
		// Entry order follows the `HashMap` iteration order; each `putNextEntry` closes the
		// previous entry, and each value is written in the platform default charset.
		Iterator<String> itr=dataInfo.keySet().iterator();
		while(itr.hasNext()){
			String fileName= itr.next();
			zout.putNextEntry(new ZipEntry(fileName));
			zout.write(dataInfo.get(fileName).toString().getBytes());
		}
	} catch (Exception e) {
		// Errors are only printed, so a partly written archive can remain on disk.
		e.printStackTrace();
	}finally{
		try {
			if(zout!=null){
				zout.close();
			}
			if(fout!=null){
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 }
}
