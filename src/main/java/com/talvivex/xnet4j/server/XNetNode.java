/*
 * Wraps one peer connection with its name, advertised title, role and liveness bookkeeping, and
 * hides which of three client kinds carries it. write, forceClose and isOpen test the runtime type
 * of client and forward to the matching object. The checker thread reads and updates the
 * online-check fields, while weight and delay are plain stored values.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetTitle;
import com.talvivex.xnet4j.client.XNetServerClient;

import org.jboss.netty.channel.Channel;

public class XNetNode
{

	/**
	 * Tags the node's role; the manager's lookups treat MEMBER nodes apart from SERVER and CLIENT
	 * nodes.
	 */
	public static enum Type
	{
		SERVER, CLIENT, MEMBER
	}

	private String name;
	private XNetTitle title;
	private Type type;
	private Object client;// XNetServerClient, XNetMemberClient or Channel
	/**
	 * True while a probe is outstanding; the checker sets it when it sends one and closes the
	 * connection if it stays set for too long.
	 */
	private boolean onlineCheck;
	private long delayTime;
	/**
	 * Time in milliseconds of the last probe sent by the checker thread, compared there against
	 * the server thresholds.
	 */
	private long lastTime;
	private long weight;

	@Override
	public String toString()
	{
		return name + ":" + title;
	}

	public XNetNode(String name, XNetTitle title, Object client, Type type)
	{
		super();
		this.name = name;
		this.client = client;
		this.title = title;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getClient()
	{
		return client;
	}

	public XNetTitle getTitle()
	{
		return title;
	}

	public void setTitle(XNetTitle title)
	{
		this.title = title;
	}

	public long getLastTime()
	{
		return lastTime;
	}

	public void setLastTime(long lastTime)
	{
		this.lastTime = lastTime;
	}

	public boolean isOnlineCheck()
	{
		return onlineCheck;
	}

	public void setOnlineCheck(boolean onlineCheck)
	{
		this.onlineCheck = onlineCheck;
	}

	public void write(XNetData data)
	{

		// A client of any other type, or null, makes the write do nothing.
		if (client instanceof XNetServerClient)
			((XNetServerClient) client).write(data);
		else if (client instanceof XNetMemberClient)
			((XNetMemberClient) client).write(data);
		else if (client instanceof Channel)
			((Channel) client).write(data);
	}

	public void forceClose()
	{
		if (client instanceof XNetServerClient)
			((XNetServerClient) client).close();
		else if (client instanceof XNetMemberClient)
			((XNetMemberClient) client).close();
		else if (client instanceof Channel)
			((Channel) client).close();
	}

	public boolean isOpen()
	{
		// Two of the kinds report their logged-in state rather than socket state; a null or
		// unknown client counts as closed.
		if (client instanceof XNetServerClient)
			return ((XNetServerClient) client).isLoginOK();
		else if (client instanceof XNetMemberClient)
			return ((XNetMemberClient) client).isLoginOK();
		else if (client instanceof Channel)
			return ((Channel) client).isOpen();
		return false;
	}

	public boolean isSelf(Object self)
	{
		// Compares identity, not equals, so a node matches only the exact object it was built
		// with; a null client matches nothing.
		return client != null && client == self;
	}

	public long getWeight()
	{
		return weight;
	}

	public void setWeight(long weight)
	{
		this.weight = weight;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public long getDelayTime()
	{
		return delayTime;
	}

	public void setDelayTime(long delayTime)
	{
		this.delayTime = delayTime;
	}

}
