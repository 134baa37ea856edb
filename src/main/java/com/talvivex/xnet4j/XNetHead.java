/*
 * Header part of a packet, with the same 18-byte layout as XNetData's header followed by the
 * zero-terminated system strings, but without a payload. It is parsed in two steps: the byte-array
 * constructor reads the fixed fields, then setSysData reads the strings. getBytes serializes the
 * header and strings into an array that leaves room for dataLen payload bytes. setSysLen and
 * setDataLen reject sizes above their limits.
 */
package com.talvivex.xnet4j;

import com.talvivex.utils.Filler;

class XNetHead
{
    public static int SYSLEN = 3;

    /**
     * 最大系统数据长度
     */
    public static final int MAX_SYSLEN = 1000;

    public static int DATALEN = 6;

    // 最大数据长度
    public static final int MAX_DATALEN = 1000000;

    public static int RETLEN = 6;

    public static int LENGTH = 3 + SYSLEN + DATALEN + RETLEN;	// #Ac32000006000000

    /**
     * 头标记
     */
    public static final char HEAD_BEGINCHAR = '#';

    private char begin;

    private char command;

    public static final char COMPRESS_LZ777 = '7';

    public static final char COMPRESS_AUTO = ' ';

    public static final char COMPRESS_NONE = '0';

    private char compress;

    private int sysLen;

    private int dataLen;

    private int retcode;

    private String source;

    private String target;

    private String title;

    private String mark;

    /**
     * 默认构造函数
     */
    public XNetHead()
    {
        super();
        this.begin = HEAD_BEGINCHAR;
        this.command = ' ';
        // Defaults to no compression, where XNetData defaults to auto.
        this.compress = COMPRESS_NONE;
        this.retcode = 0;
        this.sysLen = 3;
        this.dataLen = 0;
        this.source = "";
        this.target = "";
        this.title = "";
        this.mark = "";
    }

    /**
     * 重复构造
     *
     * @param source
     */
    public XNetHead(XNetHead source)
    {
        // sysLen and dataLen are not copied and stay 0.
        super();
        this.begin = source.getBegin();
        this.command = source.getCommand();
        this.compress = source.getCompress();
        this.retcode = source.getRetcode();
        this.setSource(source.getSource());
        this.setTarget(source.getTarget());
        this.setTitle(source.getTitle());
        this.setMark(source.getMark());
    }

    // 通过XNETDATA协议生成
    public XNetHead(byte[] cp)
    {
        super();
        // Goes through setSysLen and setDataLen, so an oversized length throws XNetException here;
        // offsets 3, 6 and 12 are literal and match SYSLEN, DATALEN and RETLEN only at their
        // current values.
        this.setBegin((char) cp[0]);
        this.setCommand((char) cp[1]);
        this.setCompress((char) cp[2]);
        this.setSysLen(Integer.parseInt(new String(cp, 3, SYSLEN)));
        this.setDataLen(Integer.parseInt(new String(cp, 6, DATALEN)));
        this.setRetcode(Integer.parseInt(new String(cp, 12, RETLEN)));
    }

    /**
     * Bytes before the payload; e.g. with sysLen 6 this is 18 + 6 = 24.
     */
    public int getHeadLen()
    {
        return LENGTH + this.sysLen;
    }

    // 系统数据收到后解析
    public void setSysData(byte[] cp)
    {
        int index = 0;
        int begin = 0;
        // Unlike XNetData.parseSysData, this scans the whole array; pieces split at zero bytes
        // become source, target, title and mark in order, and extra pieces and a tail with no
        // terminator are ignored.
        for (int i = 0; i < cp.length; i++)
        {
            if (cp[i] == 0)
            {
                String value = ((i - begin) <= 0) ? "" : new String(cp, begin, i - begin);
                if (index == 0)
                {
                    this.source = value;
                }
                else if (index == 1)
                {
                    this.target = value;
                }
                else if (index == 2)
                {
                    this.title = value;
                }
                else if (index == 3)
                {
                    this.mark = value;
                }

                begin = i + 1;
                index++;
            }
        }
    }

    public void exchange()
    {
        String tmp = this.source;
        this.source = this.target;
        this.target = tmp;

        // Only TITLE and GROUPQUEST are mapped to replies here; MUTITITLE is kept, unlike in
        // XNetData.exchange().
        if (this.command == XNetCommand.TITLE)
        {
            this.command = XNetCommand.TITLERETURN;
        }
        else if (this.command == XNetCommand.GROUPQUEST)
        {
            this.command = XNetCommand.GROUPRETURN;
        }
    }

    public void setName(String source, String target)
    {
        this.source = source;
        this.target = target;
    }

    public byte[] getBytes()
    {
        StringBuffer sysdata = new StringBuffer();
        // Each string is followed by a NUL character, which gives the zero-terminated layout that
        // setSysData splits on.
        sysdata.append(this.source).append('\0');
        sysdata.append(this.target).append('\0');
        sysdata.append(this.title).append('\0');
        // The mark is included only when non-empty, so a packet without a mark ends after the
        // title's terminator.
        if (this.mark != null && this.mark.length() > 0)
        {
            sysdata.append(this.mark).append('\0');
        }
        // sysLen is recomputed from the default-charset bytes on each call; e.g. "a", "bc" and ""
        // give 1 + 2 + 0 + 3 = 6.
        this.sysLen = sysdata.toString().getBytes().length;
        // 包大小
        byte[] cp = new byte[LENGTH + this.sysLen + this.dataLen];

        // The array leaves dataLen zero bytes after the strings for the caller to fill.
        cp[0] = (byte) this.begin;
        cp[1] = (byte) this.command;
        cp[2] = (byte) this.compress;

        // 系统数据长度
        Filler.fill(cp, this.sysLen, 3, XNetHead.SYSLEN);
        // 数据长度
        Filler.fill(cp, this.dataLen, 3 + SYSLEN, XNetHead.DATALEN);
        // 返回标志
        Filler.fill(cp, this.retcode, 3 + SYSLEN + DATALEN, XNetHead.RETLEN);
        // 系统数据
        Filler.fill(cp, sysdata.toString(), 3 + SYSLEN + DATALEN + RETLEN, this.sysLen);
        return cp;
    }

    public void setDataLen(int dataLen)
    {
        // Six decimal characters hold at most 999999, so 1000000 or more is rejected.
        if (dataLen >= MAX_DATALEN)
        {
            throw new XNetException("data length must less than 1000000");
        }
        this.dataLen = dataLen;
    }

    public void setSysLen(int sysLen)
    {
        // Rejects only values above 1000; 1000 itself passes.
        if (sysLen > MAX_SYSLEN)
        {
            throw new XNetException("sys length must less than 1000");
        }
        this.sysLen = sysLen;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public int getDataLen()
    {
        return this.dataLen;
    }

    public int getRetcode()
    {
        return this.retcode;
    }

    public int getSysLen()
    {
        return this.sysLen;
    }

    public void setRetcode(int retcode)
    {
        this.retcode = retcode;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getTarget()
    {
        return this.target;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMark()
    {
        return this.mark;
    }

    public void setMark(String mark)
    {
        this.mark = mark;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public char getBegin()
    {
        return this.begin;
    }

    public void setBegin(char begin)
    {
        this.begin = begin;
    }

    public char getCommand()
    {
        return this.command;
    }

    public void setCommand(char command)
    {
        this.command = command;
    }

    public char getCompress()
    {
        return this.compress;
    }

    public void setCompress(char compress)
    {
        this.compress = compress;
    }

}
