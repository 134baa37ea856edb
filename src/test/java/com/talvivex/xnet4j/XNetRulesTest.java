package com.talvivex.xnet4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class XNetRulesTest
{
    @Test
    public void titleMatch()
    {
        XNetTitle title = new XNetTitle("a.*.c;b.>;exact.one");
        assertTrue(title.match("a.x.c"));
        assertFalse(title.match("a.x.d"));
        assertFalse(title.match("a.x"));
        assertTrue(title.match("b.any.thing"));
        assertTrue(title.match("exact.one"));
        assertFalse(title.match("exact.two"));
        assertFalse(new XNetTitle("").match("a"));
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
        assertEquals("#A 014000007999905src\0tgt\0t.x\0m\0payload", new String(bytes));

        XNetData read = new XNetData();
        read.parseHead(bytes);
        read.parseSysData(bytes, XNetData.LENGTH, read.getSysLen());
        read.parseData(bytes, XNetData.LENGTH + read.getSysLen(), read.getDataLen());
        assertEquals('A', read.getCommand());
        assertEquals(999905, read.getRetcode());
        assertEquals("src tgt t.x m", read.getSource() + " " + read.getTarget() + " " + read.getTitle() + " " + read.getMark());
        assertEquals("payload", read.getDataStr());
    }

    @Test
    public void compressionOnlyWhenItPaysAndAlwaysRoundTrips()
    {
        byte[] noise = new byte[3000];
        new Random(7).nextBytes(noise);
        assertEquals(XNetData.COMPRESS_AUTO, roundTrip(noise).getCompress());

        byte[] runs = new byte[3000];
        for (int i = 1000; i < runs.length; i++)
        {
            runs[i] = noise[i % 7];
        }
        assertEquals(XNetData.COMPRESS_LZ777, roundTrip(runs).getCompress());
    }

    private static XNetData roundTrip(byte[] bytes)
    {
        XNetData data = new XNetData();
        data.setData(bytes.clone());
        byte[] packet = data.getBytes();
        XNetData read = new XNetData();
        read.parseHead(packet);
        read.parseData(packet, XNetData.LENGTH + read.getSysLen(), read.getDataLen());
        assertArrayEquals(bytes, read.getData());
        return data;
    }
}
