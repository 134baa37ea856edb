/*
 * Upstream handler for the channels this server opens to peer members. It finds the matching
 * XNetMemberClient by channel id and dispatches each frame by its command character: login return,
 * heartbeat probe and echo, title register and unregister, send, broadcast and send return. When a
 * channel closes, it removes that member's node, tells the listeners, and sets the client back to
 * CSNULL so the connect thread reconnects it.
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

class XNetMemberHandler extends XNetAbastractHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(XNetMemberHandler.class);

    public XNetMemberHandler(XNetServer xnetServer) { this.xnetServer = xnetServer; this.nodes = xnetServer.getNodes(); }

    /**
     * Linear search over the configured members, comparing channel ids. Returns null when no
     * member owns the channel.
     */
    public XNetMemberClient getXNetMemberClient(Channel channel) {
        for (XNetServer.MemberDescription member : xnetServer.getMemberList()) {
            if (member.client == null || member.client.getChannel() == null) {
                continue;
            }
            if (channel.getId().equals(member.client.getChannel().getId()))
                return member.client;
        }
        return null;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        XNetMemberClient xnetClient = getXNetMemberClient(e.getChannel());
        if (xnetClient != null) {
            LOGGER.error("{}=>{}:{}({}) member client error [{}]",
                    new Object[] { xnetClient.getLogicName(), xnetClient.getAddress(), xnetClient.getPort(), xnetClient.getTermName(), e.getCause() });
        }
        else {
            LOGGER.error("{} exceptionCaught no member,{}", e.getChannel().getRemoteAddress(), e.getCause());
        }

        LOGGER.error("exceptionCaught detail:", e.getCause());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        XNetMemberClient xnetClient = getXNetMemberClient(e.getChannel());
        if (xnetClient != null) {
            LOGGER.info("{}=>{}:{}({}) member closed", new Object[] { xnetClient.getLogicName(), xnetClient.getAddress(), xnetClient.getPort(),
                    xnetClient.getTermName() });
            XNetNode term = nodes.remove(xnetClient);
            if (term != null) {
                for (XNetNodeChangeListener nc : xnetServer.getNodeChangeListers()) {
                    nc.removeEvent(term);
                }
            }
            // CSNULL lets XNetMemberConnectThread pick this client up for a reconnect.
            xnetClient.setStatus(XNetMemberClient.STATE_CSNULL);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        XNetData data = (XNetData) e.getMessage();
        if (data == null) {
            return;
        }
        XNetMemberClient xnetClient = getXNetMemberClient(e.getChannel());
        if (xnetClient != null) {
            process(data, xnetClient);
            // Any frame from the member refreshes aliveTime, which also pushes back the connect
            // thread's next heartbeat.
            xnetClient.setAliveTime(System.currentTimeMillis());
        }
        else {
            LOGGER.error("{} messageReceived, no member,{}", e.getChannel().getRemoteAddress());
        }
    }

    private void process(XNetData data, XNetMemberClient xnetClient) {
        if (data.getCommand() == 'T') // login return
        {
            // On success, the name the peer assigned is taken from the target, and boxLogin
            // registers the peer as a member node. The frame that boxLogin rewrites is not written
            // anywhere.
            if (data.getRetcode() == 0) // success
            {
                xnetClient.setStatus(XNetMemberClient.STATE_CSLOGIN);
                xnetClient.setTermName(data.getTarget());
                LOGGER.info("{}=>{}:{}({}) member login(return) ok! , titles:[{}]", new Object[] { xnetClient.getLogicName(), xnetClient.getAddress(),
                        xnetClient.getPort(), xnetClient.getTermName(), data.getDataStr() });
                boxLogin(data, xnetClient);
            }
            else // failure
            {
                xnetClient.setStatus(XNetMemberClient.STATE_CSNULL);
                LOGGER.info("{}=>{}:{} member login error[{}]", new Object[] { xnetClient.getLogicName(), xnetClient.getAddress(), xnetClient.getPort(),
                        data.getRetcode() });
            }
        }
        else
        if (data.getCommand() == 'J') // online check
        {
            XNetNode node = nodes.getNode(xnetClient);
            if (node != null) {
                LOGGER.trace("{} online check message!", data.getSource());
                // The echo is written straight to the channel, which skips the login-state check
                // in XNetMemberClient.write.
                data.setCommand('K');
                data.exchange();
                xnetClient.getChannel().write(data);
            }
            else {
                LOGGER.error("{} online check message, no node no return", data.getSource());
            }
        }
        else
        if (data.getCommand() == 'K') // online return
        {
            XNetNode n = nodes.getNode(xnetClient);
            if (n != null) {
                // The delay is measured from aliveTime, which was last set when the probe went out
                // or when the last frame arrived. For example, a probe at 1000 and a reply at 1040
                // give 40.
                n.setDelayTime(System.currentTimeMillis() - xnetClient.getAliveTime());
                LOGGER.trace("{} online check return!", xnetClient.getTermName());
            }
            else {
                LOGGER.error("{} online check return, no node!", xnetClient.getTermName());
            }
            // Clearing the flag stops the connect thread's echo-timeout branch from firing.
            xnetClient.setOnlineChecking(false);
            xnetClient.setAliveTime(System.currentTimeMillis());
        }
        else

        if (data.getCommand() == 'H') // title register
        {
            LOGGER.info("member register [{}]", data.getDataStr());
            regTitle(data, xnetClient);
        }
        else

        if (data.getCommand() == 'I') // title unregister
        {
            LOGGER.info("member unregister [{}]", data.getDataStr());
            delTitle(data, xnetClient);
        }
        else

        if (data.getCommand() == 'A') { // send
            // The return values of send, broadcast and sendReturn are discarded here, so a
            // no-target 'B' frame is never written back to the member.
            send(data);
        }
        else

        if (data.getCommand() == 'C') { // broadcast
            broadcast(data);
        }
        else

        if (data.getCommand() == 'B') { // send return
            sendReturn(data);
        }
        else {
            // Frames with any other command are only logged.
            LOGGER.error("data read[" + data.getCommand() + "|" + data.getLength() + "]");
        }
    }

}
