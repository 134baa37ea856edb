/*
 * Delivers an XNetSocket's events to its handlers on this one background thread, in the order they
 * were queued. Producers call addEvent, which appends to a LinkedBlockingQueue with no set
 * capacity and wakes the thread. run() polls the queue and, when it is empty, waits on LOCK for up
 * to a second. Each event type maps to one callback: 1 loginOK, 2 connectionClosed, 3 dataRead, 4
 * exceptionCaught. Each callback runs on getHandler() first and then on every entry of
 * getHandlers().
 */
package com.talvivex.xnet4j;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetHandlerThread extends Thread
{
    private volatile boolean stop;

    protected static final Logger LOGGER = LoggerFactory.getLogger(XNetHandlerThread.class);

    /**
     * Only a warning threshold: addEvent logs an error at this size but still adds the event.
     */
    public final static int MAX_QUEUE = 10000;

    private XNetSocket parent;

    private BlockingQueue<XNetEvent> queue = new LinkedBlockingQueue<XNetEvent>();

    private final Object LOCK = new Object();

    public int getQueueSize()
    {
        return this.queue.size();
    }

    public XNetHandlerThread(XNetSocket parent, String name)
    {
        super();
        this.parent = parent;
        this.setName("XNetHanderThread-" + name);
        this.stop = false;
    }

    public void halt()
    {
        this.stop = true;
        this.interrupt();
    }

    public void clear()
    {
        this.queue.clear();
    }

    public void addEvent(XNetEvent data)
    {
        if (this.queue.size() >= XNetHandlerThread.MAX_QUEUE)
        {
            LOGGER.error("events reached max number of queue!{}", XNetHandlerThread.MAX_QUEUE);
        }

        this.queue.add(data);

        // The event is added before notifying under LOCK, so a waiter that checked isEmpty() too
        // early is woken, and one that checks later sees the event and does not wait.
        synchronized (this.LOCK)
        {
            this.LOCK.notifyAll();
        }
    }

    public void run()
    {
        while (!this.stop)
        {
            // poll() does not block; the waiting is done on LOCK below so that both halt() and
            // addEvent() can wake the thread.
            XNetEvent event = this.queue.poll();

            if (event != null)
            {
                try
                {
                    this.process(event);
                }
                catch (Exception e)
                {
                    // A failing handler is logged, and the loop goes on with the next event.
                    XNetHandlerThread.LOGGER.error("xnet socket handler error!", e);
                }
            }
            else
            {
                try
                {
                    synchronized (this.LOCK)
                    {
                        // Rechecked under the lock because an event may have arrived since poll().
                        if (this.queue.isEmpty())
                        {
                            this.LOCK.wait(1000);
                        }
                    }
                }
                catch (Exception e)
                {
                    // halt() interrupts the wait; the loop ends here or by its condition, and
                    // events still queued are not delivered.
                    if (this.stop)
                    {
                        break;
                    }
                }
            }

        }
        XNetHandlerThread.LOGGER.info("XNetHandlerThread stop!");
    }

    private void process(XNetEvent event)
    {
        switch (event.getType())
        {
            // Like the other types, type 1 goes first to the single handler and then to each
            // listed one; event data is cast per type, to XNetData for 3 and to Throwable for 4,
            // and unknown types are ignored.
            case 1:
                if (this.parent.getHandler() != null)
                {
                    this.parent.getHandler().loginOK(this.parent);
                }
                if (this.parent.getHandlers() != null)
                {
                    for (XNetHandler h : this.parent.getHandlers())
                    {
                        h.loginOK(this.parent);
                    }
                }
                break;
            case 2:
                if (this.parent.getHandler() != null)
                {
                    this.parent.getHandler().connectionClosed(this.parent);
                }
                if (this.parent.getHandlers() != null)
                {
                    for (XNetHandler h : this.parent.getHandlers())
                    {
                        h.connectionClosed(this.parent);
                    }
                }
                break;
            case 3:
                if (this.parent.getHandler() != null)
                {
                    this.parent.getHandler().dataRead(this.parent, (XNetData) event.getData());
                }
                if (this.parent.getHandlers() != null)
                {
                    for (XNetHandler h : this.parent.getHandlers())
                    {
                        h.dataRead(this.parent, (XNetData) event.getData());
                    }
                }
                break;
            case 4:
                if (this.parent.getHandler() != null)
                {
                    this.parent.getHandler().exceptionCaught(this.parent, (Throwable) event.getData());
                }
                if (this.parent.getHandlers() != null)
                {
                    for (XNetHandler h : this.parent.getHandlers())
                    {
                        h.exceptionCaught(this.parent, (Throwable) event.getData());
                    }
                }
                break;
            default:
                break;
        }

    }
}
