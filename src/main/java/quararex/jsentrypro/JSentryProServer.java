/*
 * Runs the proxy's listener. The constructor loads settings through JSentryINI from the given
 * directory and turns the ON/OFF strings into flags. It then opens the log file and a ServerSocket
 * on the configured port, and writes the startup state to both the log and the Messages text area.
 * run then accepts clients in a loop and hands each socket to a new JSentryProThread, along with
 * the shared tables, log writer and flags. The constructor must finish before run starts, because
 * run uses ss and log; closeServer ends the loop by closing the socket.
 */
package quararex.jsentrypro;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

public class JSentryProServer extends Thread {
    
    /**
     * All settings are static, so they are shared by every instance and a second construction
     * overwrites them for the whole class.
     */
    private static int portNum;
    private static PrintWriter log;
    private static BufferedReader ini;
    private static File out, in;
    /**
     * The raw ON/OFF strings are kept alongside the booleans so they can be echoed unchanged in
     * the startup messages.
     */
    private static String  Path, loggingOption, Auth, BlockSites;
    /**
     * Client addresses and blocked hosts; the worker threads only test whether a key is present,
     * so the mapped values are never read there.
     */
    private static Hashtable ipAddress, blockedSites;
    private static boolean Logging, AuthUsers, SiteBlocking;
    private static TextArea LogGUI, Messages;
    protected ServerSocket ss;

    
    public JSentryProServer(String directory, TextArea Log, TextArea GUI) {
        
	    // default port, replaced by the one from the INI file
	    portNum = 8080;
	    Path = directory;
	    LogGUI = Log;
	    Messages = GUI;
        
	    try {
		InetAddress localMachine = InetAddress.getLocalHost();
	        Date now = new Date();
	        ipAddress = new Hashtable();
	        blockedSites = new Hashtable();
	        JSentryINI ji = new JSentryINI(Path);

    		// A result of -1 from loadINI ends construction here, before the log file is opened
    		// and before ss is created.
    		if (ji.loadINI() == -1) {
    		    System.out.println("*** Could not load INI file ***");
    		    return;
    		}
    		portNum = ji.getPort();
    		loggingOption = ji.getLogging();
    		Auth = ji.getAuthUsers();
    		BlockSites = ji.getBlockSites();
    		ipAddress = ji.getIpAddress();
    		blockedSites = ji.getBlockedSites();

    		// The match is case-sensitive, so only the exact text "ON" turns a feature on; "on" or
    		// "On" turn it off.
    		if (loggingOption.equals("ON"))
    		    Logging = true;
    		else
    		    Logging = false;
    		
    		if (BlockSites.equals("ON"))
    		    SiteBlocking = true;
    		else
    		    SiteBlocking = false;

    		if (Auth.equals("ON"))
    		    AuthUsers = true;
    		else
    		    AuthUsers = false;
    		
    		out = new File(Path, "jsentrypro.log");
    		// FileOutputStream without the append flag truncates the previous log on every start,
    		// and autoflush writes each println immediately.
    		log = new PrintWriter(new FileOutputStream(out),true);
    
    		// Binding fails with an IOException if the port is already in use, which lands in the
    		// first catch below.
    		ss = new ServerSocket(portNum);
    
    		log.println(new StringBuffer(now.toString()).append(" - JSentryPro 1.0.3 started...").toString());
    		log.println(new StringBuffer(now.toString()).append(" - Listening for connections on port: ").append(ss.getLocalPort()).append(" on machine: ").append(localMachine).toString());
    		log.println(new StringBuffer(now.toString()).append(" - Logging to file ").append(directory).append("\\jsentrypro.log").toString());
    		log.println(new StringBuffer(now.toString()).append(" - Verbose Logging is ").append(loggingOption).toString());	
    		log.println(new StringBuffer(now.toString()).append(" - Site Blocking is ").append(BlockSites).toString());	
    		log.println(new StringBuffer(now.toString()).append(" - Authorized Users is ").append(Auth).toString());

    		Messages.append(new StringBuffer(now.toString()).append(": *** Listening for connections on: ").append(localMachine ).append(":").append(ss.getLocalPort()).append("\n" ).toString() );
    		Messages.append( new StringBuffer(now.toString() ).append(": *** Logging to file " ).append( directory).append( "\\jsentrypro.log").append("\n").toString() );
    		Messages.append( new StringBuffer(now.toString() ).append(": *** Verbose Logging is " ).append( loggingOption).append(", Site Blocking is " ).append( BlockSites).append(", Authorized Users is " ).append( Auth).append("\n" ).toString() );

	    } catch (IOException ie) {
	        // log is still null if the failure happened before the log file was opened, so the
	        // messages fall back to standard output.
	        if (log == null) log = new PrintWriter(System.out, true);
	        log.println(new StringBuffer("IOException in Main(): ").append(ie).toString());
	        log.println("-Check your INI file and BAT file entries");
	        log.println("-Make sure that all directory names are the proper CASE");

	    } catch (Exception e) {
	        if (log == null) log = new PrintWriter(System.out, true);
	        log.println(new StringBuffer("Exception in Main(): ").append(e).toString());
	        log.println("-Check your INI file and BAT file entries");
	        log.println("-Make sure that all directory names are the proper CASE");
	    }
    }

    /**
     * Blocks in accept until a client connects, so a slow request never holds up the next accept.
     */
    public void run() {
        
	    try {
	        while (true) {
		        Socket s = ss.accept();		    
		        // The flags are passed by value, while the tables, log writer and text area are
		        // the same objects shared by every worker thread.
		        new JSentryProThread(s, ipAddress, blockedSites, log, Logging, AuthUsers, SiteBlocking, LogGUI).start();
	        }
	    } catch (IOException ie) {
	        log.println(new StringBuffer("IOException in Main(): ").append(ie).toString());
	        log.println("-Check your INI file and BAT file entries");
	        log.println("-Make sure that all directory names are the proper CASE");
	    } catch (Exception e) {
	        log.println(new StringBuffer("Exception in Main(): ").append(e).toString());
	        log.println("-Check your INI file and BAT file entries");
	        log.println("-Make sure that all directory names are the proper CASE");
	    }
    }

    /**
     * Closing the socket makes a blocked accept throw, so run logs that exception and returns,
     * ending the listener thread.
     */
    public void closeServer() {
        try {
            if (ss != null) ss.close();
            
        } catch (IOException e) {
            System.out.println(new StringBuffer("IOException: ").append(e).toString());
        }
    }
} // end class
