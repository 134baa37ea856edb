/*
 * This server's outgoing connection to a peer member server, tracked through the states null,
 * connected, logged in and stopped. connect opens a channel through the server's client bootstrap
 * and blocks until the attempt ends. login sends an 'E' frame, and XNetMemberHandler moves the
 * status to logged in when a successful 'T' reply comes back. XNetMemberConnectThread reads
 * aliveTime and connectBegin to time heartbeats, stalled connects and reconnects.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetException;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetMemberClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(XNetMemberClient.class);
	// 状态
	static final int STATE_CSNULL = 0;
	static final int STATE_CSCONNECT = 1;
	static final int STATE_CSLOGIN = 2;
	static final int STATE_STOP = 3;

	private String logicName;
	private String address;
	private int port;
	private Channel channel;
	private String termName;
	private boolean onlineChecking;
	private int status;
	private long aliveTime;
	private long connectBegin;
	private XNetServer server;

	public XNetMemberClient(XNetServer server) {
		this.server = server;
		this.logicName = "";
		this.status = STATE_CSNULL;
		// Backdated by one alive interval so the connect thread's first retry check passes at
		// once.
		this.connectBegin = System.currentTimeMillis() - server.getAliveInterval();
	}

	public Channel getChannel() {
		return channel;
	}
	
	/**
	 * Requires a non-null address and a non-zero port. Any earlier channel has its node removed
	 * and is closed before the new attempt. The status becomes CSCONNECT only if the channel is
	 * connected once the wait ends; otherwise it stays CSNULL.
	 */
	void connect() {
		if (address == null)
			throw new XNetException("address must not be null"); //$NON-NLS-1$
		if (port == 0)
			throw new XNetException("port must not be zero"); //$NON-NLS-1$
		status = STATE_CSNULL;
		if (channel != null) {
			server.getNodes().remove(this);
			if (channel.isOpen()) {
				channel.close().awaitUninterruptibly();
                LOGGER.info(" {} member client closed", getTermName());
            }
			channel = null;
		}
		
		ChannelFuture future = server.getClientBootstrap().connect(new InetSocketAddress(address, port));
		channel = future.getChannel();
		
        future.awaitUninterruptibly();
        
		if (channel.isConnected()) {
			status = STATE_CSCONNECT;
		}
	}

	/**
	 * Repeated calls do nothing once the status is STATE_STOP. A stopped client is also skipped by
	 * every branch of the connect thread.
	 */
	public void close() {
		if (status == STATE_STOP) {
			return;
		}
        LOGGER.info("{}@{}:{} member client closing", new Object[]{logicName, address, port});
		status = STATE_STOP;
		if (channel != null) {
			channel.close().awaitUninterruptibly();
		}
        LOGGER.info("{}@{}:{} member client closed", new Object[]{logicName, address, port});
	}

	/**
	 * 登录
	 */
	public void login() {
		XNetData data = new XNetData();
		data.setCommand('E');
		data.setSource(logicName);
		String titles = server.getTitles();
		if (titles != null)
			data.setData(titles.getBytes());
		this.write(data);
	}

	/**
	 * 发送请求命令
	 * 
	 * @param data
	 */
	public void write(XNetData data) {
		// Before login succeeds, only the 'E' login frame is let through. Every other frame is
		// logged and dropped.
		if ((data.getCommand() != 'E') && status != STATE_CSLOGIN) {

            LOGGER.error("{}=>{}:{} memeber client not logined.", new Object[]{logicName, address, port});
			return;
		}
		data.setPriority();
		channel.write(data);
	}

	/**
	 * Resets the state and starts the alive clock.
	 */
	public void open() {
		status = STATE_CSNULL;
		aliveTime = System.currentTimeMillis();
	}

	public boolean isLoginOK() {
		return status == STATE_CSLOGIN;
	}

	/**
	 * 发送返回
	 * 
	 * @param xnetdata
	 * @param retcode
	 */
	public void sendReturn(XNetData xnetdata, int retcode) {
		xnetdata.exchange();
		xnetdata.setRetcode(retcode);
		write(xnetdata);
	}

	public String getTermName() {
		return termName;
	}

	public void setTermName(String termName) {
		this.termName = termName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOnlineChecking() {
		return onlineChecking;
	}

	public void setOnlineChecking(boolean onlineChecking) {
		this.onlineChecking = onlineChecking;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLogicName() {
		return logicName;
	}

	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	public long getAliveTime() {
		return aliveTime;
	}

	public void setAliveTime(long aliveTime) {
		this.aliveTime = aliveTime;
	}

	public XNetServer getServer() {
		return server;
	}

	public long getConnectBegin() {
		return connectBegin;
	}

	public void setConnectBegin(long connectBegin) {
		this.connectBegin = connectBegin;
	}

}
