/*
 * Shared routing logic for the server's Netty upstream handlers, kept in the node manager `nodes`
 * and driven by `xnetServer`; both fields must be set before any method runs, as
 * XNetMemberHandler's constructor does. Login methods add a new node and then notify every
 * node-change listener. Title methods change the titles a node listens on. The forwarding methods
 * pick target nodes by title or by name and write the frame to them. Each method returns a frame
 * for the caller to answer with, or null when there is nothing to reply.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetException;
import com.talvivex.xnet4j.XNetTitle;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * box handler
 *
 */
abstract class XNetAbastractHandler extends SimpleChannelUpstreamHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(XNetAbastractHandler.class);
	protected XNetNodeManager nodes;
	protected XNetServer xnetServer;

	/**
	 * Always returns null, so a title registration is never answered. The address is built only
	 * for the log line: a Channel gives its remote address, and an XNetMemberClient gives
	 * "address:port".
	 */
	protected XNetData regTitle(XNetData data, Object client) {
		XNetNode node = nodes.getNode(client);
		String titles = data.getDataStr();
		if (node == null) {
			LOGGER.warn("cannot find node by {}.", client);
			return null;
		}
		// The titles are appended before the address lookup, so the log line never affects the
		// registration.
		node.getTitle().append(titles);

		StringBuffer address = new StringBuffer();
		if (client instanceof Channel) {
			address.append(((Channel) client).getRemoteAddress());
		}
		else
			if (client instanceof XNetMemberClient) {
				address.append(((XNetMemberClient) client).getAddress()).append(":").append(((XNetMemberClient) client).getPort());
			}
		LOGGER.info("{}@{} register title, titles:[{}]", new Object[] { data.getSource(), address, titles });
		return null;
	}

	protected XNetData delTitle(XNetData data, Object client) {
		XNetNode node = nodes.getNode(client);
		String titles = data.getDataStr();
		if (node == null) {
			LOGGER.warn("cannot find node by {}.", client);
			return null;
		}
		node.getTitle().remove(titles);
		LOGGER.info("{}@{} delete title, titles:[{}]", new Object[] { data.getSource(), client, titles });
		return null;
	}

	/**
	 * Reuses the incoming frame as the reply: the command becomes 'G' and the target becomes the
	 * assigned name. The name is the server term name, a dot, and the source, or an index when the
	 * source is empty. If that name is taken, a second index is appended. For example, server
	 * "srv", source "a", "srv.a" already taken and nextIndex 7 gives "srv.a7".
	 */
	protected XNetData termLogin(XNetData data, Channel channel) {
		data.setCommand('G');
		String lname = data.getSource(), termName = xnetServer.getTermName() + ".";
		if (lname != null && lname.length() >= 1) {
			termName += lname;
		}
		else {
			termName += Long.toString(nodes.nextIndex());
		}
		if (nodes.getNodeByName(termName) != null) {
			termName += Long.toString(nodes.nextIndex());
		}
		data.setTarget(termName);
		String titles = data.getDataStr();
		XNetNode node = new XNetNode(termName, new XNetTitle(titles), channel, XNetNode.Type.CLIENT);
		node.setLastTime(System.currentTimeMillis());
		// Titles are handed to regMembersTitles only when they are not blank, and they are trimmed
		// first.
		if (titles != null && titles.trim().length() > 0) {
			nodes.regMembersTitles(channel, titles.trim());
		}
		nodes.add(node);
		for (XNetNodeChangeListener nc : xnetServer.getNodeChangeListers()) {
			nc.addEvent(node);
		}
		LOGGER.info("{}@{} socket client login, titles:[{}]", new Object[] { termName, channel.getRemoteAddress(), titles });
		return data;
	}

	/**
	 * A node already using the derived name is removed first. A failed removal is only logged, and
	 * the login goes ahead. The frame is then rewritten as a 'T' reply that carries this server's
	 * term name and titles.
	 */
	protected XNetData boxLogin(XNetData data, Object channel) {
		String lname = data.getSource();
		String termName = xnetServer.getTermName() + "." + lname;
		XNetNode node = nodes.getNodeByName(termName);
		if (node != null) {
			LOGGER.error(termName + " exist!");
			try {
				nodes.remove(node);
			}
			catch (Exception e) {
				LOGGER.error(termName + " node remove error", e);
			}
		}

		data.setTarget(termName);
		String titles = data.getDataStr();
		node = new XNetNode(termName, new XNetTitle(titles), channel, XNetNode.Type.MEMBER);
		node.setLastTime(System.currentTimeMillis());
		nodes.add(node);
		for (XNetNodeChangeListener nc : xnetServer.getNodeChangeListers()) {
			nc.addEvent(node);
		}
		data.setSource(xnetServer.getTermName());
		data.setData(xnetServer.getTitles());
		data.setCommand('T');
		return data;
	}

	/**
	 * A source beginning with "<term name>." is a local client, so any node on the title may be
	 * picked, with the source passed along. Any other source came from a member, so only client
	 * nodes are searched.
	 */
	protected XNetData send(XNetData data) {
		XNetNode term = null;
		if (data.getSource().indexOf(xnetServer.getTermName() + ".") == 0) {
			term = nodes.getNodeByTitle(data.getTitle(), data.getSource());
		}
		else {
			term = nodes.getClientNodeByTitle(data.getTitle());
		}
		// With no target, the frame is turned into a 'B' return with retcode TARGET and handed
		// back to the caller.
		if (term == null) {
			LOGGER.warn("no target for title {},len {}.", data.getTitle(), data.getDataLen());
			data.setCommand('B');
			data.setRetcode(XNetException.TARGET);
			data.setData(data.getData());
			return data;
		}
		LOGGER.debug("{} send {}=>({}){}", new Object[] { data.getSource(), term.getName(), data.getTitle(), data.getDataLen() });
		term.write(data);
		return null;
	}

	/**
	 * Targets are chosen with the same local-or-member split as send. An empty or null result is
	 * logged and dropped.
	 */
	protected XNetData broadcast(XNetData data) {
		List<XNetNode> terms = null;
		if (data.getSource().indexOf(xnetServer.getTermName() + ".") == 0) {
			terms = nodes.getNodesByTitle(data.getTitle(), data.getSource());
		}
		else {
			terms = nodes.getClientNodesByTitle(data.getTitle(), data.getSource());
		}
		if (terms == null || terms.size() < 1) {
			LOGGER.warn("{} no focus!", data.getTitle());
			return null;
		}
		LOGGER.debug("{} broadcast =>{}({})[{}]", new Object[] { data.getSource(), terms, data.getTitle(), data.getDataLen() });
		for (XNetNode c : terms) {
			// Each write failure is caught and logged on its own, so one failing node does not
			// stop delivery to the rest.
			try {
				c.write(data);
			}
			catch (Exception e) {
				LOGGER.error("{} broadcast {}=>({}){} error!", new Object[] { data.getSource(), c.getName(), data.getTitle(), data.getDataLen(), e });
			}
		}
		return null;
	}

	protected XNetData sendReturn(XNetData data) {
		String target = data.getTarget();
		boolean flag = false;
		// A target that does not start with this server's term name belongs to another member. It
		// is mapped to that member's node name using its text up to the first dot. For example,
		// server "srv" and target "peer.c1" give "srv.peer".
		if (target.indexOf(xnetServer.getTermName()) != 0) {
			flag = true;
			target = xnetServer.getTermName() + "." + target.substring(0, target.indexOf('.'));
		}
		XNetNode term = nodes.getNodeByName(target);
		if (term == null) {
			LOGGER.warn("no target {}, title {}, len {}.", new Object[] { data.getTarget(), data.getTitle(), data.getDataLen() });
			data.setRetcode(XNetException.TARGET);
			data.setData(data.getData());
			return data;
		}
		LOGGER.debug("{}{} back {}=>({}){}", new Object[] { flag ? "member " : "", data.getSource(), data.getTarget(), data.getTitle(), data.getDataLen() });
		term.write(data);
		return null;
	}
}
