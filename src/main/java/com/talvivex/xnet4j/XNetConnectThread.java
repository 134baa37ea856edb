/*
 * Background thread that keeps an XNetSocket connected by checking its status about once a second.
 * While the socket is logged in, it queues a CHECKONLINE probe once the idle limit passes, and it
 * drops the status to STATE_CSNULL if the check is still pending when the echo limit passes. A
 * socket left in STATE_CSCONNECT for a full alive interval is also dropped. From STATE_CSNULL it
 * reconnects at most once per alive interval, then clears the socket and logs in; reconnect errors
 * go to the handlers as type 4 events.
 */
package com.talvivex.xnet4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XNetConnectThread extends Thread
{
    protected static final Logger LOGGER = LoggerFactory.getLogger(XNetConnectThread.class);

    private volatile boolean stop;

    /**
     * Start time of the last connect attempt; it is 0 until the first attempt, so the first
     * elapsed-time check passes at once.
     */
    private long connectBegin;

    private XNetSocket parent;

    public XNetConnectThread(XNetSocket parent)
    {
        super();
        this.setName("XNetConnectThread");
        this.parent = parent;
        this.stop = false;
    }

    public void halt()
    {
        this.stop = true;
        // Wakes the thread from its one-second sleep so it sees stop without waiting out the
        // pause.
        this.interrupt();

    }

    public void run()
    {
        while (!this.stop)
        {
            try
            {
                // Exceptions from process() are dropped so one failed pass never ends the loop.
                this.process();
            }
            catch (Exception e)
            {
            }

            if (this.stop)
            {
                break;
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }

        XNetConnectThread.LOGGER.info("XNetConnectThread stop!");
    }

    private void process()
    {
        if (this.parent.getStatus() == XNetSocket.STATE_CSLOGIN && !this.stop)
        {
            // Times are compared as millisecond differences; e.g. with getOnlineCheckSecond() 5000
            // and an alive time set 6000 ms ago, a probe is queued.
            if (!this.parent.isOnlineChecking() && (System.currentTimeMillis() - this.parent.getAliveTime()) >= this.parent.getOnlineCheckSecond())
            {
                this.parent.setOnlineChecking(true);
                XNetConnectThread.LOGGER.warn("time >{},start online check...", this.parent.getOnlineCheckSecond());
                XNetData data = new XNetData();
                data.setCommand(XNetCommand.CHECKONLINE);
                data.setData(Long.toString(System.currentTimeMillis()).getBytes());
                this.parent.addData(data);
                // Resetting the alive time here makes the echo timeout below count from the moment
                // the probe was queued.
                this.parent.setAliveTime(System.currentTimeMillis());
            }

            if (this.parent.isOnlineChecking() && (System.currentTimeMillis() - this.parent.getAliveTime()) >= this.parent.getOnlineEchoSecond())
            {
                XNetConnectThread.LOGGER.error("timeout disconnected!");
                this.parent.setOnlineChecking(false);
                this.parent.setStatus(XNetSocket.STATE_CSNULL);
            }
        }

        if (this.parent.getStatus() == XNetSocket.STATE_CSCONNECT && !this.stop && ((System.currentTimeMillis() - this.connectBegin) >= this.parent.getAliveInterval()))
        {
            this.parent.setStatus(XNetSocket.STATE_CSNULL);
        }

        if (this.parent.getStatus() == XNetSocket.STATE_CSNULL && !this.stop)
        {
            try
            {
                if ((System.currentTimeMillis() - this.connectBegin) >= this.parent.getAliveInterval())
                {
                    this.connectBegin = System.currentTimeMillis();
                    this.parent.connect();
                    this.parent.setOnlineChecking(false);

                    if (this.parent.getStatus() == XNetSocket.STATE_CSCONNECT)
                    {
                        this.parent.clear();
                        XNetConnectThread.LOGGER.info("connect to {}:{} success!", this.parent.getAddress(), this.parent.getPort());
                        XNetConnectThread.LOGGER.info("try login.....");
                        this.parent.login();
                    }
                }
            }
            catch (Exception e)
            {
                XNetConnectThread.LOGGER.error("{}:{} reconnect error:{}", this.parent.getAddress(), this.parent.getPort(), e.getMessage());

                this.parent.addEvent(new XNetEvent(4, new XNetException(e)));
            }
        }
    }
}
