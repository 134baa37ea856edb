package com.talvivex.xnet4j.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetOnlineThread extends Thread
{
	private static final Logger LOGGER = LoggerFactory.getLogger(XNetOnlineThread.class);
	private XNetNodeManager nodes;
	private XNetServer owner;
	private boolean stop = false;

	public XNetOnlineThread(XNetServer owner)
	{
		super();
		setName("XNET ONLINECHECK");
		this.owner = owner;
		this.nodes = owner.getNodes();
	}

	public void halt()
	{
		stop = true;
	}

	@Override
	public void run()
	{
	}

}
