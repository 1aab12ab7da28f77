/*
 * Runs the JSentryPro proxy against a local origin built on the JDK HttpServer. Raw HTTP/1.0
 * requests carrying absolute URLs go to the proxy over sockets, as a browser set to use a proxy
 * sends them. Each test writes jsentrypro.ini on a free port, starts JSentryProServer as a daemon
 * thread, and checks the returned bytes. It also checks what the origin recorded in shared fields,
 * the two text areas and jsentrypro.log. After each test the proxy is closed and the origin
 * stopped.
 */
package quararex.jsentrypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.TextArea;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The proxy started as JSentryPro.StartServer starts it, with an origin server on loopback.
 */
public class JSentryProServerTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    HttpServer origin;
    String base;
    /**
     * A synchronized Vector, since the origin's thread appends each served path while the test
     * thread reads the list.
     */
    List<String> calls = new Vector<String>();
    /**
     * Headers and body of the latest request, volatile because the origin's thread writes them and
     * the test thread reads them.
     */
    volatile String userAgent, referer, posted;
    /**
     * Filled with i*7 cut to a byte, which runs through all 256 values (index 37 gives 259, stored
     * as 3), so any altered or lost byte shows.
     */
    byte[] binary = new byte[5000];
    JSentryProServer server;
    int port;
    /**
     * The server writes its request log to log and its status lines to messages.
     */
    TextArea log = new TextArea(), messages = new TextArea();

    @Before
    public void startOrigin() throws Exception
    {
        for (int i = 0; i < binary.length; i++)
            binary[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port, which is read back into base.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            calls.add(path);
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            referer = ex.getRequestHeaders().getFirst("Referer");
            // The body is read on every request, so posted is empty after a GET.
            posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/page.txt"))
                reply(ex, 200, "text/plain", "hello\nproxy world\n".getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/file.bin"))
                reply(ex, 200, "application/octet-stream", binary);
            else if (path.equals("/form"))
                reply(ex, 200, "text/html", ("received " + posted).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/broken"))
                reply(ex, 500, path.endsWith(".bin") ? "application/octet-stream" : "text/html", "failed".getBytes(StandardCharsets.UTF_8));
            else
                reply(ex, 404, "text/html", "gone".getBytes(StandardCharsets.UTF_8));
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
    } // startOrigin()

    // Pages come in chunks, with no length, as a server that makes them sends them; errors come with their length
    static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer sends a length of 0 chunked and a positive length as Content-Length, so an
        // empty error body would also go chunked.
        ex.sendResponseHeaders(code, code == 200 ? 0 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    } // reply()

    @After
    public void stopAll()
    {
        // server is still null if the test failed before startProxy.
        if (server != null)
            server.closeServer();
        origin.stop(0);
    } // stopAll()

    static int freePort() throws Exception
    {
        // Binding port 0 gives a free port, which is released again when the socket closes.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    } // freePort()

    String logFile() throws Exception
    {
        return new String(Files.readAllBytes(new File(dir.getRoot(), "jsentrypro.log").toPath()));
    } // logFile()

    // Writes jsentrypro.ini on a free port and starts the server as StartServer does
    void startProxy(String settings) throws Exception
    {
        port = freePort();
        // LOGGING is always ON so the log assertions have text; settings supplies the extra lines
        // a test needs.
        Files.write(new File(dir.getRoot(), "jsentrypro.ini").toPath(), ("[JSentryPro]\nPORT=" + port
            + "\nLOGGING=ON\nAUTOSTART=OFF\n" + settings).getBytes(StandardCharsets.UTF_8));
        server = new JSentryProServer(dir.getRoot().getPath(), log, messages);
        // Daemon, so a server left running cannot keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
    } // startProxy()

    // Sends a raw request to the proxy, as a browser does, and reads the reply until it closes
    byte[] send(String request) throws Exception
    {
        // The proxy may not be listening yet, so a refused connection is retried every 100 ms.
        // After 50 retries (about five seconds), the exception is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                out.write(request.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // readAllBytes returns only when the proxy closes the connection; the 10-second
                // timeout fails the test if it never does.
                return s.getInputStream().readAllBytes();
            } catch (ConnectException ce) {
                if (tries == 50)
                    throw ce;
                Thread.sleep(100);
            }
        }
    } // send()

    String get(String path) throws Exception
    {
        // ISO-8859-1 maps each byte to one char, so the reply string matches the bytes one to one.
        // The User-Agent and Referer are checked later at the origin.
        return new String(send("GET " + base + path + " HTTP/1.0\r\nUser-Agent: JSentryTest/1.0\r\nAccept: */*\r\n"
            + "Referer: http://127.0.0.1/start.html\r\nCookie:\r\n\r\n"),
            StandardCharsets.ISO_8859_1);
    } // get()

    @Test
    public void textPageIsProxiedAndLoggedUntilClosed() throws Exception
    {
        startProxy("");
        String reply = get("/page.txt");
        // The proxy answers in HTTP/1.1 with bare newline line ends, and the body follows the
        // blank line with the origin's chunking removed.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n"));
        assertTrue(reply, reply.endsWith("\n\nhello\nproxy world\n"));
        assertFalse(reply, reply.toLowerCase().contains("transfer-encoding"));
        assertEquals("JSentryTest/1.0", userAgent);
        assertEquals("http://127.0.0.1/start.html", referer);
        String request = "Request: GET " + base + "/page.txt HTTP/1.0";
        assertTrue(log.getText(), log.getText().contains(request));
        String file = logFile();
        assertTrue(file, file.contains(request));
        assertTrue(messages.getText(), messages.getText().contains("Listening for connections on: ")
            && messages.getText().contains(":" + port + "\n"));

        server.closeServer();    // the port closes once the accepting thread wakes
        // Connects until refused, allowing about five seconds for the port to close.
        for (int tries = 0; ; tries++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException expected) {
                break;
            }
            assertTrue("the closed server still accepts connections", tries < 50);
            Thread.sleep(100);
        }
    } // textPageIsProxiedAndLoggedUntilClosed()

    @Test
    public void binaryBodyArrivesUnchanged() throws Exception
    {
        startProxy("");
        byte[] reply = send("GET " + base + "/file.bin HTTP/1.0\r\n\r\n");
        String head = new String(reply, StandardCharsets.ISO_8859_1);
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK\n"));
        assertFalse(head, head.toLowerCase().contains("transfer-encoding"));
        // With ISO-8859-1, string indexes equal byte offsets, so the body starts two past the
        // first blank line.
        int body = head.indexOf("\n\n") + 2;
        assertArrayEquals(binary, Arrays.copyOfRange(reply, body, reply.length));
    } // binaryBodyArrivesUnchanged()

    @Test
    public void formIsPostedToTheOrigin() throws Exception
    {
        startProxy("");
        // The accented letters take two bytes each in UTF-8, and Content-Length counts bytes. The
        // 5000-character tail forces the body through in more than one read.
        String form = "name=JSentry Sécurité&note=" + "x".repeat(5000);
        String reply = new String(send("POST " + base + "/form HTTP/1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
            + "Content-Length: " + form.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + form), StandardCharsets.UTF_8);
        assertEquals(form, posted);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n") && reply.endsWith("\n\nreceived " + form + "\n"));
    } // formIsPostedToTheOrigin()

    @Test
    public void missingPageGetsTheNotFoundPage() throws Exception
    {
        startProxy("");
        String reply = get("/nothing.html?a=1&b=2");
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\n"));
        // The not-found page comes from the proxy, not the origin's own body, and carries no
        // Content-Length. The requested URL appears in it with & written as &amp;.
        assertFalse(reply, reply.toLowerCase().contains("content-length"));
        assertTrue(reply, reply.contains("404 - Request Not Found") && reply.contains(base + "/nothing.html?a=1&amp;b=2"));
    } // missingPageGetsTheNotFoundPage()

    @Test
    public void blockedSiteIsRestricted() throws Exception
    {
        // The origin's host:port is blocked as written. A second entry in mixed case is expected
        // to block a lower-case request with an explicit :80. The origin is never contacted, so
        // calls stays empty.
        startProxy("BLOCKSITES=ON\nURL=" + base.substring("http://".length()) + "\nURL=Blocked.Example\n");
        String reply = get("/page.txt?a=1&b=2");
        assertTrue(reply, reply.contains("This site is restricted.") && reply.contains(base + "/page.txt?a=1&amp;b=2"));
        assertEquals(0, calls.size());
        reply = new String(send("GET http://blocked.example:80/ HTTP/1.0\r\n\r\n"), StandardCharsets.ISO_8859_1);
        assertTrue(reply, reply.contains("This site is restricted."));
    } // blockedSiteIsRestricted()

    @Test
    public void originErrorIsPassedOn() throws Exception
    {
        startProxy("");
        String reply = get("/broken.bin");
        // The origin's status line is passed on. The binary error body arrives as sent, while the
        // HTML one is expected with a trailing newline added.
        assertTrue(reply, reply.startsWith("HTTP/1.1 500 Internal Server Error\n") && reply.endsWith("\n\nfailed"));
        reply = get("/broken.html");
        assertTrue(reply, reply.startsWith("HTTP/1.1 500 Internal Server Error\n") && reply.endsWith("\n\nfailed\n"));
    } // originErrorIsPassedOn()

    @Test
    public void unreachableOriginClosesTheConnection() throws Exception
    {
        startProxy("");
        // A port just freed has no listener, so the proxy cannot reach the origin and closes the
        // client connection without sending a byte.
        assertEquals(0, send("GET http://127.0.0.1:" + freePort() + "/ HTTP/1.0\r\n\r\n").length);
    } // unreachableOriginClosesTheConnection()

    @Test
    public void busyPortLeavesNoServerToStart() throws Exception
    {
        startProxy("");
        get("/page.txt");
        JSentryProServer busy = new JSentryProServer(dir.getRoot().getPath(), log, messages);
        // The second server cannot bind, so ss stays null, and the BindException is expected in
        // jsentrypro.log.
        assertNull(busy.ss);
        busy.closeServer();
        String file = logFile();
        assertTrue(file, file.contains("java.net.BindException"));
    } // busyPortLeavesNoServerToStart()

    @Test
    public void listedClientIsServed() throws Exception
    {
        // With AUTHUSERS ON, the client's loopback address must be among the IP lines to be
        // served.
        startProxy("AUTHUSERS=ON\nIP=127.0.0.1\n");
        assertTrue(get("/page.txt").endsWith("\n\nhello\nproxy world\n"));
    } // listedClientIsServed()

    @Test
    public void unlistedClientIsNotAuthorized() throws Exception
    {
        startProxy("AUTHUSERS=ON\nIP=192.0.2.1\n");
        String reply = get("/page.txt");
        assertTrue(reply, reply.contains("Your PC is not authorized"));
        // An unlisted client gets the refusal page, and the origin is never called.
        assertEquals(0, calls.size());
    } // unlistedClientIsNotAuthorized()
} // JSentryProServerTest
