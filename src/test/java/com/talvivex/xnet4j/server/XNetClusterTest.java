/*
 * Runs two servers given the same member list, and checks that clients attached to different
 * servers can call each other, broadcast to each other and notice when one leaves. Each step waits
 * for the servers to link and for titles to spread before sending, because both happen in the
 * background.
 */
package com.talvivex.xnet4j.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvivex.xnet4j.Recorder;
import com.talvivex.xnet4j.XNetException;
import com.talvivex.xnet4j.XNetSocket;

import org.junit.Test;

public class XNetClusterTest
{
    /**
     * The member list names both servers, including this one.
     */
    private static XNetServer member(int port, String members)
    {
        XNetServer server = new XNetServer();
        server.setPort(port);
        server.setMembers(members);
        server.open();
        return server;
    }

    private static boolean linked(XNetServer server)
    {
        // A server counts as linked once any of its member nodes is open.
        for (XNetNode node : server.getNodes().getNodes())
        {
            if (node.getType() == XNetNode.Type.MEMBER && node.isOpen())
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clientsOnMemberServersReachEachOther() throws Exception
    {
        int p1 = Recorder.freePort();
        int p2 = Recorder.freePort();
        String members = "127.0.0.1:" + p1 + ",127.0.0.1:" + p2;
        final XNetServer s1 = member(p1, members);
        final XNetServer s2 = member(p2, members);
        try
        {
            Recorder.waitUntil(() -> linked(s1) && linked(s2));
            Recorder rx = new Recorder();
            Recorder rw = new Recorder();
            Recorder ry = new Recorder();
            // x and w share svc.s on s2, while y is alone on s1.
            XNetSocket x = rx.open("svc.x;svc.s", "x", p2);
            XNetSocket w = rw.open("svc.s", "w", p2);
            XNetSocket y = ry.open("svc.y", "y", p1);
            // Each server must know the title of a client attached only to the other server before
            // calls cross between them.
            Recorder.waitUntil(() -> s1.getNodes().getNodeByTitle("svc.x") != null && s2.getNodes().getNodeByTitle("svc.y") != null);

            y.commandBuffer('A', "svc.x", "y-x".getBytes());
            assertEquals("y-x", rx.next('A').getDataStr());
            // The callee's Recorder echoes each 'A', and the caller hears it as a 'B' with the
            // same payload.
            assertEquals("y-x", ry.next('B').getDataStr());
            x.commandBuffer('A', "svc.y", "x-y".getBytes());
            assertEquals("x-y", ry.next('A').getDataStr());
            assertEquals("x-y", rx.next('B').getDataStr());
            // 'C' is a broadcast, so both holders of svc.s get it.
            y.commandBuffer('C', "svc.s", "all".getBytes());
            assertEquals("all", rx.next('C').getDataStr());
            assertEquals("all", rw.next('C').getDataStr());

            x.close();
            // Closing x must remove its title from the other server too. A call to svc.x then
            // comes back with TARGET, while svc.s still reaches w.
            Recorder.waitUntil(() -> s1.getNodes().getNodeByTitle("svc.x") == null);
            assertNull(s1.getNodes().getNodeByTitle("svc.x"));
            y.commandBuffer('A', "svc.x", "gone".getBytes());
            assertEquals(XNetException.TARGET, ry.next('B').getRetcode());
            y.commandBuffer('A', "svc.s", "kept".getBytes());
            assertEquals("kept", rw.next('A').getDataStr());
            y.close();
            w.close();
        }
        finally
        {
            s1.close();
            s2.close();
        }
    }
}
