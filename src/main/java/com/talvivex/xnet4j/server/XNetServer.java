/*
 * Configures and runs one server in a group of members: it binds a listening socket whose pipeline
 * decodes, encodes and hands messages to a server handler, and it starts the online checker. Its
 * own position in the member list, found by address and port, fixes its term name and decides
 * which members it dials itself, through a client bootstrap built on first need. open and
 * initClients read the options when they run, so setters take effect only before that. close halts
 * the threads, closes node connections and member clients, and releases both bootstraps.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetConstants;
import com.talvivex.xnet4j.XNetException;
import com.talvivex.xnet4j.client.XNetServerClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XNetServer
{
	public static final Logger LOGGER = LoggerFactory.getLogger(XNetServer.class);

	private String logicName;
	private String termName;
	private String address;
	private int port;
	private int onlineCheckSecond;
	private int onlineEchoSecond;
	private int threadCount;
	private String[] watchList;
	private int sendBufferSize;
	private int receiveBufferSize;
	private boolean tcpNoDelay;
	private boolean keepAlive;
	private int writeBufferHighWaterMark;
	/**
	 * Filled by setMembers in list order; that order sets the term names and which members this
	 * server dials.
	 */
	private List<MemberDescription> members;
	private List<XNetNodeChangeListener> nodeChangeListers;
	private XNetNodeManager nodes;
	private ServerBootstrap bootstrap;
	private Channel channel;
	private XNetOnlineThread onlineThread;
	private String titles;
	private String fullName;
	/**
	 * Guards close, so a second call, or a call before open, returns at once.
	 */
	private boolean open = false;
	private ExecutorService executorService;
	private ClientBootstrap clientBootstrap;
	private XNetMemberConnectThread memberConnThread;
	private long aliveInterval;

	public class MemberDescription
	{
		String address;
		int port;
		/**
		 * Set only for members listed after this server's own position, when the connecting thread
		 * opens them.
		 */
		XNetMemberClient client;

		@Override
		public String toString()
		{
			return address + ":" + port;
		}
	}

	public XNetNodeManager getNodes()
	{
		return nodes;
	}

	/**
	 * The constructor of XNetServer
	 */
	public XNetServer()
	{
		this.logicName = "xnet";
		this.onlineCheckSecond = XNetConstants.DEFAULT_SECOND;
		this.onlineEchoSecond = XNetConstants.DEFAULT_SECOND;
		this.threadCount = 5;
		this.sendBufferSize = 1024 * 1024;
		this.receiveBufferSize = 1024 * 1024;
		this.tcpNoDelay = true;
		this.keepAlive = true;
		this.writeBufferHighWaterMark = -1;
		this.members = new ArrayList<MemberDescription>();
		this.nodeChangeListers = new ArrayList<XNetNodeChangeListener>();

		aliveInterval = XNetConstants.DEFAULT_INTERVAL;

	}

	/**
	 * Finds this server's position: 0 with no members, otherwise the first entry with the same
	 * port and, unless address is null, the same address. With members "h:9001-9003" and port 9002
	 * the result is 1; a port not in the list throws.
	 */
	private int indexOfMembers()
	{
		if (members.size() == 0)
			return 0;

		for (int i = 0; i < members.size(); i++)
		{
			MemberDescription m = members.get(i);
			if ((address == null || m.address.equals(address)) && m.port == port)
				return i;
		}
		throw new XNetException("{}@{} not in members.", address, port);
	}

	/**
	 * The open function is to open the xnet services
	 */
	public void open()
	{
		// Port 0 is rejected, so setPort must be called before open.
		if (port == 0)
			throw new XNetException("port must not be zero");

		executorService = Executors.newCachedThreadPool();
		// Term name is logicName plus position, so with the default "xnet" and position 1 it is
		// "xnet1".
		termName = logicName + indexOfMembers();
		fullName = termName + "@" + address + ":" + port;
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executorService, executorService, threadCount));

		// A fresh manager per open; it is created before bind and before the checker thread
		// starts, both of which read it through getNodes.
		nodes = new XNetNodeManager();
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() throws Exception
			{
				return Channels.pipeline(new XNetDataDecoder(), new XNetDataEncoder(), new XNetServerHandler(XNetServer.this)		);
			}
		});

		// Non-positive values leave the option unset, which is how the default high-water mark of
		// -1 applies no limit.
		if (writeBufferHighWaterMark > 0)
			bootstrap.setOption("writeBufferHighWaterMark", writeBufferHighWaterMark);

		if (sendBufferSize > 0)
			bootstrap.setOption("sendBufferSize", sendBufferSize);

		if (receiveBufferSize > 0)
			bootstrap.setOption("receiveBufferSize", receiveBufferSize);

		bootstrap.setOption("tcpNoDelay", tcpNoDelay);
		bootstrap.setOption("keepAlive", keepAlive);

		if (address == null)
			channel = bootstrap.bind(new InetSocketAddress(port));
		else
			channel = bootstrap.bind(new InetSocketAddress(address, port));
		LOGGER.info("xnet4jserver {} {},started at {}@{}:{}.", new Object[] { XNetConstants.VERSION, XNetConstants.MODIFY_DATE, termName, address, port});

		// Runs on its own thread so open returns without waiting for member connections.
		if (members != null && members.size() > 0)
		{
			LOGGER.info("members:{}", members.toString());
			new Thread() {
				public void run()
				{
					// Only members listed after this one are dialled: with three entries, position
					// 1 opens index 2 only, and position 0 opens 1 and 2.
					for (int i = indexOfMembers() + 1; i < members.size(); i++)
					{
						// Called on each turn, but only the first call builds the bootstrap.
						initClients();
						
						MemberDescription m = members.get(i);
						XNetMemberClient c = new XNetMemberClient(XNetServer.this);
						m.client = c;
						c.setAddress(m.address);
						c.setPort(m.port);
						c.setLogicName(termName);
						c.open();
					}
				}
			}.start();

		}

		onlineThread = new XNetOnlineThread(this);
		onlineThread.start();
		open = true;
	}

	/**
	 * init clients
	 */
	public void initClients()
	{
		// Builds the client side once; later calls return here, so the options in effect are those
		// at the first call.
		if ( clientBootstrap != null )
			return;
		
		clientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(executorService, executorService, threadCount));
		memberConnThread = new XNetMemberConnectThread(this);

		clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() throws Exception
			{
				return Channels.pipeline(new XNetDataDecoder(), new XNetDataEncoder(), new XNetMemberHandler(XNetServer.this));
			}
		});

		if (writeBufferHighWaterMark > 0)
			clientBootstrap.setOption("writeBufferHighWaterMark", writeBufferHighWaterMark);

		if (sendBufferSize > 0)
			clientBootstrap.setOption("sendBufferSize", sendBufferSize);

		if (receiveBufferSize > 0)
			clientBootstrap.setOption("receiveBufferSize", receiveBufferSize);

		clientBootstrap.setOption("tcpNoDelay", tcpNoDelay);
		clientBootstrap.setOption("keepAlive", keepAlive);

		// The connecting thread starts only after the pipeline and options are set.
		memberConnThread.start();
	}

	public String getFullName()
	{
		return fullName;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * @param sendBufferSize
	 *            the sendBufferSize to set
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * @param receiveBufferSize
	 *            the receiveBufferSize to set
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * @param tcpNoDelay
	 *            the tcpNoDelay to set
	 */
	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * @param keepAlive
	 *            the keepAlive to set
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	/**
	 * @param writeBufferHighWaterMark
	 *            the writeBufferHighWaterMark to set
	 */
	public void setWriteBufferHighWaterMark(int writeBufferHighWaterMark)
	{
		this.writeBufferHighWaterMark = writeBufferHighWaterMark;
	}

	/**
	 * @param members
	 *            the members to set
	 */
	public void setMembers(String members)
	{
		// Replaces the list. Each comma-separated entry is address:port or address:start-end, so
		// "h:9001-9003,k:9005" yields four entries in order; a port that is not an integer raises
		// XNetException naming the text after the colon.
		this.members.clear();
		String[] ss = members.split(",");
		for (int i = 0; i < ss.length; i++)
		{
			MemberDescription sd = null;
			String s = ss[i];
			String addr = s.substring(0, s.indexOf(':'));

			try
			{
				String ports = s.substring(s.indexOf(':') + 1);
				if (ports.indexOf('-') > 0)
				{
					int start = Integer.parseInt(ports.substring(0, ports.indexOf('-')));
					int end = Integer.parseInt(ports.substring(ports.indexOf('-') + 1));

					for (int j = start; j <= end; j++)
					{
						sd = new MemberDescription();
						sd.address = addr;
						sd.port = j;
						this.members.add(sd);
					}
					continue;
				}
				else
				{
					sd = new MemberDescription();
					sd.address = addr;
					sd.port = Integer.parseInt(s.substring(s.indexOf(':') + 1));

				}
			}
			catch (Exception e)
			{
				throw new XNetException(s.substring(s.indexOf(':') + 1) + "not a integer.");
			}
			this.members.add(sd);
		}
	}

	/**
	 * @return the address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @return the port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Close the xnet services
	 */
	public void close()
	{
		if (!open)
			return;

		open = false;
		LOGGER.info("{} xnet server  closing....", termName);

		if (onlineThread != null)
			onlineThread.halt();

		// halt sets the stop flag, then interrupt is repeated until the thread ends, so a sleeping
		// loop wakes up to see it.
		while (onlineThread.isAlive())
		{
			try
			{
				onlineThread.interrupt();
			}
			catch (Exception e)
			{

			}
		}

		if (memberConnThread != null)
		{
			memberConnThread.halt();
			while (memberConnThread.isAlive())
			{
				try
				{
					memberConnThread.interrupt();
				}
				catch (Exception e)
				{

				}
			}
		}

		// Each node connection is closed with its errors logged, so one failure does not stop the
		// rest.
		for (XNetNode node : nodes.getNodes())
		{
			try
			{
				node.forceClose();
			}
			catch (Exception e)
			{
				LOGGER.error("{} xnet client close error", e);
			}
		}
		for (MemberDescription m : members)
		{
			try
			{
				if (m.client != null)
					m.client.close();
			}
			catch (Exception e)
			{
				LOGGER.error("{} xnet client close error", e);
			}
		}
		// Bootstraps are released only after the connections above are closed, and the node list
		// is cleared last.
		if (clientBootstrap != null)
			clientBootstrap.releaseExternalResources();

		if (channel != null)
		{
			channel.close();
			bootstrap.releaseExternalResources();
		}
		nodes.clear();

		clientBootstrap = null;
		bootstrap = null;

		LOGGER.info("{} xnet server closed.", termName);
	}

	public boolean isLoginOK()
	{
		return true;
	}

	public void setOnlineCheckSecond(int onlineSecond)
	{
		this.onlineCheckSecond = onlineSecond;
	}

	/**
	 * @param onlineEchoSecond
	 *            the onlineEchoSecond to set
	 */
	public void setOnlineEchoSecond(int onlineEchoSecond)
	{
		this.onlineEchoSecond = onlineEchoSecond;
	}

	/**
	 * @param threadCount
	 *            the threadCount to set
	 */
	public void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}

	/**
	 * @return the onlineCheckSecond
	 */
	public int getOnlineCheckSecond()
	{
		return onlineCheckSecond;
	}

	/**
	 * @return the onlineEchoSecond
	 */
	public int getOnlineEchoSecond()
	{
		return onlineEchoSecond;
	}

	/**
	 * @return the termName
	 */
	public String getTermName()
	{
		return termName;
	}

	/**
	 * 逻辑标识
	 * 
	 * @param logicName
	 */
	public void setLogicName(String logicName)
	{
		this.logicName = logicName;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String[] getWatchList()
	{
		return watchList;
	}

	public void setWatchList(String watchList)
	{
		this.watchList = watchList.split(";");
	}

	@Deprecated
	public void registerClient(XNetServerClient client)
	{
		client.setServer(this);
		client.open();
	}

	public List<XNetNodeChangeListener> getNodeChangeListers()
	{
		return nodeChangeListers;
	}

	public void setNodeChangeLister(XNetNodeChangeListener nodeChangeLister)
	{
		// Appends, as addNodeChangeLister does, rather than replacing the list.
		this.nodeChangeListers.add(nodeChangeLister);
	}

	public void addNodeChangeLister(XNetNodeChangeListener nodeChangeLister)
	{
		this.nodeChangeListers.add(nodeChangeLister);
	}

	/**
	 * @return the version followed by the titles
	 */
	public String getTitles()
	{
		// With titles "a;b" this yields the version, a ';' and then "a;b"; if setTitles was never
		// called, the text "null" follows the separator.
		return XNetConstants.VERSION + ";" + titles;
	}

	public void setTitles(String titles)
	{
		this.titles = titles;
	}

	public ClientBootstrap getClientBootstrap()
	{
		return clientBootstrap;
	}

	public List<MemberDescription> getMemberList()
	{
		return members;
	}

	public long getAliveInterval()
	{
		return aliveInterval;
	}

	public void setAliveInterval(long aliveInterval)
	{
		this.aliveInterval = aliveInterval;
	}

}
