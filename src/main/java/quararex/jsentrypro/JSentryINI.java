/*
 * Loads and saves key=value settings in a file named jsentrypro.ini in the given directory.
 * loadINI fills the scalar fields, and puts each IP and URL line both in a Hashtable keyed by the
 * value and in a Vector that keeps file order. updateINI rewrites the whole file from the values
 * passed in. The getters return the fields themselves, and loadINI adds to the existing
 * collections, so calling it again repeats Vector entries.
 */
package quararex.jsentrypro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JSentryINI
{	
	private int Port;
    private String Logging;
	private String AuthUsers;
    private String BlockSites;
    private String Path;
    private String AutoStart;
    private Hashtable IpAddress;
    /**
     * Keys are the URL text lowercased, while VBlockedSites keeps each URL as written.
     */
    private Hashtable BlockedSites;
    private Vector VIpAddress;
    private Vector VBlockedSites;
	
	
	public JSentryINI(String path)
	{
		Path = path;
		Port = 0;
		Logging = "";
		AuthUsers = "";
		BlockSites = "";
		AutoStart = "";
		IpAddress = new Hashtable();
		BlockedSites = new Hashtable();
		VIpAddress = new Vector();
		VBlockedSites = new Vector();
	} // JSentryINI()
	
	
	public int loadINI()
	{
		int rc = 0;
		
		try
		{
			File iniFile = new File(Path, "jsentrypro.ini");
			BufferedReader br = new BufferedReader(new FileReader(iniFile));
			String line;
			String token;
			
			while ((line = br.readLine()) != null)
			{			
				// dont allow blank lines
				if (line.length() > 0)
				{
					// Splitting on '=' cuts a value at its next '=', so "URL=a=b" stores only "a";
					// a key with no value makes nextToken throw, which ends the load with -1.
					StringTokenizer st = new StringTokenizer(line, "=");
					token = st.nextToken();
					
					// Keys are case-sensitive, and unknown lines, such as the [JSentryPro] header
					// that updateINI writes, are skipped; a repeated scalar key keeps its last
					// value.
					if (token.equals("PORT"))
						Port = Integer.parseInt(st.nextToken());
                    else if (token.equals("LOGGING"))
						Logging = st.nextToken();
                    else if (token.equals("AUTHUSERS"))
						AuthUsers = st.nextToken();
                    else if (token.equals("BLOCKSITES"))
                        BlockSites = st.nextToken();
                    else if (token.equals("AUTOSTART"))
                        AutoStart = st.nextToken();
                    else if (token.equals("IP"))
                    {
                        String ip = st.nextToken();
                        // A repeated IP keeps one Hashtable entry but adds another Vector element.
                        IpAddress.put(ip, "IP Address");
                        VIpAddress.addElement(ip);
                    } // else if      
                    else if (token.equals("URL"))
                    {
                        String urlString = st.nextToken();
                        BlockedSites.put(urlString.toLowerCase(), "URL");
                        VBlockedSites.addElement(urlString);
                    } // else if
				} // if line
			} // while
			
			br.close();
			
		} // try
		catch(IOException ioe)
		{
			rc = -1;
		} // catch
        catch(Throwable t)
		{
			rc = -1;
		} // catch
		
		finally
		{
			// Returns 0 on success or -1 on any read or parse failure, such as a non-numeric PORT;
			// fields read before the failure keep their values.
			return rc;
		} // finally
	} // loadINI()
	
	
	public int getPort()
	{
		return Port;
	} //getPort
	
	
	public String getLogging()
	{
		return Logging;
	} // getLogging()
	
	
	public String getAuthUsers()
	{
		return AuthUsers;
	} // getAuthUsers()
	
public String getBlockSites()
	{
		return BlockSites;
	} // getBlockSites()
	
	
	public String getAutoStart()
	{
		return AutoStart;
	} // getAutoStart()
	
	
	public Hashtable getIpAddress()
	{
		return IpAddress;
	} // getIpAddress()
	

	public Hashtable getBlockedSites()
	{
		return BlockedSites;
	} // getBlockedSites()
    
    
    public Vector getVIpAddress()
	{
		return VIpAddress;
	} // getVIpAddress()
	

	public Vector getVBlockedSites()
	{
		return VBlockedSites;
	} // getVBlockedSites()

    
    public int updateINI(int newPort, String newLogging, String newAuth, String newBlock, Vector newIp, Vector vBlockSites, String newAutoStart)
    {
    	int rc = 0;
    	
    	try
    	{
    		File cfFile = new File(Path, "jsentrypro.ini");
    		// FileOutputStream truncates the file, so only the values passed in survive.
    		PrintWriter outputFile = new PrintWriter(new FileOutputStream(cfFile), true);
    		outputFile.println("[JSentryPro]");
    		outputFile.println("PORT=" + newPort);
    		outputFile.println("LOGGING=" + newLogging);
    		outputFile.println("AUTHUSERS=" + newAuth);
    		outputFile.println("BLOCKSITES=" + newBlock);
    		outputFile.println("AUTOSTART=" + newAutoStart);
    		
    		// All URL lines are written before all IP lines, whatever order the file had before.
    		for (int i = 0; i < vBlockSites.size(); i++)
    		{
    			outputFile.println("URL=" + vBlockSites.elementAt(i));
    		} // for
    		
    		for (int i = 0; i < newIp.size(); i++)
    		{
    			outputFile.println("IP=" + newIp.elementAt(i));
    		} // for
            outputFile.flush();
    		outputFile.close();
    	} // try
		catch(IOException ioe)
		{
            System.out.println("IOException updating INI: " + ioe);
			rc = -1;
		} // catch
        catch(Throwable t)
		{} // catch
		
		finally
		{
			// Returns -1 only when the IOException catch runs, for instance when the file cannot
			// be opened; any other Throwable, such as a null Vector, is caught and leaves 0.
			return rc;
		} // finally
    } // updateIni

} // JSentryINI
