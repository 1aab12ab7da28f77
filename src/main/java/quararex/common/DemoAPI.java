package quararex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

// This class is used for demonstration applications.
// In methods that use this class, the checkVersion
// method should be invoked first, then the checkExpiration
// method should be invoked which will check to see the length
// of the demo has expired.

public class DemoAPI
{
	/**
	 * Directory that holds exp.dat; every read and write resolves the file inside it.
	 */
	String path;
	/**
	 * Null until checkVersion takes the demo branch or checkExpiration reads the file.
	 */
	Date expirationDate;
	
		
	public DemoAPI(String CommonDir)
	{
		path = CommonDir;
	} // DemoAPI

	// 1 - hard coded date found - full version
	// 2 - demo hard coded date found - expiration date is calculated and written
	// 3 - hard coded check failed - invalid application
	// 4 - some other error occurred reading the check - application can execute
	//     in production environment, but always expires
	public int checkVersion()
	{
		int retCode = -1;
		    		
		try
    	{
    		File expFile = new File(path, "exp.dat");
    		Date hardCodedDate;
    		int dayOfMonth;
    		int intMonth;
    		int year;
    		
    		// exp.dat must hold a serialized java.util.Date as its first object; a missing file or
    		// any other content ends in the catch with code 4.
    		ObjectInputStream inFile = new ObjectInputStream(new FileInputStream(expFile));
    		hardCodedDate = (Date) inFile.readObject();
    			    		
			// get date info
 		  	dayOfMonth = hardCodedDate.getDate();
			intMonth = hardCodedDate.getMonth();
			// getMonth is zero-based, so after the increment December reads as 12. getYear counts
			// from 1900, so a date in 1998 reads as 98.
			intMonth++;
			year = hardCodedDate.getYear();
						
    		// check to see if this is a full version with hard coded date
			if (intMonth == 12 && dayOfMonth == 7 && year == 96)
    		{	// this is the 'hard coded' expiration date. it is used for the full version.
    			retCode = 1;
    		}
    		// check to see if this is a demo version with hard coded date
    		else if (intMonth == 7 && dayOfMonth == 6 && year == 98)
    		{	
    			// demo version, calculate expiration date add 1 to the current month number
    			// this way the demo will expire 1 month from the date it is used
    			expirationDate = calcExpiration();
    			// Overwrites exp.dat, so from here on checkVersion and checkExpiration read the
    			// computed date instead of the hard coded one.
    			setExpiration(expirationDate);
    			retCode = 2;
    		}
    		else
    		{
    			// hard coded check failed, invalid application
    			retCode = 3;
    		}
    	}
    	catch(Exception e)
    	{
    		// error getting the hard coded expiration date
    		// set retCode so it fails expiration check during production
    		System.out.println(e);
    		e.printStackTrace();
    		retCode = 4; // can run, but expires
    	}
    	finally
    	{
    		// Returning from finally discards anything still propagating, so the caller always
    		// gets a code; -1 comes back only if a Throwable that is not an Exception was raised.
    		return retCode;
		}	
	} // checkVersion()
	
	/**
	 * Builds a date one month from now that keeps the current time of day. Days above 30 or 28 are
	 * clamped for the month values tested below.
	 */
	private Date calcExpiration()
	{
		Date today = new Date();
		int mon = today.getMonth();
		int dayMon = today.getDate();
		int yr = today.getYear();
		
		if (mon == 12)
		{
			today.setMonth(1);
			today.setYear(yr + 1);
		}
		else
		{	
			// Date normalizes a month index past 11 into the next year, so index 11 plus 1 becomes
			// January of the following year.
			today.setMonth(mon+1);
		}
		
		// make sure days are correct near end of month
		if (mon == 4 || mon == 6 || mon == 9 || mon == 11)
		{	// 30 day months, check day. If > 30 make equal
			if (dayMon > 30)
				today.setDate(30);
		}
		else if (mon == 2)
			if (dayMon > 28)
				today.setDate(28);
				
		return today;
	} // calcExpiration()
	
	
	// write out an exp.dat
	// if the file already exist, it will simply be overwritten
	private void setExpiration(Date newExp)
	{
		// Failures are only printed, so checkVersion still returns 2 when the file could not be
		// written.
		try
		{
			File expFile = new File(path, "exp.dat");
        	ObjectOutputStream outFile = new ObjectOutputStream(new FileOutputStream(expFile));
        	outFile.writeObject(newExp);
		}
		catch(IOException ioe)
		{
			System.out.println(ioe);		
		}		
	} // setExpiration()
	
	
	/**
	 * Expired only when now is strictly after the stored date. Any read or class failure,
	 * including a missing exp.dat, counts as expired.
	 */
	public boolean checkExpiration()
	{
		boolean expired = false;
		Date today = new Date();
				
		try
		{
			File expFile = new File(path, "exp.dat");
        	ObjectInputStream inFile = new ObjectInputStream(new FileInputStream(expFile));
        	expirationDate = (Date) inFile.readObject();
        	
        	// if todays date is after expiration date, demo has expired
        	if (today.after(expirationDate))
        		expired = true;
        	else
        		expired = false;
		}
		catch(IOException ioe)
		{
			expired = true;
			System.out.println(ioe);		
		}
		catch(ClassNotFoundException cnfe)
		{
			expired = true;
			System.out.println(cnfe);		
		}
		finally
		{
			return expired;
		}
	} // checkExpiration()
	
	
	// returns a string showing the expiration date
	public String getExpiration()
	{
		// Throws NullPointerException if neither check has loaded a date yet.
		return expirationDate.toString();
	} // getExpiration()
		
} // DemoAPI
