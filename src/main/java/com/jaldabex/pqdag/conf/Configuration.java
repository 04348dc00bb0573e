/*
 * Loads buffer sizes and the default database name from conf/config.properties, then, unless
 * isCentralized is set, reads the master and worker addresses from files in the deployment folder.
 * Several fields are static, so each new Configuration overwrites values that all other code
 * reads. WORKERS_ADDR stays null until a non-centralized instance is built, so getWorkerId needs
 * one constructed first.
 */
package com.jaldabex.pqdag.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Configuration { 

	public static boolean isCentralized = false;
	
	//default buffer size
	public int SQBFR_SIZE = 100;
	public int WRITERBFR_SIZE = 1000;
	public int TSBFR_SIZE = 1000;
	public int GRPRBFR_SIZE = 1000;
	public int SRTRBFR_SIZE = 1000;
	public static int NETBFR_SIZE = 1000;
	public static int ASSBFR_SIZE = 500;
	public int printBfrSize = 1000;
	
	public static String DB_DEFAULT = "watdiv100k";
	public static String PQDAG_DEFAULT_PATH = "/home/ubuntu/pqdag";
	
	public static final int SPATIAL_BFR_SIZE = 1000;
	public static final int WRITER_RES_PORT = 20010;
	
	public static String OPTIMIZER_STRATEGY = "fixed";
	
	//DEPLOYMENT
	public static String MASTER_ADDR;
	public static List<String> WORKERS_ADDR;
	//PORT
	public static final int RECEIVING_SYNC_CMD = 50000;
	public static final int RECEIVING_ASYNC_CMD = 50001;
	public static final int RECEIVING_FILES = 40000;
	public static final int BROADCAST_PORT = 30000;
    public static final int ACK_REC = 30001;
    public static final int DATA_SIZE = 1024 * 1024 * 200;
    public static final int SENDING_CMD_PORT = 30002;
    public static final int BUFFER_SIZE = 1024 * 400;
    public static final int PORT_RECEIVING = 30003;
    
    // Returns the 1-based position of the worker whose address is workerAddr, or the host of workerAddr written as a
    // socket address ("[name]/address:port"), or -1
    public static int getWorkerId(String workerAddr) {
    	
    	for(int i =0; i < WORKERS_ADDR.size(); i++) {
    		
    		String currentLoopAddress = WORKERS_ADDR.get(i);
    		
    		if(workerAddr.equals(currentLoopAddress) || workerAddr.contains("/" + currentLoopAddress + ":")) return i +1;
    	}
    	
    	return -1;
    }
	
	
	public Configuration(String folder) throws IOException{
		// Read properties file.
	    Properties p = new Properties();

	    // An empty folder keeps the current static path, which may have been set by an earlier
	    // instance.
	    if(!"".equals(folder)){
	    	PQDAG_DEFAULT_PATH = folder;
	    }
		// This path is relative to the working directory, not to folder. A read failure is only
		// printed, so every field keeps its default.
		try (InputStream inputStream = new FileInputStream("conf/config.properties")) {
			p.load(inputStream);
			
		} catch (IOException e1) {
	
			e1.printStackTrace();
		}
		String param=null;
	    // A non-numeric value throws NumberFormatException and stops construction, with earlier
	    // fields already updated.
	    if((param = p.getProperty("SQBFR_SIZE")) != null ){
	    	SQBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("WRITERBFR_SIZE")) != null) {
	    	WRITERBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("TSBFR_SIZE")) != null ){
	    	TSBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("GRPRBFR_SIZE")) != null ){
	    	GRPRBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("SRTRBFR_SIZE")) != null ){
	    	SRTRBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("NETBFR_SIZE")) != null ){
	    	NETBFR_SIZE = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("PRINT_BFR_SIZE")) != null){
	    	printBfrSize = Integer.parseInt(param);
	    }
	    if((param = p.getProperty("DB_DEFAULT")) != null){
	    	DB_DEFAULT = param;
	    }
		
		// A missing workers or master file makes the constructor throw IOException.
		if(!isCentralized) {
			
			extractWorkersList(PQDAG_DEFAULT_PATH);
			extractMaster(PQDAG_DEFAULT_PATH);
		}
	}
	
	private void extractMaster(String folder) throws IOException {
		
		List<String> fileLines = Files.readAllLines(Paths.get(folder+"/master"));

		// Only the first line is used, and an empty file throws IndexOutOfBoundsException.
		MASTER_ADDR = fileLines.get(0);
	}
	
	private void extractWorkersList(String folder) throws IOException {
			
		// A fresh list replaces any earlier one, and each line, blank ones included, becomes an
		// entry as written.
		WORKERS_ADDR = new ArrayList<String>();
			
		Files.readAllLines(Paths.get(folder+"/workers")).forEach(str -> WORKERS_ADDR.add(str));
	}
}
