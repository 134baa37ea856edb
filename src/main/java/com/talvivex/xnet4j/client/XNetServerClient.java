/*
 * In-process client that registers itself as a SERVER-type XNetNode in an XNetServer's node
 * manager and exchanges XNetData with other nodes without a socket. open derives a unique term
 * name and adds the node; sendData then routes outgoing data by title, sendReturn sends a reply
 * with a return code to the node named by its target, and close removes the node. Data arriving
 * through write or addEvent is handed to the XNetClientHandler on the calling thread.
 */
package com.talvivex.xnet4j.client;

import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetEvent;
import com.talvivex.xnet4j.XNetException;
import com.talvivex.xnet4j.XNetTitle;
import com.talvivex.xnet4j.server.XNetNode;
import com.talvivex.xnet4j.server.XNetNodeManager;
import com.talvivex.xnet4j.server.XNetServer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process client registered as a node directly on an XNetServer.
 * 
 */
public class XNetServerClient {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(XNetServerClient.class);

	private String logicName;
	private XNetTitle titles;// used by server
	private String termName;
	private XNetClientHandler handler;// used by server

	private XNetNodeManager nodes;
	private XNetServer server;
	/**
	 * The pools are built in the constructors with this initial value of 5, so setThreadCount
	 * afterwards does not resize them.
	 */
	protected int threadCount = 5;
	protected int maxQueue = 1000 * 100;
	protected ExecutorService executorService;

	public void setServer(XNetServer server) {
		this.server = server;
		this.nodes = this.server.getNodes();
	}

	public void setNodes(XNetNodeManager nodeManager) {
		this.nodes = nodeManager;
	}

	/**
	 * Leaves server, nodes, titles and handler unset: setServer, setTitles and setHandler must be
	 * called before open.
	 */
	public XNetServerClient() {
		this.executorService = Executors.newFixedThreadPool(threadCount,
				new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						int next = OFFSET.incrementAndGet();
						return new Thread(r, "xnet.handler.thread_" + next);
					}
				});
	}

	/**
	 * Shared by all instances, so handler thread names are numbered across every client.
	 */
	private static final AtomicInteger OFFSET = new AtomicInteger(0);

	public XNetServerClient(XNetServer server, String logicname, String titles,
			XNetClientHandler handler) {
		this.server = server;
		this.nodes = this.server.getNodes();
		this.logicName = logicname;
		this.titles = new XNetTitle(titles);
		this.handler = handler;
		this.executorService = Executors.newFixedThreadPool(threadCount,
				new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						int next = OFFSET.incrementAndGet();
						return new Thread(r, "xnet.handler.thread_" + next);
					}
				});
	}

	/**
	 * Has no server: setServer is required before open, which otherwise throws.
	 */
	@Deprecated
	public XNetServerClient(String logicname, String titles,
			XNetClientHandler handler) {
		this.logicName = logicname;
		this.titles = new XNetTitle(titles);
		this.handler = handler;
		this.executorService = Executors.newFixedThreadPool(threadCount,
				new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						int next = OFFSET.incrementAndGet();
						return new Thread(r, "xnet.handler.thread_" + next);
					}
				});
	}

	public void setHandler(XNetClientHandler handler) {
		this.handler = handler;
	}

	public void setLogicName(String logicname) {
		this.logicName = logicname;
	}

	private boolean loginOK;

	public boolean isLoginOK() {
		return loginOK;
	}

	/**
	 * Marks the client as logged in without registering a node, so a later open returns at once.
	 */
	public void setLoginOK() {
		this.loginOK = true;
	}

	/**
	 * With server term name 'srv' and logic name 'calc' the name is 'srv.calc'; if that name is
	 * taken, another nextIndex value is appended with no separator. loginOK is set before the
	 * handler's loginOK callback runs.
	 */
	public void open() {
		if (this.loginOK) {
			return;
		}

		if (this.server == null) {
			throw new XNetException("xnet server is null");
		}
		if (this.handler == null) {
			throw new XNetException("xnet handler is null");
		}

		this.setNodes(this.server.getNodes());
		String termName = this.server.getTermName()
				+ "."
				+ (this.getLogicName() != null ? this.getLogicName() : nodes
						.nextIndex());
		XNetNode node = nodes.getNodeByName(termName);
		if (node != null) {
			termName += Long.toString(nodes.nextIndex());
		}

		this.setTermName(termName);
		LOGGER.info("{}@server client login, titles:[{}]", termName, this
				.getTitles().toString());
		nodes.add(new XNetNode(termName, this.getTitles(), this,
				XNetNode.Type.SERVER));
		this.loginOK = true;
		this.handler.loginOK(this);
	}

	/**
	 * Clearing loginOK first makes repeated calls, or calls before open, do nothing, so
	 * connectionClosed runs at most once per open.
	 */
	public void close() {
		if (loginOK) {
			loginOK = false;
			nodes.remove(this);
			LOGGER.info("{}@server client closed, titles:[{}]", termName, this
					.getTitles().toString());
			this.handler.connectionClosed(this);
		}
	}

	public void setTitles(String titles) {
		this.titles = new XNetTitle(titles);

	}

	/**
	 * Acts on the title of the registered node found for this client and does nothing before open;
	 * the titles field is not touched here.
	 */
	public void addTitles(String titles) {

		XNetNode term = nodes.getNode(this);
		if (term == null) {
			return;
		}
		term.getTitle().append(titles);
	}

	public void delTitles(String titles) {

		XNetNode term = nodes.getNode(this);
		if (term == null) {
			return;
		}
		term.getTitle().remove(titles);
	}

	public void addGroups(String groups) {
		throw new UnsupportedOperationException("");
	}

	public void delGroups(String groups) {
		throw new UnsupportedOperationException("");
	}


	/**
	 * A target not starting with the server's term name becomes that name plus its first
	 * dot-separated segment, e.g. 'cli.sub' under server 'srv' becomes 'srv.cli'; such a target
	 * needs a '.', or substring throws. No node by that name raises XNetException.
	 */
	public void sendReturn(XNetData data, int retcode) {
		data.exchange();
		data.setRetcode(retcode);
		String target = data.getTarget();

		if (target.indexOf(this.server.getTermName()) != 0) {
			target = this.server.getTermName()
					+ "."
					+ target.substring(0, target.indexOf('.'));
		}
		
		XNetNode term = this.nodes.getNodeByName(target);
		if (term == null) {
			throw new XNetException("no target for title {},len {}.",
					data.getTitle(), data.getDataLen());
		}
		
		term.write(data);
	}

	/**
	 * Only commands 'A' and 'C' are delivered; any other command, 'D' included, sends nothing.
	 * Source defaults to this term name except for 'D'.
	 */
	public void sendData(XNetData data) {

		if (data.getCommand() != 'D') {
			if (data.getSource() == null || data.getSource().length() < 1) {
				data.setSource(termName);
			}
		}

		if (data.getCommand() == 'A') {
			XNetNode term = this.nodes.getNodeByTitle(data.getTitle(),
					this.termName);
			// With no node for the title, the same data comes back to this client's own dataRead
			// with retcode TARGET.
			if (term == null) {
				data.setRetcode(XNetException.TARGET);

				this.addEvent(new XNetEvent(3, data));
				LOGGER.error(
						"cannot find target by title [{}]@[{}],len [{}].", data
								.getTitle(), this.termName, data.getDataLen());
				return;
			}
			LOGGER.debug("{} send {}=>({}){}", data.getSource(), term.getName(),
					data.getTitle(), data.getDataLen());
			term.write(data);

		} else if (data.getCommand() == 'C') {
			List<XNetNode> terms = this.nodes.getNodesByTitle(data.getTitle(),
					this.termName);
			for (XNetNode c : terms) {
				try {
					// Each receiver gets its own copy, and a failure on one node is logged without
					// stopping delivery to the rest.
					c.write(new XNetData(data));
				} catch (Exception e) {
					LOGGER.error("broadcast " + c.getName() + " error!", e);
					continue;
				}
				LOGGER.debug("{} broadcast {}=>({}){}", data.getSource(),
						c.getName(), data.getTitle(), data.getDataLen());
			}
		}
	}

	/**
	 * The handler's dataRead runs synchronously on the caller's thread through addEvent.
	 */
	public void write(XNetData data) {
		this.addEvent(new XNetEvent(3, data));
	}

	/**
	 * Same dispatch as XNetEventTask but inline; handler exceptions, including a
	 * NullPointerException when no handler is set, are logged rather than thrown.
	 */
	public void addEvent(XNetEvent event) {
		try {
			switch (event.getType()) {
			case 3:
				handler.dataRead(this, (XNetData) event.getData());
				break;
			case 4:
				handler.exceptionCaught(this, (Throwable) event.getData());
				break;
			}
		} catch (Exception e) {
			LOGGER.error("Xnet handler error :{}", e);
		}
	}

	/* --------getter setter -------- */
	public XNetClientHandler getHandler() {
		return handler;
	}

	public XNetTitle getTitles() {
		return titles;
	}

	public void setTitles(XNetTitle titles) {
		this.titles = titles;
	}

	public String getLogicName() {
		return logicName;
	}

	public void setTermName(String termName) {
		this.termName = termName;
	}

	public void sendReturn(XNetData data) {
		sendReturn(data, 0);
	}

	public void commandBuffer(char command, String title, byte[] data) {
		this.commandBuffer(command, title, null, data);
	}

	/**
	 * Source and routing are left to sendData, so only command 'A' or 'C' sends anything.
	 */
	public void commandBuffer(char command, String title, String mark,
			byte[] data) {
		XNetData xdata = new XNetData();
		xdata.setCommand(command);
		xdata.setTitle(title);
		xdata.setData(data);
		xdata.setMark(mark);

		this.sendData(xdata);
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getMaxQueue() {
		return maxQueue;
	}

	public void setMaxQueue(int maxQueue) {
		this.maxQueue = maxQueue;
	}

	public String getTermName() {
		return termName;
	}
}
