/*
 * Starts a server from console-style arguments before each test, and closes every opened socket
 * and then the server after it. Clients are Recorders on real sockets, an in-process
 * XNetServerClient, or a raw socket that speaks the protocol by hand. Terminal names come out as
 * "xnet0." plus the logic name. The tests cover direct sends and their returns, broadcasts, titles
 * changed at run time, term list and watch replies, node listeners, compression of large data, and
 * the online check that drops a peer which never answers.
 */
package com.talvivex.xnet4j.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvivex.xnet4j.Recorder;
import com.talvivex.xnet4j.XNetData;
import com.talvivex.xnet4j.XNetException;
import com.talvivex.xnet4j.XNetSocket;
import com.talvivex.xnet4j.client.XNetServerClient;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XNetServerTest
{
    private XNetServer server;

    private int port;

    /**
     * Collected so stop closes them even when an assertion fails partway through a test.
     */
    private final List<XNetSocket> sockets = new ArrayList<XNetSocket>();

    @Before
    public void start() throws Exception
    {
        this.port = Recorder.freePort();
        this.server = new XNetServer();
        // Arguments are given as on the command line; the terminal names that result start with
        // "xnet0".
        XNetServerBootstrap.parseOption(new String[] { "XNetServer", "xnet", Integer.toString(this.port) }, this.server);
        this.server.open();
    }

    @After
    public void stop()
    {
        for (XNetSocket s : this.sockets)
        {
            s.close();
        }
        this.server.close();
    }

    private XNetSocket open(Recorder recorder, String titles, String logicName)
    {
        XNetSocket socket = recorder.open(titles, logicName, this.port);
        this.sockets.add(socket);
        return socket;
    }

    @Test
    public void consoleStartedServerLogsClientIn()
    {
        XNetSocket socket = this.open(new Recorder(), "svc.a", "a");
        // open has already waited, so login can be checked straight away.
        assertTrue(socket.isLoginOK());
        assertEquals("xnet0.a", socket.getTermName());
    }

    @Test
    public void sendReachesTheMatchingClientAndReturns() throws Exception
    {
        Recorder callee = new Recorder();
        Recorder other = new Recorder();
        Recorder caller = new Recorder();
        this.open(callee, "svc.a", "a");
        this.open(other, "svc.b", "b");
        // With an empty title list, c only sends and is never a target.
        XNetSocket c = this.open(caller, "", "c");

        c.commandBuffer('A', "svc.a", "ping".getBytes());
        assertEquals("ping", callee.next('A').getDataStr());
        XNetData ret = caller.next('B');
        assertEquals("ping", ret.getDataStr());
        assertEquals(0, ret.getRetcode());
        // Only the title match decides the target, so the client holding svc.b hears nothing
        // within half a second.
        assertFalse(other.heardData());

        c.commandBuffer('A', "svc.none", "lost".getBytes());
        // No client holds this title, so the return carries TARGET instead of an answer.
        assertEquals(XNetException.TARGET, caller.next('B').getRetcode());
    }

    @Test
    public void broadcastReachesEveryMatchingClientButTheSender() throws Exception
    {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        Recorder sender = new Recorder();
        this.open(a, "news.*", "a");
        this.open(b, "news.>", "b");
        // Both wildcards match news.x, so a and b each get the broadcast. The sender holds news.x
        // too but is left out.
        this.open(sender, "news.x", "s").commandBuffer('C', "news.x", "hi".getBytes());
        assertEquals("hi", a.next('C').getDataStr());
        assertEquals("hi", b.next('C').getDataStr());
        assertFalse(sender.heardData());
    }

    @Test
    public void titlesAddedAndRemovedAtRunTimeChangeRoutes() throws Exception
    {
        Recorder callee = new Recorder();
        Recorder caller = new Recorder();
        XNetSocket r = this.open(callee, "svc.a", "r");
        XNetSocket c = this.open(caller, "", "c");

        r.addTitles("svc.b");
        r.delTitles("svc.a");
        // An 'L'/'M' round trip works as a barrier: the title changes have been handled before the
        // caller sends.
        r.commandBuffer('L', "", new byte[0]);
        assertNotNull(callee.next('M'));

        c.commandBuffer('A', "svc.b", "b".getBytes());
        assertEquals("b", callee.next('A').getDataStr());
        assertEquals(0, caller.next('B').getRetcode());
        c.commandBuffer('A', "svc.a", "a".getBytes());
        assertEquals(XNetException.TARGET, caller.next('B').getRetcode());
    }

    @Test
    public void termListAndWatch() throws Exception
    {
        Recorder recorder = new Recorder();
        XNetSocket a = this.open(recorder, "svc.a", "a");
        // Names one present terminal and one absent one.
        this.server.setWatchList("xnet0.a;xnet0.gone");

        a.commandBuffer('L', "", new byte[0]);
        // The strings pin the exact reply formats. The list has one line for the one terminal, and
        // the watch reply names only the watched terminal that is connected.
        assertEquals("1 xnet0.a ok 0 svc.a ", recorder.next('M').getDataStr());
        a.commandBuffer('N', "", new byte[0]);
        assertEquals("xnet0.a ", recorder.next('O').getDataStr());
    }

    @Test
    public void inProcessClientSendsAndAnswers() throws Exception
    {
        Recorder inner = new Recorder();
        Recorder outer = new Recorder();
        // Runs inside the server process with no socket, logging in under "inner" with the title
        // svc.in.
        XNetServerClient client = new XNetServerClient(this.server, "inner", "svc.in", inner);
        client.open();
        assertTrue(inner.saw("login"));
        XNetSocket socket = this.open(outer, "svc.out", "out");

        socket.commandBuffer('A', "svc.in", "to-in".getBytes());
        assertEquals("to-in", inner.next('A').getDataStr());
        assertEquals("to-in", outer.next('B').getDataStr());

        client.commandBuffer('A', "svc.out", "to-out".getBytes());
        assertEquals("to-out", outer.next('A').getDataStr());
        assertEquals("to-out", inner.next('B').getDataStr());

        client.commandBuffer('A', "svc.none", "lost".getBytes());
        // A failed send reaches the in-process client as an 'A' carrying TARGET, not as a 'B'.
        assertEquals(XNetException.TARGET, inner.next('A').getRetcode());

        client.close();
        assertTrue(inner.saw("closed"));
        // After close, the node is gone from the server's table.
        assertNull(this.server.getNodes().getNodeByName("xnet0.inner"));
    }

    @Test
    public void listenerHearsLoginAndClose() throws Exception
    {
        final List<String> heard = new ArrayList<String>();
        this.server.addNodeChangeLister(new XNetNodeChangeListener() {
            public void addEvent(XNetNode node)
            {
                heard.add("add " + node.getName());
            }

            public void removeEvent(XNetNode node)
            {
                heard.add("remove " + node.getName());
            }
        });
        // Opens and closes at once; the listener must hear exactly the add and then the remove.
        new Recorder().open("", "a", this.port).close();
        Recorder.waitUntil(() -> heard.size() == 2);
        assertEquals("[add xnet0.a, remove xnet0.a]", heard.toString());
    }

    @Test
    public void largeDataGoesCompressedAndArrivesUnchanged() throws Exception
    {
        Recorder callee = new Recorder();
        this.open(callee, "svc.z", "z");
        XNetSocket c = this.open(new Recorder(), "", "c");
        byte[] bytes = new byte[5000];
        // Repeats 0 to 255 over 5000 bytes, which gives data that compresses.
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) i;
        }
        XNetData data = new XNetData();
        data.setCommand('A');
        data.setTitle("svc.z");
        data.setData(bytes);
        c.sendData(data);

        assertArrayEquals(bytes, callee.next('A').getData());
        // The caller's own packet object records that it went out compressed, with code '7'.
        assertEquals('7', data.getCompress());
    }

    @Test
    public void onlineCheckDropsMutePeerAndKeepsLiveClient() throws Exception
    {
        this.server.setOnlineCheckSecond(1000);
        this.server.setOnlineEchoSecond(1500);
        final List<String> removed = new ArrayList<String>();
        this.server.addNodeChangeLister(new XNetNodeChangeListener() {
            public void addEvent(XNetNode node)
            {
            }

            public void removeEvent(XNetNode node)
            {
                removed.add(node.getName());
            }
        });
        Recorder recorder = new Recorder();
        XNetSocket live = this.open(recorder, "svc.live", "live");

        try (Socket mute = new Socket("127.0.0.1", this.port))
        {
            mute.setSoTimeout(10000);
            XNetData login = new XNetData();
            login.setCommand('D');
            login.setSource("mute");
            // A login built by hand: titles, then empty groups and casts, each ended by a NUL.
            login.setData("svc.mute\0\0");
            mute.getOutputStream().write(login.getBytes());
            InputStream in = mute.getInputStream();
            // 'G' confirms the login. The next packet is the server's 'J' check from xnet0, which
            // this peer never answers.
            assertEquals('G', Recorder.read(in).getCommand());
            XNetData check = Recorder.read(in);
            assertEquals('J', check.getCommand());
            assertEquals("xnet0", check.getSource());
            // -1 means the server has closed the connection.
            assertEquals(-1, in.read());
        }
        Recorder.waitUntil(() -> removed.size() == 1);
        // Only the mute peer was removed.
        assertEquals("[xnet0.mute]", removed.toString());

        // The live client is still logged in and answers a term list request, so the check dropped
        // the mute peer alone.
        assertTrue(live.isLoginOK());
        live.commandBuffer('L', "", new byte[0]);
        assertTrue(recorder.next('M').getDataStr().startsWith("1 xnet0.live ok "));
    }
}
