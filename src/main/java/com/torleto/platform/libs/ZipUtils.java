/*
 * Moves data between files and compressed forms. copyMediaFile gzips all or the tail of a file
 * into a target, which copyMediaToCache takes from MediaManager; unzipStream extracts a zip stream
 * below a folder; gzipBase64 compresses a string to Base64 text. Failures are logged and reported
 * as false, null or an empty string.
 */
package com.torleto.platform.libs;

import android.util.Base64;

import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static String copyMediaToCache(String sourceFile,long maxLength) {
		String resultFilePath = MediaManager.getTempFilePath();
		// Returns the temporary path only when the copy succeeded, else null.
		if(copyMediaFile(sourceFile,resultFilePath,maxLength)) {
			return resultFilePath;
		}
		return null;
	}
	
	public static boolean copyMediaFile(String sourceFile,String targetFilePath,long maxLength) {
		if(MediaManager.fileExists(sourceFile, true)) {
			try {
				File targetFile = new File(targetFilePath);
				if(MediaManager.createFile(targetFile, true)) {
					BufferedOutputStream gzipOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(targetFile)));
					RandomAccessFile raf = new RandomAccessFile(sourceFile, "r");
					byte[] data = new byte[2048];
					
					// Only the last maxLength bytes are kept: a 10000-byte file with maxLength
					// 4096 seeks to 5904, and zero or negative copies everything.
					if(maxLength>0) {
						if(raf.length()>maxLength) {
							raf.seek(raf.length()-maxLength);
						}
					}
					
					int count = raf.read(data,0,data.length);
					while(count>0) {
						gzipOut.write(data, 0, count);
						count = raf.read(data,0,data.length);
					}
					
					raf.close();
					gzipOut.close();
					return true;
				}
			}catch(Exception e) {
				// The partial target is deleted so no truncated gzip is left behind; deletion
				// errors are only logged.
				AppLogs.logException(e);
				try {
					MediaManager.deleteFile(targetFilePath);
				}catch(Exception ex) {
					AppLogs.logException(ex);
				}
			}
		}
		return false;
	}
	
	public static boolean unzipStream(InputStream inputStream,String outputPath) {
        if(inputStream==null) {
        	if(inputStream!=null) {
        		try {
        			inputStream.close();
        		}catch(Exception ex) {}
        	}
        	return false;
        }
        ZipEntry entry = null;
        ZipInputStream inZip = null;
        try {
        	inZip = new ZipInputStream(inputStream);
        	// The canonical root plus a trailing separator stops a sibling folder whose name
        	// merely starts with the output folder's name from passing the prefix test.
        	String rootPath = new File(outputPath + File.separator).getCanonicalPath() + File.separator;
        	while((entry=inZip.getNextEntry())!=null) {
        		String name = entry.getName();
        		try {
        			// entries resolving outside the output folder are skipped
        			if(!new File(outputPath + File.separator + name).getCanonicalPath().startsWith(rootPath)) {
        				continue;
        			}
        			if(entry.isDirectory()) {
        				File folder = new File(outputPath + File.separator + name);
        				if(!folder.exists()) {
        					folder.mkdirs();
        				}
        			}
        			else {
        				File file = new File(outputPath + File.separator + name);
        				if(!file.exists()) {
        					// Parent folders are created because a file entry may come before, or
        					// without, its folder entry.
        					file.getParentFile().mkdirs();
        					file.createNewFile();
        				}
        				
        				// An existing file at this path is truncated and overwritten.
        				FileOutputStream fop0 = new FileOutputStream(file);
        				byte[] content = new byte[1024];
        				int count = inZip.read(content,0,content.length);
        				while(count>0) {
        					fop0.write(content, 0, count);
        					count = inZip.read(content,0,content.length);
        				}
        				fop0.flush();
        				fop0.close();
        			}
        		}
        		catch(Exception ex) {
        			// A bad entry is logged and skipped; extraction continues and the method still
        			// returns true.
        			AppLogs.logException(ex);
        		}
        	}
        	
        	inZip.close();
        	return true;
        }catch(Exception e) {
        	AppLogs.logException(e);
        }finally {
        	// The caller's stream is closed in every outcome, including success.
        	if(inputStream!=null) {
        		try {
        			inputStream.close();
        		}catch(Exception ex) {}
        	}
        }
        return false;
	}
	
	public static String gzipBase64(String unzipStr) {
		try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(unzipStr.length());
            GZIPOutputStream gzip = new GZIPOutputStream(baos);
            gzip.write(unzipStr.getBytes());
            gzip.close();
            
            byte[] zipBytes = baos.toByteArray();
            baos.close();
            // Base64.DEFAULT inserts line breaks into longer output. The string's bytes use the
            // platform default charset, and a null input is caught and returns an empty string.
            return Base64.encodeToString(zipBytes, Base64.DEFAULT);
        }catch(IOException io){
            io.printStackTrace();
        }
        catch (Exception e) {

        }
        return "";
	}
}
