/*
 * Checks the trial limit DemoAPI reads from a folder that JUnit creates empty for each test. With
 * no exp.dat, checkVersion gives 4 and expiration is reported. With a serialized past Date,
 * checkVersion gives 3, expiration still holds, and the stored date is echoed back.
 */
package quararex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trial check refusing: no exp.dat, or one that holds a past date.
 */
public class DemoAPITest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void missingFileCanNotRun()
    {
        DemoAPI da = new DemoAPI(dir.getRoot().getPath());
        assertEquals(4, da.checkVersion());
        assertTrue(da.checkExpiration());
    } // missingFileCanNotRun()

    @Test
    public void pastDateHasExpired() throws Exception
    {
        // The deprecated constructor counts years from 1900 and months from zero, so this date
        // lies long past.
        Date past = new Date(100, 0, 1);
        // The Date is written with Java serialization under the name exp.dat, where DemoAPI looks
        // in the folder given to its constructor.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir.getRoot(), "exp.dat")))) {
            out.writeObject(past);
        }
        DemoAPI da = new DemoAPI(dir.getRoot().getPath());
        assertEquals(3, da.checkVersion());
        assertTrue(da.checkExpiration());
        // getExpiration is expected to give the Date's toString form, formatted in the same JVM's
        // default time zone.
        assertEquals(past.toString(), da.getExpiration());
    } // pastDateHasExpired()
} // DemoAPITest
