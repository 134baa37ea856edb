/*
 * Background loop that drives every configured member client about once a second. A logged-in
 * client gets a 'J' heartbeat, and it is dropped to CSNULL if the echo is late. A connect with no
 * login reply is expired after the alive interval. A client in CSNULL is reconnected and logged in
 * again. halt sets a volatile flag, which the loop checks before and after each pass and the
 * connect-expiry step also checks.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * connect 
 *
 */
class XNetMemberConnectThread extends Thread {
	private static final Logger LOGGER = LoggerFactory.getLogger(XNetMemberConnectThread.class);
	private volatile boolean stop = false;
	protected XNetServer xnetServer;

	public XNetMemberConnectThread(XNetServer xnetServer) {
		this.xnetServer = xnetServer;
		this.setName("XNetMemberConnectThread");
	}

	public void halt() {
		stop = true;
	}

	@Override
	public void run() {
		while (true) {
			if (stop)
				break;
			// Members without a client are skipped. An exception is logged per member, so the
			// remaining members are still processed.
			for (XNetServer.MemberDescription member : xnetServer.getMemberList()) {
				if (member.client == null)
					continue;
				try {
					process(member.client);
				}
				catch (Exception e) {
					LOGGER.error("{}=>{}:{} error {}", new Object[] { member.client.getLogicName(), member.client.getAddress(), member.client.getPort(), e.getCause() });
				}
				try {
					sleep(2);
				}
				catch (InterruptedException e) {
				}
			}
			if (stop)
				break;
			try {
				sleep(1000);
			}
			catch (InterruptedException e) {
			}
		}
		LOGGER.info("XNetMemberConnectThread stop!");
	}

	private void process(XNetMemberClient client) {
		// check
		if (client.getStatus() == XNetMemberClient.STATE_CSLOGIN) {
			// A probe is sent once the time since aliveTime reaches onlineCheckSecond. aliveTime
			// is then reset so the echo timeout below counts from the moment the probe was sent.
			if (!client.isOnlineChecking() && System.currentTimeMillis() - client.getAliveTime() >= xnetServer.getOnlineCheckSecond()) {
				client.setOnlineChecking(true);
				LOGGER.trace("time >{}, {} member online check......", xnetServer.getOnlineCheckSecond(), client.getTermName());
				XNetData data = new XNetData();
				data.setCommand('J');
				data.setSource(client.getTermName());
				data.setData(client.getServer().getTitles());
				client.write(data);
				client.setAliveTime(System.currentTimeMillis());
			}

			// If the 'K' reply has not cleared onlineChecking by onlineEchoSecond, the client
			// drops to CSNULL. The retry block further down may then reconnect it in this same
			// call.
			if (client.isOnlineChecking() && System.currentTimeMillis() - client.getAliveTime() >= xnetServer.getOnlineEchoSecond()) {
				client.setOnlineChecking(false);
				LOGGER.error("{} member check timeout!", client.getTermName());
				client.setStatus(XNetMemberClient.STATE_CSNULL);
			}
		}

		// check connect success
		if (client.getStatus() == XNetMemberClient.STATE_CSCONNECT && !stop) {
			// A client stuck in CSCONNECT for a full alive interval since connectBegin is reset,
			// and the next block retries it straight away.
			if (System.currentTimeMillis() - client.getConnectBegin() >= xnetServer.getAliveInterval()) {
				client.setStatus(XNetMemberClient.STATE_CSNULL);
			}
		}
		// connect try
		if (client.getStatus() == XNetMemberClient.STATE_CSNULL && System.currentTimeMillis() - client.getConnectBegin() >= xnetServer.getAliveInterval()) {
			LOGGER.info("{}=>{}:{} member try connect.......", new Object[] { client.getLogicName(), client.getAddress(), client.getPort() });
			// connectBegin is set before connecting, so a failed attempt waits a whole interval.
			// For example, with a 10000 interval, a failure at time t next retries at t+10000.
			client.setConnectBegin(System.currentTimeMillis());
			client.connect();
			client.setOnlineChecking(false);
			if (client.getStatus() == XNetMemberClient.STATE_CSCONNECT) {
				LOGGER.info("{}=>{}:{} member try logining.....", new Object[] { client.getLogicName(), client.getAddress(), client.getPort() });
				client.login();
			}
		}
	}

}
