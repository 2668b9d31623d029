/*
 * Tracks whether a batch file job is running, builds the job descriptor and reports the job's
 * progress and end over the websocket through WebsocketFileProcess.sendMessage. The single static
 * flag is shared process-wide and every access to it is synchronized on the class. A job claims
 * the flag with startFileProcessing, reports with sendProgressEvent while it runs, and finishes
 * with endFileProcessing, which clears the flag and sends an endEvent. preparePath and
 * getTimeStamp help jobs set up their output location and names.
 */
package com.cytatix.rapidid.util;

import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessUtil {

	private static final Logger logger = LoggerFactory.getLogger(FileProcessUtil.class);

	/**
	 * Single flag marking a running batch job; reads and writes go through class-synchronized
	 * methods so every caller sees one value.
	 */
	private static boolean isProcessingFile = false;

	public synchronized static boolean isIsProcessingFile() {
		return isProcessingFile;
	}

	public synchronized static void setIsProcessingFile(boolean isProcessingFile) {
		FileProcessUtil.isProcessingFile = isProcessingFile;
	}

	/**
	 * Raises the flag unless a job already holds it, in one step, so two requests cannot both
	 * start a job. False when busy.
	 */
	public synchronized static boolean startFileProcessing() {
		if (isProcessingFile) {
			return false;
		}
		isProcessingFile = true;
		return true;
	}

	public static FileProcessInfo createFileInfo(String action, String type, String scope, Long pId)
	{
		FileProcessInfo pInfo = new FileProcessInfo();

		pInfo.setAction(action);
		pInfo.setType(type);
		pInfo.setScope(scope);
		pInfo.setPid(pId);

		return pInfo;
	}

	public static void endFileProcessing(Integer errorCode, FileProcessInfo pInfo) 
	{
		// The flag is cleared before logging and sending, so a new job can start even if sending
		// the end event fails.
		FileProcessUtil.setIsProcessingFile(false);

		// Zero means success; any other code logs an error, and the same code is passed on inside
		// the endEvent message.
		if (errorCode != 0) {
			logger.error("Error while batch processing of " + pInfo.getType() + " " + pInfo.getAction() +", ending process" );
		}
		else {
			logger.info("Finished batch processing of "+ pInfo.getType() + " "+ pInfo.getAction());
		}

		try {
			WebsocketFileProcess.sendMessage(errorCode, "endEvent", null, pInfo);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}			
	}	

	public static String getTimeStamp()
	{
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// result is eight date digits, a dot and six time digits.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss");
		return format.format(new Date());
	}
	/**
	 * Leaves the directory empty: when it is absent it is created with mkdir, which makes only the
	 * last path level; otherwise each entry is deleted, and entries that cannot be deleted are
	 * only logged as warnings and remain.
	 */
	public static void preparePath(String path)
	{
		File dir = FileUtils.getFile(path);
		if (!dir.exists())
		{
			dir.mkdir();
		}
		else 
		{
			File[] files = dir.listFiles();
			for (File file : files)
			{
				try {
					FileUtils.delete(file);
				} catch (IOException e) {
					logger.warn("Unable to clean up old file : "+ path+"/"+file.getName());
				}
			}
		}		
	}	

	/**
	 * Returns false instead of throwing when the websocket send fails, so the caller decides
	 * whether the job keeps going.
	 */
	public static boolean sendProgressEvent(Integer errorCode, FileProcessStatus status, FileProcessInfo pInfo)
	{
		boolean success = true;
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			success = false;
			logger.error(e.getMessage(), e);
		}
		return success;
	}

}
