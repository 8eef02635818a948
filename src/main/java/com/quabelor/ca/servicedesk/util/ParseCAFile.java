/*
 * Reads a text file of sections made of key=value lines into a map of sections, then copies or
 * moves that file to a processed location. parse() reads lines with a Scanner and passes each to
 * addMapEntry. In addMapEntry, a SECTION line starts a new section map, a key line gathers the
 * lines after it into one multi-line value, and a divider line saves the current map into
 * parsedFile under its header value. setFile must run before parse or markProcessed, because it
 * sets the source file and creates parsedFile; the no-argument constructor leaves both null. The
 * markProcessed overloads fill in a default directory and a timestamped file name.
 */
package com.quabelor.ca.servicedesk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ParseCAFile {
	
	private File file;
	private File processedFile;
	private String fileEncoding = System.getProperty("file.encoding");	
	/**
	 * When true, markProcessed copies the file and keeps the source; when false, it copies and
	 * then deletes the source.
	 */
	private boolean copyAfterProcessing = true;
	private String NEWLINE = System.getProperty("line.separator"); 	
	private String EQUALS = "=";
	private String FILE_SECTION_DIVIDER = "-----";
	private String FILE_SECTION_HEADER = "SECTION";
	/**
	 * Only a line starting with this prefix ends a value and begins a new key; any other line,
	 * even one containing "=", is appended to the previous value.
	 */
	private String NEW_KEY_PREFIX = "NX_"; 	
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Keyed by each section's header value, so a later section with the same header replaces the
	 * earlier one. It keeps growing across parse calls until setFile replaces it.
	 */
	private Map<String, Map<String, String>> parsedFile;
	
	
	public ParseCAFile() {		
		
	}
	
	public ParseCAFile(String file) {	
		this();
		setFile(file);			
	}
	
	/**
	 * Returns the map the caller should keep using. It calls itself on the line that ended a
	 * value, so one call can consume many following lines of the file.
	 */
	private HashMap<String, String> addMapEntry(String currentLine, Scanner scanner, HashMap<String, String> currentMap) {
		
		HashMap<String, String> map = currentMap;
		
		if (currentLine.equals(FILE_SECTION_DIVIDER)) {
						
			logger.debug("Found section divider: " + currentLine + ".");								
			// dump currentMap if it exists, we're at the start of a new section
			if (map != null) {
											
				logger.debug("Saving section map: " + map.get(FILE_SECTION_HEADER));					
				addToParsedMap(map);
				
			}
			
		} else if(currentLine.startsWith(FILE_SECTION_HEADER)) {
			// we're at the start of a new section
			map = new HashMap<String, String>();
			// split like a key line, so text after a second "=" stays in the value; a header line
			// with no "=" gets an empty value; the header value becomes the section's key
			// in parsedFile.
			String[] kv = currentLine.split(EQUALS, 2);		
			map.put(kv[0], kv.length > 1 ? kv[1] : "");
			
			if(scanner.hasNextLine()) {
				String nextLine = scanner.nextLine();	
				map = addMapEntry(nextLine, scanner, map);
			}
			
		}  else if (currentLine.indexOf(EQUALS) != -1) {
			
			StringBuilder tmpValue;
			String[] kv;
			
			String key;
			// The limit of 2 splits only at the first "=": "NX_NAME=a=b" gives key "NX_NAME" and
			// value "a=b". EQUALS is used as a regular expression here.
			kv = currentLine.split(EQUALS, 2);						
			key = kv[0];			
			
			// kv[1] exists because the branch is only reached when the line contains EQUALS.
			tmpValue = new StringBuilder(kv[1]);
			boolean valueEnded = false;
			
			// add the remaining lines to the key value
			while(scanner.hasNextLine()) {
				String nextLine = scanner.nextLine();
				
				// Example: "NX_DESC=first", "second", "NX_NEXT=x" gives NX_DESC the value "first"
				// + NEWLINE + "second".
				if ( (!nextLine.startsWith(FILE_SECTION_HEADER)) && (!nextLine.equals(FILE_SECTION_DIVIDER)) && (!nextLine.startsWith(NEW_KEY_PREFIX)) ) {					
					tmpValue.append(NEWLINE + nextLine);						
				} else {					
					
					valueEnded = true;
					String value = tmpValue.toString();
					
					logger.debug("Adding to map: key=" + key + "; value=" + value);
					// A repeated key within one section keeps only its last value; a key before
					// any SECTION header belongs to no section and is not kept.
					if (map != null) {
						map.put(key, value);
					}
					// The ending line has already been taken from the scanner, so it is handed on
					// rather than lost.
					map = addMapEntry(nextLine, scanner, map);					
				}
			}
			
			// the file ended while the value was still being read
			if (!valueEnded) {
				logger.debug("Adding to map: key=" + key + "; value=" + tmpValue);
				if (map != null) {
					map.put(key, tmpValue.toString());
				}
			}
				
		}
		
																													
		return map;
		
	}
	
	private void addToParsedMap(HashMap<String, String> map) {
		
		// store a copy of the section map
		parsedFile.put(map.get(FILE_SECTION_HEADER), (Map<String, String>) map.clone());
	}
	
	public Map<String, Map<String, String>> parse() throws FileNotFoundException {
				
		logger.debug("Starting to parse file: " + file.getName());
		// Opening the file can throw before the try, so close is only needed once the Scanner
		// exists.
		Scanner scanner = new Scanner(new FileInputStream(file), this.fileEncoding);
		
		try {
			
			HashMap<String, String> map = null;					
						
		    while (scanner.hasNextLine()){

		    	String currentLine = scanner.nextLine();		    				    	
		    	// Passing null means a key=value line before any SECTION header is not kept.
		    	map = addMapEntry(currentLine, scanner, null);
		    			    	
		    	// Saving again under the same header only replaces the copy stored earlier.
		    	if (map != null) {
					
					logger.debug("Saving section map: " + map.get(FILE_SECTION_HEADER));					
					addToParsedMap(map);
					
				}		    													
		    }
		    
		}
		finally {			
		    scanner.close();
		}
		
		// Returns the shared map itself, so callers see later parses added to it.
		return this.parsedFile;
		
	}
	
	
	public void markProcessed(String directory, String file) throws IOException {
		
		File processedFile =  new File(directory, file);
		
		if (this.copyAfterProcessing) {
			
			logger.debug("Attempting to copy " + this.file.getPath() + " to " + processedFile.getPath());
			
			copyFileTo(processedFile, true);
			
		} else {
			
			logger.debug("Attempting to move " + this.file.getPath() + " to " + processedFile.getPath());
			
			this.moveFile(processedFile);
			
		}
		
		// Only recorded if the copy or move did not throw.
		this.setProcessedFile(processedFile);		
		
	}
	
	public void markProcessed(String directory) throws IOException {
		
		// Twelve digits, two each for year, month, day, hour, minute and second, so repeated runs
		// get distinct names unless they fall within the same second.
		String datetime = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		String defaultFile = file.getName() + "." + datetime;
		
		markProcessed(directory, defaultFile);		
	}
	
	public void markProcessed() throws IOException{
		
		// A "quabelor" subdirectory beside the source file; for a bare file name the parent is
		// null, and the path becomes the relative "quabelor".
		String defaultDir = new File(file.getParentFile(), "quabelor").getPath();
		markProcessed(defaultDir);
		
	}
	
	public void copyFileTo(File destFile, boolean preserveFileDate) throws IOException {
		FileUtils.copyFile(file, destFile, preserveFileDate);
	}

	public void moveFile(File destFile) throws IOException {
		// If the delete fails, the copy stays in place and the IOException reaches the caller.
		copyFileTo(destFile, true);
		FileUtils.forceDelete(file);
		
	}
	
	public String getFile() {
		return file.getAbsolutePath();
	}

	public final void setFile(String file) {
		this.file = new File(file);
		this.parsedFile = new HashMap<String, Map<String, String>>();
	}
	
	public String getProcessedFile() {
		
		// Stays null until markProcessed has succeeded.
		if (this.processedFile == null) {
			return null;
		} else {
			return processedFile.getPath();
		}
		
	}

	private void setProcessedFile(File processedFile) {
		this.processedFile = processedFile;
	}
	
	public boolean isCopyAfterProcessing() {
		return copyAfterProcessing;
	}

	public void setCopyAfterProcessing(boolean copyAfterProcessing) {
		this.copyAfterProcessing = copyAfterProcessing;
	}

	public void setEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;		
	}
	
	public String getEncoding() {
		return this.fileEncoding;		
	}

	public String getNEWLINE() {
		return NEWLINE;
	}

	public void setNEWLINE(String nEWLINE) {
		NEWLINE = nEWLINE;
	}

	public String getEQUALS() {
		return EQUALS;
	}

	public void setEQUALS(String eQUALS) {
		// Changes the separator the next parse uses; the value is treated as a regular expression
		// by split.
		EQUALS = eQUALS;
	}

	public String getFILE_SECTION_DIVIDER() {
		return FILE_SECTION_DIVIDER;
	}

	public void setFILE_SECTION_DIVIDER(String fILESECTIONDIVIDER) {
		FILE_SECTION_DIVIDER = fILESECTIONDIVIDER;
	}

	public String getFILE_SECTION_HEADER() {
		return FILE_SECTION_HEADER;
	}

	public void setFILE_SECTION_HEADER(String fILESECTIONHEADER) {
		FILE_SECTION_HEADER = fILESECTIONHEADER;
	}

	public String getNEW_KEY_PREFIX() {
		return NEW_KEY_PREFIX;
	}

	public void setNEW_KEY_PREFIX(String nEWKEYPREFIX) {
		NEW_KEY_PREFIX = nEWKEYPREFIX;
	}

}
