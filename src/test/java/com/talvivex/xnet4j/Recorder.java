/*
 * Test handler that serves both handler interfaces. Every callback puts a marker ("login" or
 * "closed"), the XNetData or the Throwable onto one blocking queue, and test threads take events
 * from it with next, saw or heardData. Those readers remove and discard any event that does not
 * match, so a test must ask for events in the order they arrive. Each incoming 'A' is answered
 * with a copy, which is how callers get their 'B' returns. The static helpers pick ports, poll for
 * conditions and read raw packets off a socket.
 */
package com.talvivex.xnet4j;

import com.talvivex.xnet4j.client.XNetClientHandler;
import com.talvivex.xnet4j.client.XNetServerClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test handler: records what a client hears ("login", "closed", XNetData, Throwable) and returns every 'A'.
 */
public class Recorder implements XNetHandler, XNetClientHandler
{
    /**
     * Filled by the callbacks and emptied by the polling methods. The queue is unbounded, so add
     * never blocks the thread that calls the handler.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    public XNetSocket open(String titles, String logicName, int port)
    {
        XNetSocket socket = new XNetSocket(titles, logicName, "127.0.0.1", port, this, 1000);
        socket.openwait();
        return socket;
    }

    /**
     * @return the next data with this command, null after 10 seconds without one
     */
    public XNetData next(char command) throws InterruptedException
    {
        // Each poll waits up to 10 seconds again, so the total wait can run longer while unrelated
        // events keep arriving. Events that don't match are dropped for good.
        for (Object e; (e = this.events.poll(10, TimeUnit.SECONDS)) != null;)
        {
            if (e instanceof XNetData && ((XNetData) e).getCommand() == command)
            {
                return (XNetData) e;
            }
        }
        return null;
    }

    public boolean saw(String event) throws InterruptedException
    {
        // Matching uses equals, so only the string markers can match. XNetData and Throwable
        // entries met on the way are removed and lost.
        for (Object e; (e = this.events.poll(10, TimeUnit.SECONDS)) != null;)
        {
            if (event.equals(e))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether any data came within half a second
     */
    public boolean heardData() throws InterruptedException
    {
        for (Object e; (e = this.events.poll(500, TimeUnit.MILLISECONDS)) != null;)
        {
            if (e instanceof XNetData)
            {
                return true;
            }
        }
        return false;
    }

    public static int freePort() throws IOException
    {
        // Port 0 lets the system choose a free port. The socket closes when the block ends, so the
        // caller can bind that number itself.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Checks at most 100 times, 100 ms apart, which is about 10 seconds. It returns quietly on
        // timeout, so callers assert the condition themselves afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
    }

    /**
     * Reads one packet as a peer would.
     */
    public static XNetData read(InputStream in) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[XNetData.LENGTH];
        // readFully blocks until the fixed-size head is complete. The lengths parsed from the head
        // then size one buffer that holds the system data followed by the payload.
        din.readFully(head);
        XNetData data = new XNetData();
        data.parseHead(head);
        byte[] rest = new byte[data.getSysLen() + data.getDataLen()];
        din.readFully(rest);
        data.parseSysData(rest, 0, data.getSysLen());
        data.parseData(rest, data.getSysLen(), data.getDataLen());
        return data;
    }

    public void loginOK(XNetSocket session)
    {
        this.events.add("login");
    }

    public void connectionClosed(XNetSocket session)
    {
        this.events.add("closed");
    }

    public void dataRead(XNetSocket session, XNetData data)
    {
        this.events.add(data);
        if (data.getCommand() == 'A')
        {
            // Echoes a copy so the sender gets a return; tests read that return on the caller as a
            // 'B'.
            session.sendReturn(new XNetData(data));
        }
    }

    public void exceptionCaught(XNetSocket session, Throwable e)
    {
        this.events.add(e);
    }

    public void loginOK(XNetServerClient client)
    {
        this.events.add("login");
    }

    public void dataRead(XNetServerClient client, XNetData data)
    {
        this.events.add(data);
        // Answers only retcode 0. A failed send comes back to the in-process client as an 'A'
        // carrying the error code, and answering that would send it out again.
        if (data.getCommand() == 'A' && data.getRetcode() == 0)
        {
            client.sendReturn(new XNetData(data));
        }
    }

    public void exceptionCaught(XNetServerClient client, Throwable t)
    {
        this.events.add(t);
    }

    public void connectionClosed(XNetServerClient client)
    {
        this.events.add("closed");
    }
}
