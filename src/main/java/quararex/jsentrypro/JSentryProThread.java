/*
 * Serves one proxied HTTP request per client connection. It reads the request line to get the
 * method and the absolute URL, then may reject clients whose address is absent from the table or
 * whose target host is blocked. Otherwise it opens an HttpURLConnection to the target, copies the
 * client's headers and any POST body, and relays the response. Text responses go through getHTML
 * line by line; all others go through getBinary as raw bytes. Errors are logged only when verbose
 * logging is on, and the finally block closes the client socket on every path.
 */
package quararex.jsentrypro;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class JSentryProThread extends Thread {
    
    Socket conn;
    /**
     * These tables come from the server and are shared with every other worker thread; this class
     * only reads them with containsKey.
     */
    Hashtable ipAddress, blockedSites;
    PrintWriter log;
    boolean Logging, AuthUsers, SiteBlocking;
    TextArea LogGUI;

    /**
     * Constructor to create a new thread
     *
     * @param s A reference to the socket object connected to the client
     * @see JSentryProServer
     */
    
    public JSentryProThread(Socket s, Hashtable ip, Hashtable bs, PrintWriter log, boolean Log, boolean au, boolean sb, TextArea TLog) {
        conn = s;
        ipAddress = ip;
        blockedSites = bs;
        this.log = log;
        Logging = Log;
        AuthUsers = au;
        SiteBlocking = sb;
        LogGUI = TLog;
    }

    public void run() {
        
	    try {
	        String key, value,  URL_Address = "";
	        int length = 0, got = 0, count = 0;
 	        // This setting is static, so it affects every HttpURLConnection in the JVM, not just
 	        // this request.
 	        HttpURLConnection.setFollowRedirects(true);

	        Date now = new Date();

	        if (Logging) {
		        log.println(new StringBuffer(now.toString()).append(" - Connection: ").append(conn).toString());
		        LogGUI.append(new StringBuffer(now.toString()).append("- Connection: ").append(conn).append("\n").toString());
	        }

	        // ISO-8859-1 maps each byte to exactly one char, so a POST body read as chars keeps
	        // its byte values when writeBytes sends each char's low byte.
	        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
	        String request = in.readLine();

	        if (Logging) {
		        log.println(new StringBuffer(now.toString()).append(" - Request: ").append(request).toString());	
		        LogGUI.append(new StringBuffer(now.toString()).append(" - Request: ").append(request).append("\n").toString());	
	        }

        	StringTokenizer st = new StringTokenizer(request);
	        String method = st.nextToken();
	        URL_Address = st.nextToken();
	        st.nextToken();
	        if (AuthUsers) {
		        // Rejections are written to the log even when verbose logging is off.
		        if (!checkIP(conn)) {
		            log.println(new StringBuffer(now.toString()).append(" - Unauthorized request from: ").append(conn).toString());
		            LogGUI.append(new StringBuffer(now.toString()).append(" - Unauthorized request from: ").append(conn).append("\n").toString());
	                PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
	                out.println("<HEAD><TITLE>Unauthorized</TITLE></HEAD>");
	                out.println("<H2>Your PC is not authorized to access this location");
	                out.println("<H2>Contact your system administrator");
	                out.close();
	                conn.close();
	                return;
		        }
	        }	
	        if (SiteBlocking) {
		        if (!checkSite(URL_Address)) {
		            log.println(new StringBuffer(now.toString()).append(" - Unauthorized request from: ").append(conn).toString());
		            LogGUI.append(new StringBuffer(now.toString()).append(" - Unauthorized request from: ").append(conn).append("\n").toString());
		            PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
		            out.println("<HEAD><TITLE>Unauthorized</TITLE></HEAD>");
		            out.println("<H2>This site is restricted.");
		            out.println(new StringBuffer("<H2>").append(escapeHTML(URL_Address)).toString());
		            out.println("<H2>Contact your system administrator");
		            out.close();
		            conn.close();
		            return;
		        }
	        }
	        // A relative path, as sent to a non-proxy server, throws MalformedURLException, which
	        // is an IOException and is caught below.
	        URL url = new URL(URL_Address);
	        HttpURLConnection server = (HttpURLConnection) url.openConnection();
	        server.setAllowUserInteraction(true);
	        server.setDoOutput(true);
	        server.setDoInput(true);
	        
            /*
             * GET: copy the client's request headers to the outgoing connection
             */

	        if(method.equals("GET")) {
                server.setRequestMethod("GET");
                // Copies headers up to the blank line that ends them. For "Host: host:80" the
                // first token is "Host"; nextToken("") then returns the rest, ": host:80".
                // substring(1) drops the colon and trim drops the space, so a colon inside the
                // value is kept.
                while (((request = in.readLine()) != null) && (request.length() != 0)) {
		            StringTokenizer stk = new StringTokenizer(request, ":");
		            key = stk.nextToken();
		            value = stk.nextToken("").substring(1);
		            server.setRequestProperty(key.trim(), value.trim());
                }
            }	

            /*
             * POST: copy the request headers, then forward the request body
             */

	        if(method.equals("POST")) {
	            server.setRequestMethod("POST");
                while (((request = in.readLine()) != null) && (request.length() != 0)) {
                    StringTokenizer stk = new StringTokenizer(request, ":");
		            key = stk.nextToken();
		            value = stk.nextToken("").substring(1);
		            // Without a Content-Length header, length stays 0 and no body is forwarded.
		            if (key.trim().equalsIgnoreCase("Content-Length"))
		                length = Integer.parseInt(value.trim());
		            server.setRequestProperty(key.trim(), value.trim());
	            }	
                DataOutputStream os = new DataOutputStream (server.getOutputStream());
                char[] buffer = new char[length];
                // Loops because read may return fewer chars than asked; with length 10, a first
                // read of 6 leaves got at 6 and the next call asks for 4.
                while (got < length && (count = in.read(buffer, got, length - got)) != -1)
                    got = got + count;
                os.writeBytes(String.valueOf(buffer, 0, got));
	            os.close();
	        }

	        // Has no effect when getOutputStream has already connected for a POST.
	        server.connect();

            // look for MIME type

	        String ctype;
	        if (server.getContentType() == null)
		        ctype = "unknown";
	        else
		        ctype = server.getContentType();
	            
	        /* 
	         * .class files are always passed through as binary,
	         * everything that is not text is too
	         */

	        if (URL_Address.endsWith(".class")) {
		        getBinary(server);
	        }
	        else {
	            // The comparison is exact, so "text/html; charset=UTF-8" is not matched and that
	            // response is relayed through getBinary.
	            if (ctype.equals("text/html") || ctype.equals("unknown") || ctype.equals("text/plain")) {
		            getHTML(server, URL_Address);
	            }
	            else {
		            getBinary(server);
		        }
	        }

	        in.close();
	        conn.close();
	
        } catch (IOException ie) {
	        if (Logging)
		        log.println(new StringBuffer("IOExeception in run(): ").append(ie).toString());
        } catch (Exception e) {
	        if (Logging)
		        log.println(new StringBuffer("Exception in run(): ").append(e).toString());
        } finally {
	        try {
		        // Runs on every path, including the early rejections; closing an already closed
		        // socket has no effect.
		        conn.close();
	        } catch (IOException ie) {}
        }
    }

    /**
     * Sends the target's status line and headers, then its body line by line, as characters to the
     * client.
     */
    private void getHTML (HttpURLConnection server, String URL_Address) {

	    try {
    		int rcode, counter = 1;
    
    		PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
    		
    		//prints out Header
    		out.println(server.getHeaderField(0));  // status line
    		
    		// Walks the header indices from 1 until getHeaderField returns null.
    		while (true) {
    		    String line = server.getHeaderField(counter);
    		    String key = server.getHeaderFieldKey(counter);
    		    if (line == null || line.equals("\n")) break;
    		    // Both headers are dropped because the body is re-emitted with println, which
    		    // changes line endings and is not chunked, so the original length or encoding
    		    // would no longer match.
    		    if (!"Transfer-Encoding".equalsIgnoreCase(key) && !"Content-Length".equalsIgnoreCase(key))
    		        out.println(new StringBuffer(String.valueOf(key)).append(": ").append(line).toString());
    		    counter++;
    		}	
    		
    		out.println();
    		rcode = server.getResponseCode();
    		
    		// For 401 only the status line and headers are forwarded; no body is read.
    		if (rcode == 401) {
    		    out.flush();
    		    out.close();
    		    conn.close();
    		    return;
    		}
    		
    		if (rcode == 404) {
    		    out.println("<HEAD><TITLE>404 - Request Not Found</TITLE></HEAD>");
    		    out.println("<H2><B>404 - Request Not Found");
    		    out.println(new StringBuffer("<BR><BR><H4>").append(escapeHTML(URL_Address)).toString());
    		    out.flush();
    		    out.close();
    		    conn.close();
    		    return;
    		}
    		
    		// For codes of 400 and above the body is in the error stream, since getInputStream
    		// throws for those codes.
    		BufferedReader in = new BufferedReader(new InputStreamReader(rcode >= 400 ? server.getErrorStream() : server.getInputStream()));
    		String input = "";
    	
    		// readLine strips each line terminator and println adds the platform line separator.
    		while ((input = in.readLine()) != null)
    		    out.println(input);
    		
    		out.flush();
    		in.close();
    		out.close();
		 
	    } catch (IOException ie) {
	        if (Logging) log.println(new StringBuffer("IOExeception in getHTML(): ").append(ie).toString());
	    } catch (Exception e) {
	        if (Logging) log.println(new StringBuffer("Exeception in getHTML(): ").append(e).toString());
	    }
    }

    /**
     * Relays the response unchanged as bytes. Content-Length is kept here because the byte count
     * is preserved.
     */
    private void getBinary (HttpURLConnection server) {

	    try {
	        InputStream in = server.getResponseCode() >= 400 ? server.getErrorStream() : server.getInputStream();
		    OutputStream out = conn.getOutputStream();
		    int count = 0, counter = 1, length = 0, recv_len = 0;
		    // pr and out write to the same socket stream; pr is flushed before any raw bytes so
		    // the headers precede the body.
		    PrintWriter pr = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
		
		    length = server.getContentLength();
		
		    pr.println(server.getHeaderField(0));

            /*
    	     * Response headers
             */

    		while (true) {
    	        String end = server.getHeaderField(counter);
    	        String key = server.getHeaderFieldKey(counter);
    		    if (end == null || end.equals("\n")) break;
    		    if (!"Transfer-Encoding".equalsIgnoreCase(key))
    		        pr.println(new StringBuffer(String.valueOf(key)).append(": ").append(end).toString());
    		    counter++;
    		}	
    		
    		pr.println();
    		pr.flush();

    		// Sizes the buffer: an unknown length (-1) gives 4096, a length of 200 is raised to
    		// 500, and a length of 10000 stays at 10000.
    		if (length < 1) 
    		    length = 4096;
		
    		if (length < 500)
    		    length = 500;
		
    		byte[] get_buff = new byte [length];
		
    		while (count >= 0) {
    		    // Reads at most 128 bytes per call; each time the buffer fills it is written out
    		    // and reused from position 0.
    		    count = in.read(get_buff,recv_len,Math.min(128, get_buff.length - recv_len));
    		    if (count == -1) break;
    		    recv_len = recv_len + count;
    		    if (recv_len == get_buff.length) {
    		        out.write(get_buff, 0, recv_len);
    		        recv_len = 0;
    		    }
    		}	
    		// Writes whatever is left in the buffer after end of stream, which may be 0 bytes.
    		out.write(get_buff, 0, recv_len);
    		out.flush();
    		out.close();
    		in.close();
		
	    } catch (IOException ie) {
	        if (Logging) log.println(new StringBuffer("IOExeception in getBinary(): ").append(ie).toString());
	    } catch (Exception e) {
	        if (Logging) log.println(new StringBuffer("Exeception in getBinary(): ").append(e).toString());
	    }
    }

    private boolean checkIP(Socket s) {
        
        boolean gotIt = false;
        // The text address is split on "/" and the part before the first slash is used as the
        // lookup key.
        String fullAddress = s.getInetAddress().getHostAddress();

        StringTokenizer h = new StringTokenizer(fullAddress, "/");

        String ipReal = h.nextToken();
	    // The key must match a table entry exactly; no ranges or prefixes are checked.
	    if (ipAddress.containsKey(ipReal))
	        gotIt = true;
	    else
	        gotIt = false;        
        
        return(gotIt);
    }
    
    private boolean checkSite(String URLREQ) {
        
        String htloc;
        boolean allow = true;

        StringTokenizer h = new StringTokenizer(URLREQ, "//");
        h.nextToken();                  // this is http:
        htloc = h.nextToken().toLowerCase();    // host or host:port

	    // Tries "host:port" first, then the host alone, so "example.com:8080" is blocked by either
	    // entry; table keys must be lowercase to match.
	    if (blockedSites.containsKey(htloc) || blockedSites.containsKey(new StringTokenizer(htloc, ":").nextToken())) 
	        allow = false;
	    else
	        allow = true;

	    return(allow);
    }

    private String escapeHTML(String text) {
        // "&" is replaced first so the entities added by later replacements are not escaped again;
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
