/*
 * Round-trips settings through jsentrypro.ini in a temporary folder. updateINI writes a port, four
 * ON/OFF flags and two lists, and a new JSentryINI reads them back with loadINI. loadINI gives 0
 * when it reads the file, and -1 when the file is missing or the port is not a number.
 */
package quararex.jsentrypro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSentryINITest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void updatedSettingsLoadBack() throws Exception
    {
        String path = dir.getRoot().getPath();
        Vector ip = new Vector(Arrays.asList("127.0.0.1", "192.0.2.7"));
        // A site entry may carry a port, and is expected back exactly as written.
        Vector sites = new Vector(Arrays.asList("www.example.com", "127.0.0.1:8081"));
        // Argument order is port, logging, authorized users, blocked sites, the two lists, then
        // autostart, as the getters checked below confirm.
        assertEquals(0, new JSentryINI(path).updateINI(9090, "ON", "OFF", "ON", ip, sites, "OFF"));

        JSentryINI ji = new JSentryINI(path);
        assertEquals(0, ji.loadINI());
        assertEquals(9090, ji.getPort());
        assertEquals("ON", ji.getLogging());
        assertEquals("OFF", ji.getAuthUsers());
        assertEquals("ON", ji.getBlockSites());
        assertEquals("OFF", ji.getAutoStart());
        assertEquals(ip, ji.getVIpAddress());
        assertEquals(sites, ji.getVBlockedSites());
        // Besides the Vectors, the entries are also held in keyed collections; a site is looked up
        // by its full entry, port included.
        assertEquals(2, ji.getIpAddress().size());
        assertEquals(true, ji.getBlockedSites().containsKey("127.0.0.1:8081"));
    } // updatedSettingsLoadBack()

    @Test
    public void missingOrBadFileLoadsAsError() throws Exception
    {
        assertEquals(-1, new JSentryINI(dir.getRoot().getPath()).loadINI());
        // A header plus a port containing a letter is enough to make loading fail.
        Files.write(new File(dir.getRoot(), "jsentrypro.ini").toPath(), "[JSentryPro]\nPORT=80a\nLOGGING=ON\n".getBytes());
        assertEquals(-1, new JSentryINI(dir.getRoot().getPath()).loadINI());
    } // missingOrBadFileLoadsAsError()
} // JSentryINITest
