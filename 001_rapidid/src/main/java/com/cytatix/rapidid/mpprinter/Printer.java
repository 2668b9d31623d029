package com.cytatix.rapidid.mpprinter;

import com.cytatix.rapidid.config.AppConfig;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/***
 * Printer class provide a wrapper function to access a printer's dll from java.
 */
@Component
public class Printer {
	
	private static final Logger logger = LoggerFactory.getLogger(Printer.class);
	static {
		logger.info("Loading DLL file <EMPrinter.dll> ....");
		System.loadLibrary("EMPrinter");
	}

	/**
	 * Static, so one printer name is shared by every instance. Every print and query call sends
	 * this name to the native layer. It stays null until setDefaultPrinter is called.
	 */
	private static String defaultPrinter;
	private File printerDir = null;
	private int tapeWidth = 0;

	private native String getDefaultPrinter();
	private native void getDefaultDevMode(String printerName);
	private native boolean isSupportedPrinter();
	private native boolean LoadEpsonPrinterUtility();
	private native void EpsonPortableMpSendFeedCommand(String printerName);
	private native int[] GetPaperSize(String printerName);
	private native int GetTapeWidth(String printerName);
	private native void PrintText(String printerName, String text);
	private native void PrintImage(String printerName, String imgName, int x, int y, int tp);
	private native void PrintImageWH(String printerName, String imgName, int x, int y, int w, int h);
	private native void PrintBarcode(String printerName, String imgName, int x, int y, int w, int h, String type);
	private native void PrintT3(String printerName, String imgName, int x, int y, String text1, String text2);
	private native void PrintT2(String printerName, String imgName, int x, int y, String text1, String text2);

	/**
	 * The printer utility is loaded before anything else. The temp directory is then created if it
	 * is missing; mkdir creates only the last path element and returns false instead of throwing.
	 */
	protected Printer(AppConfig appConfig) {
		loadPrinterUtil();

		String printerPath=appConfig.getPrintTmp();
		printerDir = FileUtils.getFile(printerPath);
		if (!printerDir.exists()) {
			printerDir.mkdir();
		}

	}

	/**
	 * The field is set before defaultDevMode runs, because that call reads the device mode for
	 * whatever name is stored here.
	 */
	public void setDefaultPrinter(String printerName) {

		defaultPrinter =  printerName;
		logger.info("Resetting default printer .... {} ", defaultPrinter );
		defaultDevMode();
	}

	public String getPrinterName() {

		return defaultPrinter;

	}

	public File getPrinterDir() {
		return printerDir;
	}

	/***
	 * Reads the default device settings of the current default printer
	 * through the native library.
	 */
	public void defaultDevMode(){	
			getDefaultDevMode(defaultPrinter);
	}
	
	/***
	 *  This function is used to check whether the selected driver is supported or not.
	 */
	public boolean isPrinterSupported(){
			return isSupportedPrinter();
	}
	/***
	 *  This function is used to load the platform dependent driver.
	 */
	public void loadPrinterUtil() {
		LoadEpsonPrinterUtility();
		
	}
	
	/***
	 *  This function send the feed command to the printer 
	 */
	public void portableMpSendFeedCommand() {
		EpsonPortableMpSendFeedCommand(defaultPrinter);
	}
	
	/***
	 * Queries the paper size from the printer and logs it.
	 */
	public void getPaperSize() {
		
			int[] size = GetPaperSize(defaultPrinter);
			logger.info("Paper size is "+ Arrays.toString(size));
		
	}

	/***
	 * Queries the tape width from the printer, stores and returns it.
	 */
	public int getTapeWidth() {

			// The last width read is kept in tapeWidth as well as returned.
			int width = GetTapeWidth(defaultPrinter);
			tapeWidth = width;
			logger.debug("TapeWidth = {}", width);
		return width;

	}

	/***
	 * this function prints the text on the paper
	 * @param text is string text to be printed
	 */
	public void printText(String text) {
		
	
	// All print methods target the current default printer, not a name passed by the caller.
	PrintText(defaultPrinter, text);
	
	}
	
	/***
	 * This function prints the Image on the paper
	 * @param imgName is name of the image to be printed
	 * @param x is the x co-ordinate 
	 * @param y is the y co-ordinate
	 * @param tp is the top margin
	 */
	public void printImage(String imgName,int x,int y,int tp) {
		
		PrintImage(defaultPrinter, imgName, x, y, tp);
		
	}
	/***
	 * This function prints the Image on the paper
	 * @param imgName is name of the image to be printed
	 * @param x is the x co-ordinate 
	 * @param y is the y co-ordinate
	 * @param w is the width for the image
	 * @param h is the height for the image
	 */
	public void printImage(String imgName,int x,int y,int w, int h) {
		
		PrintImageWH(defaultPrinter, imgName, x, y, w, h);
		
	}
	
	/***
	 * This function prints the Barcode on the paper 
	 * @param imgName is name of the image to be printed
	 * @param x is the x co-ordinate 
	 * @param y is the y co-ordinate
	 * @param w is the width for the function
	 * @param h is the height for the image
	 * @param type is the type of the barcode to be printed
	 */
	public void printBarcode(String imgName,int x,int y,int w, int h, String type) {
		
		PrintBarcode(defaultPrinter, imgName, x, y, w, h, type);
		
	}
	/***
	 * This function prints the text on the paper
	 * @param imgName is name of the image to be printed
	 * @param x is the x co-ordinate 
	 * @param y is the y co-ordinate 
	 * @param text1 is the text1 which is required to be printed
	 * @param text2 is the text2 which is required to be printed
	 */
	public void printT3( String imgName,int x,int y, String text1, String text2) {

		PrintT3(defaultPrinter, imgName, x, y, text1, text2);
		
	}
	
	/***
	 * This function prints the text on the paper
	 * @param imgName is name of the image to be printed
	 * @param x is the x co-ordinate 
	 * @param y is the y co-ordinate 
	 * @param text1 is the text1 which is required to be printed
	 * @param text2 is the text2 which is required to be printed
	 */
	public void printT2( String imgName,int x,int y, String text1, String text2) {

		PrintT2(defaultPrinter, imgName, x, y, text1, text2);
		
	}
	
}
