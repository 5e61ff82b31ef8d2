/*
 * Starts socat with two raw pseudo-terminals that have echo off, linked at /dev/strProjectEnd and
 * /dev/strDeviceEnd, and waits for both links to appear. close kills socat and waits for it to
 * exit.
 */
package testsupport;

import java.io.File;

/**
 * A pseudo-terminal pair made by socat: /dev/NAME for the project, /dev/OTHER for the device.
 */
public class SerialPair implements AutoCloseable
{
    private final Process socat;

    public SerialPair(String strProjectEnd, String strDeviceEnd) throws Exception
    {
        socat = new ProcessBuilder("socat", "pty,link=/dev/" + strProjectEnd + ",raw,echo=0",
                "pty,link=/dev/" + strDeviceEnd + ",raw,echo=0").inheritIO().start();
        // Polls up to 100 times at 20 ms intervals, about 2 s in all, and returns even if the
        // links never appear.
        for (int i = 0; i < 100 && !(new File("/dev/" + strProjectEnd).exists() && new File("/dev/" + strDeviceEnd).exists()); i++)
            Thread.sleep(20);
    }

    @Override
    public void close() throws Exception
    {
        socat.destroy();
        socat.waitFor();
    }
}
