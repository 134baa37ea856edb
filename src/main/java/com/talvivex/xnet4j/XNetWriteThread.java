/*
 * Background writer that drains a queue of XNetData onto the parent XNetSocket's output stream,
 * flushing after each item. addData enqueues and wakes the thread; while the parent is in
 * STATE_CSNULL or the queue is empty, the loop waits on LOCK for at most a second before
 * rechecking. A write failure sets STATE_CSNULL and raises a type-4 event, pausing writes until
 * the parent's status changes.
 */
package com.talvivex.xnet4j;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetWriteThread extends Thread {

	private Logger logger = LoggerFactory.getLogger(XNetWriteThread.class);
	private XNetSocket parent;
	private BlockingQueue<XNetData> queue = new LinkedBlockingQueue<XNetData>();
	volatile boolean stop = false;

	private final Object LOCK = new Object();

	XNetWriteThread(XNetSocket parent, String targetName) {
		this.parent = parent;
		setName("XNetWriteThread-" + targetName);
	}

	public void addData(XNetData data) {
		queue.add(data);
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	public void clear() {
		queue.clear();
	}

	private boolean writeData() {
		XNetData data = queue.poll();
		if (data == null) {
			return false;
		}
		try {
			parent.getSocket().getOutputStream().write(data.getBytes());
			parent.getSocket().getOutputStream().flush();
			data = null;
			return true;
		} catch (NullPointerException e) {
			logger.error("data is null, new data in thread.");
			return false;
		} catch (Exception e) {
			parent.setStatus(XNetSocket.STATE_CSNULL);
			logger.error("write data error!", e);
			parent.addEvent(new XNetEvent(4, new XNetException(e)));
			return false;
		}
	}

	public void run() {
		while (!stop) {
			boolean flag = false;
			try {
				if (parent.getStatus() != XNetSocket.STATE_CSNULL) {
					flag = writeData();
				}
			} catch (Exception e) {
				parent.setStatus(XNetSocket.STATE_CSNULL);
				logger.error( "XNetWriteThread writeData error!" + e.getMessage());
				parent.addEvent(new XNetEvent(4, new XNetException(e)));
			}

			if (!flag) {

				try {
					synchronized (LOCK) {
						if (parent.getStatus() == XNetSocket.STATE_CSNULL || queue.isEmpty()) {
							LOCK.wait(1000);
						}
					}
				} catch (InterruptedException e) {
					if (stop) {
						break;
					}
				}

			}
		}
		logger.info( "XNetWriteThread stop!");
	}

	/**
	 * Interrupting wakes a pending wait so the loop sees stop without waiting out the timeout.
	 */
	public void halt() {
		stop = true;
		interrupt();
	}
}
