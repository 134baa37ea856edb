package com.talvivex.xnet4j.client;

import com.talvivex.xnet4j.XNetData;

public interface XNetClientHandler {

	/**
	 * Called by open() once the client is registered as a node.
	 */
	public void loginOK(XNetServerClient client);

	public void dataRead(XNetServerClient client, XNetData data);

	/**
	 * Socket Exception caught
	 */
	public void exceptionCaught(XNetServerClient client, Throwable t);

	/**
	 * called once,when the connection is closed.
	 */
	public void connectionClosed(XNetServerClient client);

}
