/*
 * Runnable that delivers one XNetEvent to the parent client's handler: type 3 goes to dataRead,
 * type 4 to exceptionCaught, other types are ignored. Exceptions thrown by the handler are logged,
 * so they don't escape into the executing thread.
 */
package com.talvivex.xnet4j.client;

import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetEventTask implements Runnable {

	protected XNetServerClient parent;
	protected XNetEvent event;
	protected Logger LOGGER = LoggerFactory.getLogger(this.getClass());

	public XNetEventTask(XNetServerClient parent, XNetEvent event) {
		this.parent = parent;
		this.event = event;
	}

	@Override
	public void run() {
		try {
			switch (event.getType()) {
			case 3:
				parent.getHandler().dataRead(parent, (XNetData) event.getData());
				break;
			case 4:
				parent.getHandler().exceptionCaught(parent,
						(Throwable) event.getData());
				break;
			}
		} catch (Exception e) {
			LOGGER.error("Xnet handler error :{}", e);
		}
	}
}
