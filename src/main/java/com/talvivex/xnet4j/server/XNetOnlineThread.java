/*
 * Background loop that, about once a second, probes each node whose client is a Channel and closes
 * those that do not answer. A node gets a 'J' message once the time since its last probe reaches
 * the check threshold, and it then stays flagged. If the flag is still set when the echo threshold
 * passes, the connection is forced closed.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetOnlineThread extends Thread
{
	private static final Logger LOGGER = LoggerFactory.getLogger(XNetOnlineThread.class);
	private XNetNodeManager nodes;
	private XNetServer owner;
	private volatile boolean stop = false;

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
		while (!stop)
		{
			for (XNetNode node : nodes.getNodes())
			{
				if (!(node.getClient() instanceof Channel))
					continue;
				long now = System.currentTimeMillis();
				if (!node.isOnlineCheck() && now - node.getLastTime() >= owner.getOnlineCheckSecond())
				{
					XNetData data = new XNetData();
					data.setCommand('J');
					data.setSource(owner.getTermName());
					node.write(data);
					node.setOnlineCheck(true);
					node.setLastTime(now);
				}
				else if (node.isOnlineCheck() && now - node.getLastTime() >= owner.getOnlineEchoSecond())
				{
					LOGGER.error("{} online check timeout, closed!", node.getName());
					node.forceClose();
				}
			}
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		LOGGER.info("XNetOnlineThread stop!");
	}

}
