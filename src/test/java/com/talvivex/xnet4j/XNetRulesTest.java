/*
 * Checks the rules that need no network. It covers how a title list matches names, that matching
 * stays right while titles change on another thread, the exact byte layout of a packet and how it
 * reads back, and when payloads get compressed. Packets are built with getBytes and parsed in
 * three steps, head, system data and payload, each at its own offset.
 */
package com.talvivex.xnet4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class XNetRulesTest
{
    @Test
    public void titleMatch()
    {
        // Patterns split on ';'. A '*' stands for exactly one dot-separated part and '>' for all
        // remaining parts, so "a.x" fails "a.*.c" because it has too few parts.
        XNetTitle title = new XNetTitle("a.*.c;b.>;exact.one");
        assertTrue(title.match("a.x.c"));
        assertFalse(title.match("a.x.d"));
        assertFalse(title.match("a.x"));
        assertTrue(title.match("b.any.thing"));
        assertTrue(title.match("exact.one"));
        assertFalse(title.match("exact.two"));
        // An empty title list matches no name.
        assertFalse(new XNetTitle("").match("a"));
    }

    @Test
    public void titlesChangedWhileMatchingKeepTheOthers() throws Exception
    {
        final XNetTitle title = new XNetTitle("keep.me");
        Thread changer = new Thread() {
            public void run()
            {
                // Adds and removes 50 rotating titles 20000 times, while the main loop checks on
                // every pass that the unrelated title still matches.
                for (int i = 0; i < 20000; i++)
                {
                    title.append("t." + i % 50);
                    title.remove("t." + i % 50);
                }
            }
        };
        changer.start();
        while (changer.isAlive())
        {
            assertTrue(title.match("keep.me"));
        }
    }

    @Test
    public void headerWrittenIsReadBack()
    {
        XNetData data = new XNetData();
        data.setCommand('A');
        data.setRetcode(999905);
        data.setSource("src");
        data.setTarget("tgt");
        data.setTitle("t.x");
        data.setMark("m");
        data.setData("payload");
        byte[] bytes = data.getBytes();
        // The literal pins the whole packet: the fixed-length head, then source, target, title and
        // mark each ended by a NUL, then the payload.
        assertEquals("#A 014000007999905src\0tgt\0t.x\0m\0payload", new String(bytes));

        XNetData read = new XNetData();
        read.parseHead(bytes);
        // System data starts right after the fixed head and the payload right after the system
        // data, so both offsets come from the parsed lengths.
        read.parseSysData(bytes, XNetData.LENGTH, read.getSysLen());
        read.parseData(bytes, XNetData.LENGTH + read.getSysLen(), read.getDataLen());
        assertEquals('A', read.getCommand());
        assertEquals(999905, read.getRetcode());
        assertEquals("src tgt t.x m", read.getSource() + " " + read.getTarget() + " " + read.getTitle() + " " + read.getMark());
        assertEquals("payload", read.getDataStr());

        XNetHead head = new XNetHead();
        // A multi-byte source checks that the target is still read from the right place when the
        // head is rebuilt from bytes.
        head.setSource("\u7ec8\u7aef");
        head.setTarget("tgt");
        bytes = head.getBytes();
        XNetHead back = new XNetHead(bytes);
        back.setSysData(Arrays.copyOfRange(bytes, XNetHead.LENGTH, back.getHeadLen()));
        assertEquals("tgt", back.getTarget());
    }

    @Test
    public void compressionOnlyWhenItPaysAndAlwaysRoundTrips()
    {
        byte[] noise = new byte[3000];
        new Random(7).nextBytes(noise);
        // Random bytes don't shrink, so the packet keeps the auto mode.
        assertEquals(XNetData.COMPRESS_AUTO, roundTrip(noise).getCompress());

        byte[] runs = new byte[3000];
        // The first 1000 bytes stay zero and the rest repeat a 7-byte cycle, which is data that
        // compresses.
        for (int i = 1000; i < runs.length; i++)
        {
            runs[i] = noise[i % 7];
        }
        XNetData sent = roundTrip(runs);
        assertEquals(XNetData.COMPRESS_LZ777, sent.getCompress());
        // Changing the target and building the packet again checks that the already compressed
        // payload still reads back.
        sent.setTarget("again");
        assertArrayEquals(runs, read(sent.getBytes()).getData());

        try
        {
            // One byte over DATA_MAX_LEN must be refused with exactly this message.
            new XNetData().setData(new byte[XNetData.DATA_MAX_LEN + 1]);
            fail();
        }
        catch (XNetException e)
        {
            assertEquals("data length must less than 1000000", e.getMessage());
        }
    }

    private static XNetData roundTrip(byte[] bytes)
    {
        XNetData data = new XNetData();
        // A clone is stored, so the comparison with the original bytes can't be hidden by changes
        // made to the stored array.
        data.setData(bytes.clone());
        assertArrayEquals(bytes, read(data.getBytes()).getData());
        return data;
    }

    private static XNetData read(byte[] packet)
    {
        XNetData read = new XNetData();
        read.parseHead(packet);
        // Skips the system data; the payload offset is still taken from the parsed sysLen.
        read.parseData(packet, XNetData.LENGTH + read.getSysLen(), read.getDataLen());
        return read;
    }
}
