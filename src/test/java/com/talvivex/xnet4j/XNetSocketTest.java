/*
 * Drives XNetSocket against a real XNetServer and against a bare ServerSocket that stands in for
 * one. The first test stops and restarts the server. It checks that the client drops to
 * logged-out, refuses commands, then logs in again on its own. The second reads the raw login
 * packet and the update packets that group and cast changes send.
 */
package com.talvivex.xnet4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivex.xnet4j.server.XNetServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class XNetSocketTest
{
    /**
     * Opens a server on the given port; each test closes what it opens.
     */
    private static XNetServer server(int port)
    {
        XNetServer server = new XNetServer();
        server.setPort(port);
        server.open();
        return server;
    }

    @Test
    public void reconnectsAfterServerComesBack() throws Exception
    {
        int up = Recorder.freePort();
        int down = Recorder.freePort();
        XNetServer server = server(up);
        Recorder recorder = new Recorder();
        XNetSocket socket = new XNetSocket("svc.r", "r", "127.0.0.1", up, recorder, 1000);
        // The address list puts a port nothing listens on before the live one, and login after the
        // restart must still come through.
        socket.setAddresses("127.0.0.1:" + down + ",127.0.0.1:" + up);
        socket.openwait();
        try
        {
            server.close();
            assertTrue(recorder.saw("closed"));
            assertFalse(socket.isLoginOK());
            try
            {
                // Until a new login completes, a command fails with XNetException.
                socket.commandBuffer('L', "", new byte[0]);
                fail();
            }
            catch (XNetException e)
            {
                assertEquals("xnet client not logined.", e.getMessage());
            }

            // Uses the same port as before, so the socket's retries can find the server.
            server = server(up);
            assertTrue(recorder.saw("login"));
            socket.commandBuffer('L', "", new byte[0]);
            // 'L' is answered with 'M', which shows the new session carries traffic.
            assertNotNull(recorder.next('M'));
        }
        finally
        {
            socket.close();
            server.close();
        }
    }

    @Test
    public void groupsAndCastsAreKeptAndSent() throws Exception
    {
        try (ServerSocket peer = new ServerSocket(0))
        {
            // The timeouts keep a missing packet from blocking the test forever.
            peer.setSoTimeout(10000);
            Recorder recorder = new Recorder();
            XNetSocket socket = new XNetSocket("svc.a", "a", "127.0.0.1", peer.getLocalPort(), recorder);
            socket.addGroups("g1");
            socket.addCasts("c1");
            // Names are stored with a trailing ';' even when given without one.
            assertTrue(socket.getGroups().contains("g1;"));
            assertTrue(socket.getCasts().contains("c1;"));
            socket.open();
            try (Socket s = peer.accept())
            {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                XNetData login = Recorder.read(in);
                assertEquals('D', login.getCommand());
                // Login is a 'D' packet whose payload is the titles, groups and casts, each ended
                // by a NUL.
                assertEquals("svc.a\0g1;\0c1;\0", login.getDataStr());
                XNetData ok = new XNetData();
                // A 'G' packet from the peer completes the login.
                ok.setCommand('G');
                ok.setTarget("box.a");
                s.getOutputStream().write(ok.getBytes());
                assertTrue(recorder.saw("login"));

                // g1 is already held, so only g2 is sent. The four changes arrive as packets in
                // call order: 'R' to add and 'S' to delete, with groups in the first field and
                // casts in the second.
                socket.addGroups("g1;g2");
                socket.addCasts("c2");
                socket.delGroups("g1");
                socket.delCasts("c1");
                assertEquals("R g2;\0\0", command(Recorder.read(in)));
                assertEquals("R \0c2;\0", command(Recorder.read(in)));
                assertEquals("S g1;\0", command(Recorder.read(in)));
                assertEquals("S \0c1;\0", command(Recorder.read(in)));
                assertEquals("g2;", socket.getGroups());
                assertEquals("c2;", socket.getCasts());
            }
            finally
            {
                socket.close();
            }
        }
    }

    private static String command(XNetData data)
    {
        return data.getCommand() + " " + data.getDataStr();
    }
}
