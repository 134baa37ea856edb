/*
 * Netty server handler that dispatches each incoming XNetData frame by its command letter, writes
 * back any reply, and then refreshes the sending node's last-seen time. Login, send, return,
 * broadcast and title changes go to base-class methods that share the node registry taken from the
 * server. An online check 'J' is answered with 'K' carrying the server titles, and a received 'K'
 * records the delay and clears the pending check. When a channel closes, its node is removed,
 * listeners are told, and a client's titles are dropped.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetServerHandler extends XNetAbastractHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(XNetServerHandler.class);

    /**
     * The node registry is cached once from the server, so this handler and the server share the
     * same registry.
     */
    public XNetServerHandler(XNetServer xnetServer) {
        this.xnetServer = xnetServer;
        nodes = this.xnetServer.getNodes();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        XNetData data = (XNetData) e.getMessage();
        XNetData retdata = process(data, e.getChannel());
        if (retdata != null)
            e.getChannel().write(retdata);
        // The lookup runs after process, so it sees any registry change that process made for this
        // frame.
        XNetNode node = nodes.getNode(e.getChannel());
        if (node == null) {
            LOGGER.error("node not exist,id:{}!", data.getSource());
        } else {
            // Because this runs after process, a 'K' reply measures its delay from the previous
            // frame's time, not from this one.
            node.setLastTime(System.currentTimeMillis());
        }
    }

    private XNetData process(XNetData data, Channel channel) {

        // Commands that produce no reply fall through to return null, so messageReceived writes
        // nothing back.
        if (data.getCommand() == 'D') {// term login.
            return termLogin(data, channel);
        } else if (data.getCommand() == 'E') {// target login.
            LOGGER.info("{}@{}=>{} member login(request) ok, titles:[{}]", new Object[]{data.getSource(),
                    channel.getRemoteAddress(), xnetServer.getTermName(), data.getDataStr()});
            return boxLogin(data, channel);// target login
        } else if (data.getCommand() == 'A' || data.getCommand() == 'P') {
            return send(data);
        } else if (data.getCommand() == 'B' || data.getCommand() == 'Q') {
            return sendReturn(data);
        } else if (data.getCommand() == 'C') {
            return broadcast(data);
        } else if (data.getCommand() == 'J') {// online check server.
            XNetNode node = nodes.getNode(channel);
            if (node != null) {
                LOGGER.trace("{} online check message.", node.getName());
                // The request object is reused as the reply: exchange is called on it before its
                // command and data are replaced.
                data.exchange();
                data.setCommand('K');
                data.setData(xnetServer.getTitles());
                return data;
            } else {
                LOGGER.error("{} online check message, no node, no return!", data.getSource());
            }
        } else if (data.getCommand() == 'K') {// online check return.
            XNetNode n = nodes.getNode(channel);
            if (n != null) {
                // The delay is now minus lastTime, so a last frame at 1000 ms and a 'K' at 1250 ms
                // give 250.
                n.setDelayTime(System.currentTimeMillis() - n.getLastTime());
                LOGGER.trace("{} online check return message!", n.getName());
                n.setOnlineCheck(false);
            } else {
                LOGGER.error("{} online check return, no node!", data.getSource());
            }
        } else if (data.getCommand() == 'H') {// register title.
            LOGGER.info("member register [{}]", data.getDataStr());
            regTitle(data, channel);
        } else if (data.getCommand() == 'I') {// title unregister.
            LOGGER.info("member unregister [{}]", data.getDataStr());
            delTitle(data, channel);
        } else if (data.getCommand() == 'N') {// terminal register watch.
            return regWatch(data, channel);
        } else if (data.getCommand() == 'L') {// terminal get term list.
            return getTermList(data, channel);
        }
        return null;
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOGGER.error("server exceptionCaught!", e.getCause());
    }

    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // A channel that never registered a node returns null here and only its address is logged.
        XNetNode term = nodes.remove(e.getChannel());
        if (term != null) {
            LOGGER.info("{}@{} closed", term.getName(), e.getChannel().getRemoteAddress());
            for (XNetNodeChangeListener listener : xnetServer.getNodeChangeListers())
                listener.removeEvent(term);
            // Only CLIENT nodes have their titles removed from the registry.
            if (XNetNode.Type.CLIENT.equals(term.getType()))
                nodes.delMembersTitles(e.getChannel(), term.getTitle().toString());
        } else {
            LOGGER.info("@{} closed", e.getChannel().getRemoteAddress());
        }
    }

    private XNetData regWatch(XNetData data, Channel channel) {
        LOGGER.debug("{}@{} register watcher", data.getSource(), channel.getRemoteAddress());
        data.setCommand('O');
        // The retcode is the total node count, not the number of watched names found.
        data.setRetcode(nodes.size());
        StringBuilder sb = new StringBuilder();
        // Matching names are joined with a trailing space: a watch list [a, b] with nodes a and c
        // yields "a ".
        for (XNetNode n : nodes.getNodes()) {
            if (n == null)
                continue;
            for (String s : xnetServer.getWatchList()) {
                if (s.equals(n.getName())) {
                    sb.append(n.getName()).append(" ");
                    // The break stops a name from being appended twice when the watch list repeats
                    // it.
                    break;
                }
            }
        }
        data.setData(sb.toString());
        return data;
    }

    private XNetData getTermList(XNetData data, Channel channel) {// termlist
        // The request frame is reused as the reply, with its data replaced by the registry's term
        // list.
        data.setCommand('M'); // term list.
        data.setData(nodes.toTermList());
        return data;
    }
}
