package com.talvivex.xnet4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivex.xnet4j.server.XNetServer;

import org.junit.Test;

public class XNetSocketTest
{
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
        socket.setAddresses("127.0.0.1:" + down + ",127.0.0.1:" + up);
        socket.openwait();
        try
        {
            server.close();
            assertTrue(recorder.saw("closed"));
            assertFalse(socket.isLoginOK());
            try
            {
                socket.commandBuffer('L', "", new byte[0]);
                fail();
            }
            catch (XNetException e)
            {
                assertEquals("xnet client not logined.", e.getMessage());
            }

            server = server(up);
            assertTrue(recorder.saw("login"));
            socket.commandBuffer('L', "", new byte[0]);
            assertNotNull(recorder.next('M'));
        }
        finally
        {
            socket.close();
            server.close();
        }
    }
}
