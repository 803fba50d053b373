/*
 * Starts and stops an embedded Derby database described by rdbms properties, and offers a console
 * menu that drives the same two operations. startDerby acts only when the current service profile,
 * if there is one, enables embedded Derby and the connection URL uses the derby scheme. It copies
 * Derby.properties into the system properties and loads the driver class. It then either connects
 * with a restoreFrom or createFrom attribute taken from DerbyRestore.properties, or connects with
 * create=true. stopDerby applies the same profile and URL checks and asks the whole engine to shut
 * down.
 */
package no.dravivio.common.db.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.db.InitializeException;

public class DerbyController {
	/**
	 * All three paths are relative to the process working directory, so the directory the process
	 * starts in decides which files are found.
	 */
	private static final String DERBY_PROPERTIES_FILE = "../res/config/Derby/Derby.properties";
	private static final String RDBMS_PROPERTIES_FILE = "../res/config/rdbms.properties";
	private static final String DERBY_PROPERTIES_RESTORE_FILE = "../res/config/Derby/DerbyRestore.properties";

	/**
	 * With no current profile Derby always starts; with one it starts only when
	 * derby.start.embedded is exactly "true". A missing connection.url or a URL outside the derby
	 * scheme makes the call do nothing.
	 */
	public static void startDerby(Properties rdbmsProps, Logger log) throws InitializeException {
		boolean start = true;
			
		ServiceProfile currentProfile = ApplicationRunner.getCurrentProfile();
		if (currentProfile != null) {
			
			start = currentProfile.getProperty("derby.start.embedded", "false").equals("true");
		}
		  if (start) {
			  String url = (String)rdbmsProps.get("connection.url");
			  if (url != null) { 
				  if (url.startsWith("jdbc:derby")) {
				    try {
	
				    	Properties derbyProps = DerbyController.loadProperties(DERBY_PROPERTIES_FILE);
				    	// Derby settings are published as system properties before the driver is
				    	// instantiated, so they are in place when the embedded engine boots.
				    	System.getProperties().putAll(derbyProps);
				    	
				    	String connectionClass = (String)rdbmsProps.get("connection.class");
				    	
				    	// Instantiating the driver registers it with DriverManager; reflection
				    	// failures become InitializeException naming the configured class.
				    	Class.forName(connectionClass).getDeclaredConstructor().newInstance();
				    }
				    catch (ReflectiveOperationException e) {
				      throw new InitializeException("JDBC driver " + rdbmsProps.get("connection.class") + " is not available",e);
				    }
				  
					  try {
						  
						Properties restoreProps;
						String user = (String)rdbmsProps.get("connection.user");
						String password = (String)rdbmsProps.get("connection.password");
					    // A missing restore file gives empty properties, which leads to the plain
					    // create=true branch below.
					    restoreProps = DerbyController.loadProperties(DERBY_PROPERTIES_RESTORE_FILE);
				    	// restoreFrom takes precedence over createFrom, which is then dropped too. The
				    	// chosen key is removed, and every remaining restore property is appended as a ";key=value" URL
				    	// attribute. For example, url jdbc:derby:db with restoreFrom=/b and one
				    	// extra property p=1 connects to jdbc:derby:db;restoreFrom=/b;p=1.
				    	if (restoreProps.containsKey("restoreFrom") || restoreProps.containsKey("createFrom")) {
				    		
				    		String restorePath = (String) restoreProps.remove("restoreFrom");
				    		if (restorePath != null) {
				    			restorePath = "restoreFrom=" + restorePath;
				    			restoreProps.remove("createFrom");
				    		} 
				    		if (restorePath == null) {
					    		restorePath = (String) restoreProps.remove("createFrom");
					    		restorePath = "createFrom=" + restorePath;
				    		}
				    		
				    		if (log != null)
				    			log.info("Will now restore Derby database from location : " + restorePath + "...");
	
				    		try {
							    StringBuffer sb = new StringBuffer();
							    sb.append(";" + restorePath);
							    for (Enumeration e = restoreProps.propertyNames(); e.hasMoreElements();) {
							    	String key = (String)e.nextElement();
							    	sb.append(";" + key + "=" + restoreProps.getProperty(key));
							    }
						    	
							    String conUrl = url + sb.toString();
								// Opening and immediately closing the connection is enough,
								// because the restore or create happens while Derby boots the
								// database for this URL.
								Connection con = DriverManager.getConnection(conUrl, user, password);
								con.close();
								
								if (log != null)
					    			log.info("Restore of Derby database done successfully from location : " + restorePath);
				
					    		// The file is rewritten without the consumed restoreFrom or
					    		// createFrom key, so the next start does not restore again; the
					    		// other restore properties are kept.
					    		restoreProps.save(new FileOutputStream(DERBY_PROPERTIES_RESTORE_FILE), 
					    				"Restore properties for Derby database. Toggle restoreFrom property in order to restore a backup.\n#Usage:restoreFrom=<backup location path>\n\n#restoreFrom=c:\\\\mybackups\\\\2006-01-01\\\\AxxTmn" );
	
							    
				    		} catch (Exception e) {
				    			String msg = "Restore of Derby database failed! Verify that restore location (" + restorePath + ") is correct." +
				    								"TNM server terminates.";
				    			if (log != null)
				    				log.fatal(msg, e);
				    			
				    			// A failed restore, including any SQLException from the
				    			// connection, ends the process with -1 instead of reaching the
				    			// outer handler.
				    			System.exit(-1);
				    		}
					    } else {
							// With no restore request the database is opened, and the create=true
							// attribute creates it on first use.
							Connection con = DriverManager.getConnection(url + ";create=true", user, password);
						    con.close();
					    }
					    
					  } catch (Throwable e) {
						  // SQL state XJ040 ends the process with -1. Every other failure becomes
						  // InitializeException.
						  if (!(e instanceof SQLException)) {
						    throw new InitializeException("Error while starting Derby database",e);
						  }
						  SQLException se = (SQLException)e;
						  String state = se.getSQLState();
	
						  if (state.equals("XJ040")) {
							  if (log != null)
								  log.fatal("Only one instance of Derby can run at the same time. Terminating TMN server");
							  System.exit(-1); //force terminate
						  }
						  throw new InitializeException("Error while starting Derby database",e);
					  }
				  }
			  }
		  }
	}
	
	  /**
	   * Uses the same gate as startDerby, so a profile that disables embedded startup also skips
	   * shutdown.
	   */
	  public static void stopDerby(Properties rdbmsProps, Logger log) {
		  boolean stop = true;
		  
		ServiceProfile currentProfile = ApplicationRunner.getCurrentProfile();
		if (currentProfile != null) {
			stop = currentProfile.getProperty("derby.start.embedded", "false").equals("true");
		}
	    if (stop) {
	      if (rdbmsProps.get("connection.url") != null && ((String)rdbmsProps.get("connection.url")).startsWith("jdbc:derby")) {
	        try {
	        	if (log != null)
	        		log.info("Shutting down Derby database...");
	        	
		        String user = (String)rdbmsProps.get("connection.user");
		        String password = (String)rdbmsProps.get("connection.password");
	            // The empty database name with shutdown=true targets the whole Derby engine, not
	            // one database; returning normally means the shutdown did not happen.
	            DriverManager.getConnection("jdbc:derby:;shutdown=true",user,password);
	            if (log != null)
	              log.error("Derby database did not shut down normally!");
	          }
	          catch (SQLException se) {
	        	  // Derby reports a successful shutdown by throwing an SQLException
	        	  if (log != null)
	        		  log.info("Derby database stopped");
	          }
	        }
	      }
	  }		

	 /**
	  * A missing file is not an error and gives empty properties; only a file that exists but
	  * can't be read raises InitializeException.
	  */
	 private static Properties loadProperties(String file) throws InitializeException {
		   Properties props = new Properties();
		   File propFile = new File(file);
		   if (propFile.exists()) {
		     try {
		       props.load(new FileInputStream(propFile));
		     }
		     catch (Exception e) {
		       throw new InitializeException("Could not find " + file,e);
		     }
		   }
		   return props;
	 }

	 
	 private static void print(String message) {
		  System.out.println(message);
		  System.out.flush();
	  }
	  
	  /**
	   * One reader wraps standard input for the life of the class, so input it has already
	   * buffered is not lost between prompts.
	   */
	  private static final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	  private static String input(String prompt) throws IOException {
		 System.out.print(prompt + ": ");
		 System.out.flush();
	     String input = reader.readLine();		 
		  
	     // The end of the input exits.
	     return input == null ? "x" : input;
	  }

	  
	  /**
	   * Repeats the menu until x is chosen or standard input ends. Only the first character of the
	   * trimmed reply selects the command, so "1abc" also starts Derby. Each choice rereads
	   * rdbms.properties, and an exception from one choice is printed before the menu shows again.
	   */
	  private static void mainLoop() {

	      boolean done = false;
	      
	      while (!done) {
	            try {
	              print("Menu ");
	              print("1. Start Derby");
	              print("2. Stop Derby");
	              print("x. Exit");

	              String cmd = input("\nChoice");
	              cmd = cmd.trim();
	              if (cmd.length() > 0) {
	            	  Properties p;
	            	  switch (cmd.charAt(0)) {

	                  case '1':
	                    print("Starting Derby database standalone...");

	                    p = loadProperties(RDBMS_PROPERTIES_FILE);
	                    // A null logger is passed, so startDerby and stopDerby log nothing here
	                    // and this loop prints its own messages.
	                    startDerby(p, null);
	                    // Waits six seconds after startDerby has already returned, then reports
	                    // the start.
	                    Thread.sleep(6000);
	                    print("Derby database is started");
	                    break;                    
		
		
	                  case '2':
		                  print("Shutting down Derby database...");

		                  p = loadProperties(RDBMS_PROPERTIES_FILE);
		                  stopDerby(p, null);
		                  print("Derby database stopped");
		                  break;

	                  
	                  // exit (x)
	                  case 'x':
		                  // Exit always attempts a shutdown first, even when Derby was not started
		                  // in this session.
		                  print("Shutting down Derby database...");

		                  p = loadProperties(RDBMS_PROPERTIES_FILE);
		                  stopDerby(p, null);
		                  print("Derby database stopped");		                  
		                  
	                      print("Goodbye");
	                      done = true;
	                      break;
                                   
	                  default:
	                    print("Wrong syntax of command.");                  
	                }
	              }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	print("Verify that only one instance of Derby is running");
	            }
	      }	      
	  }

	  /**
	   * Runs the interactive console; command-line arguments are ignored.
	   */
	  public static void main(String[] args) {

		mainLoop();
	  }

	
}
