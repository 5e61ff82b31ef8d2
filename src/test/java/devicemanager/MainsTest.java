/*
 * Runs the main methods of VirtualDeviceConnection and util.Util while System.out is captured in a
 * buffer, then looks for known lines in their output. The previous stream is restored in finally,
 * even when a main throws.
 */
package devicemanager;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest
{
    @Test
    public void existingMainsRun()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            VirtualDeviceConnection.main(new String[0]);
            util.Util.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String strPrinted = printed.toString();
        // the exchange file write lands in the flash
        assertTrue(strPrinted, strPrinted.contains("Flash: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0"));
        assertTrue(strPrinted, strPrinted.contains("doubleValue = 0.0"));
    }
}
