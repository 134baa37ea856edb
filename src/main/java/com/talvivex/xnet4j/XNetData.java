/*
 * One protocol packet that can be parsed from bytes and serialized to bytes. The layout is an
 * 18-byte header (begin mark, command, compress flag, then decimal sysLen, dataLen and retcode
 * fields of 3, 6 and 6 characters), then the zero-terminated source, target, title and optional
 * mark strings, then the payload. Incoming bytes go through parseHead, parseSysData and parseData,
 * the last of which decompresses LZ77 payloads. getBytes builds outgoing packets, may compress the
 * payload, and caches the result in entireData until a setter clears it.
 */
package com.talvivex.xnet4j;

import com.talvivex.utils.CompressLZ77;
import com.talvivex.utils.Filler;

import java.io.UnsupportedEncodingException;

public class XNetData
{
    public static final int DATA_MAX_LEN = 999999;

    public static final int PRIOR_HIGH = 0;

    public static final int PRIOR_NORMAL = 1;

    public static final int PRIOR_LOW = 2;

    public static int SYSLEN = 3;

    /**
     * 最大系统数据长度
     */
    public static final int MAX_SYSLEN = 1000;

    public static int DATALEN = 6;

    public static int RETLEN = 6;

    /**
     * 3 + 3 + 6 + 6 gives 18 header bytes before the system strings.
     */
    public static int LENGTH = 3 + SYSLEN + DATALEN + RETLEN;	// #Ac32000006000000

    /**
     * 头标记
     */
    public static final char HEAD_BEGINCHAR = '#';

    public static final char COMPRESS_LZ777 = '7';

    public static final char COMPRESS_AUTO = ' ';

    public static final char COMPRESS_NONE = '0';

    private int priority = 1;

    protected char begin;

    protected char command;

    protected char compress;

    protected int sysLen;

    protected int dataLen;

    protected int retcode;

    protected String source;

    protected String target;

    protected String title;

    protected String mark;

    private byte[] data;

    /**
     * Cached serialized packet; each setXxx for a header field and setData sets it to null so
     * getBytes() rebuilds it.
     */
    private byte[] entireData;

    /**
     * True once the current payload is LZ77 output, so a rebuild after the cache is cleared does
     * not compress it a second time; setData resets it.
     */
    private boolean compressed;

    public byte[] getEntireData()
    {
        return this.entireData;
    }

    public void setEntireData(byte[] entireData)
    {
        this.entireData = entireData;
    }

    /**
     * 默认构造函数
     */
    public XNetData()
    {
        super();
        this.begin = HEAD_BEGINCHAR;
        this.command = ' ';
        this.compress = COMPRESS_AUTO;
        this.retcode = 0;
        this.sysLen = 3;
        this.dataLen = 0;
        this.source = "";
        this.target = "";
        this.title = "";
        this.mark = "";
    }

    /**
     * 复制构造
     */
    public XNetData(XNetData org)
    {
        // entireData and priority are not copied, so the copy rebuilds its bytes on the next
        // getBytes() and starts at PRIOR_NORMAL; sysLen stays 0 until then.
        super();
        this.begin = org.begin;
        this.command = org.command;
        this.compress = org.compress;
        this.retcode = org.retcode;
        this.source = org.source;
        this.target = org.target;
        this.title = org.title;
        this.mark = org.mark;
        this.dataLen = org.dataLen;
        this.compressed = org.compressed;
        // The payload goes into a new array, so later changes to one packet's data array do not
        // reach the other.
        if (org.data != null)
        {
            this.data = new byte[org.data.length];
            System.arraycopy(org.data, 0, this.data, 0, this.dataLen);
        }
    }

    // 通过XNETDATA协议生成
    public void parseHead(byte[] cp)
    {
        // Offsets 3, 6 and 12 are literal and match the layout only while SYSLEN, DATALEN and
        // RETLEN keep their values; a field that is not a plain integer makes Integer.parseInt
        // throw NumberFormatException.
        this.begin = (char) cp[0];
        this.command = (char) cp[1];
        this.compress = (char) cp[2];
        this.sysLen = Integer.parseInt(new String(cp, 3, SYSLEN));
        this.dataLen = Integer.parseInt(new String(cp, 6, DATALEN));
        this.retcode = Integer.parseInt(new String(cp, 12, RETLEN));
    }

    /**
     * Splits length bytes from offset at each zero byte and assigns the pieces in order to source,
     * target, title and mark. Extra pieces and any bytes after the last zero are ignored, and a
     * field with no piece keeps its old value. Example: a, 0, b, 0, 0 gives source "a", target
     * "b", title "".
     */
    public void parseSysData(byte[] cp, int offset, int length)
    {
        int index = 0;
        int begin = 0;
        for (int i = 0; i < length; i++)
        {
            if (cp[offset + i] == 0)
            {
                String value = ((i - begin) <= 0) ? "" : new String(cp, offset + begin, i - begin);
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

    public void parseData(byte[] cp, int offset, int length)
    {
        this.data = new byte[length];
        System.arraycopy(cp, offset, this.data, 0, length);
        this.dataLen = length;
        // When the compress flag is '7', the stored payload is replaced by its decompressed bytes,
        // dataLen follows, and the flag becomes '0'.
        this.decompress(this.data);
    }

    /**
     * Uses getLength(), which is the header plus the current sysLen and dataLen. For example, 18 +
     * 6 + 5000 = 5024 lies between 4096 and 10240 and gives PRIOR_NORMAL; below 4096 gives
     * PRIOR_HIGH, and 10240 or more gives PRIOR_LOW.
     */
    public void setPriority()
    {
        if (this.getLength() < XNetConstants.PRIOR_HIGH_LENGTH)
        {
            this.priority = XNetData.PRIOR_HIGH;
        }
        else if (this.getLength() >= XNetConstants.PRIOR_LOWER_LENGTH)
        {
            this.priority = XNetData.PRIOR_LOW;
        }
        else
        {
            this.priority = XNetData.PRIOR_NORMAL;
        }

        this.entireData = null;
    }

    public void exchange()
    {
        String tmp = this.source;
        this.source = this.target;
        this.target = tmp;

        // Turns a request into its reply after swapping the endpoints; any other command is kept
        // unchanged.
        if (this.command == XNetCommand.TITLE || this.command == XNetCommand.MUTITITLE)
        {
            this.command = XNetCommand.TITLERETURN;
        }
        else if (this.command == XNetCommand.GROUPQUEST)
        {
            this.command = XNetCommand.GROUPRETURN;
        }

        this.entireData = null;
    }

    void setName(String source, String target)
    {
        this.source = source;
        this.target = target;
        this.entireData = null;
    }

    public byte[] getBytes()
    {
        if (this.entireData != null)
        {
            return this.entireData;
        }

        if (this.data != null)
        {
            // Compression runs first because it can replace data and change dataLen, which sizes
            // the array built below.
            this.compress();
        }

        // Counts string bytes in the platform default charset plus three terminators; e.g. source
        // "a", target "bc" and an empty title give 1 + 2 + 0 + 3 = 6, and a mark "m" adds 2 for 8.
        this.sysLen = (this.source.getBytes().length + this.target.getBytes().length + (this.title == null ? 0 : this.title.getBytes().length) + 3);
        if (this.mark != null && this.mark.length() > 0)
        {
            this.sysLen += (this.mark.getBytes().length + 1);
        }

        this.entireData = this.getHeadBytes();

        if (this.data != null)
        {
            // The payload starts right after the header and the system strings, at 18 + sysLen.
            System.arraycopy(this.data, 0, this.entireData, XNetData.LENGTH + this.sysLen, this.data.length);
        }

        return this.entireData;
    }

    private byte[] getHeadBytes()
    {
        byte[] cp = new byte[XNetData.LENGTH + this.sysLen + this.dataLen];
        int off = 0;
        cp[0] = (byte) this.begin;
        off++;
        cp[off] = (byte) this.command;
        off++;
        cp[off] = (byte) this.compress;
        off++;
        Filler.fill(cp, this.sysLen, off, XNetData.SYSLEN);
        off += XNetData.SYSLEN;

        Filler.fill(cp, this.dataLen, off, XNetData.DATALEN);
        off += XNetData.DATALEN;

        // 返回标志
        Filler.fill(cp, this.retcode, off, XNetData.RETLEN);
        off += XNetData.RETLEN;

        byte[] value = this.source.getBytes();
        System.arraycopy(value, 0, cp, off, value.length);
        off += value.length;
        cp[off] = 0;
        off++;

        value = this.target.getBytes();
        System.arraycopy(value, 0, cp, off, value.length);
        off += value.length;
        cp[off] = 0;
        off++;
        if (this.title != null)
        {
            value = this.title.getBytes();
            System.arraycopy(value, 0, cp, off, value.length);
            off += value.length;
        }

        // Terminates the title even when it is null; the mark and its own terminator are written
        // only when the mark is non-empty, matching the sysLen count.
        cp[off] = 0;
        if (this.mark != null && this.mark.length() > 0)
        {
            off++;
            value = this.mark.getBytes();
            System.arraycopy(value, 0, cp, off, value.length);
            off += value.length;
            cp[off] = 0;
        }
        return cp;
    }

    @Override
    public String toString()
    {
        // Calls getBytes(), so as a side effect it may compress the payload and fill the cache.
        return new String(this.getBytes());
    }

    private void decompress(byte[] cp)
    {
        if (this.compress == XNetData.COMPRESS_LZ777)
        {
            CompressLZ77 lz = new CompressLZ77();
            lz.decompressData(CompressLZ77.toIsoBytes(cp));
            this.setData(lz.getIsoData());
            this.compress = XNetData.COMPRESS_NONE;
        }
    }

    private void compress()
    {
        // Tries LZ77 when the flag is explicitly '7', or in auto mode when the payload exceeds
        // COMPRESS_SIZE bytes (e.g. 2000 > 1024); if isGoodCompress() is false the payload is left
        // as is.
        if (!this.compressed && (this.compress == XNetData.COMPRESS_LZ777 || (this.compress == XNetData.COMPRESS_AUTO && this.data.length > XNetConstants.COMPRESS_SIZE)))
        {
            CompressLZ77 lz = new CompressLZ77();
            lz.compressData(CompressLZ77.toIsoBytes(this.data));
            if (lz.isGoodCompress())
            {
                this.setData(lz.getDataOfByte());
                this.compress = XNetData.COMPRESS_LZ777;
                this.compressed = true;
            }
        }

    }

    public void setData(String data)
    {
        this.setData(data, null);
    }

    public void setData(String data, String charsetName)
    {
        if (charsetName != null)
        {
            try
            {
                this.setData(data.getBytes(charsetName));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new XNetException(e);
            }
        }
        else
        {
            this.setData(data.getBytes());
        }
    }

    public void setData(byte[] data)
    {
        // The limit 999999 is the largest value the six-character decimal dataLen field can hold.
        if (data.length > DATA_MAX_LEN)
        {
            throw new XNetException("data length must less than 1000000");
        }
        this.data = data;
        this.compressed = false;
        this.dataLen = data.length;
        this.entireData = null;
    }

    public int getDataLen()
    {
        return this.dataLen;
    }

    public int getLength()
    {
        return XNetHead.LENGTH + this.sysLen + this.dataLen;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public String getDataStr(String charsetName)
    {
        try
        {
            if (this.data != null)
            {
                return new String(this.data, charsetName);
            }
            else
            {
                return "";
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new XNetException(e.getMessage());
        }

    }

    public String getDataStr()
    {
        return this.data == null ? "" : new String(this.data);
    }

    int getPriority()
    {
        return this.priority;
    }

    public void setRetcode(int retcode)
    {
        this.retcode = retcode;
        this.entireData = null;
    }

    public int getRetcode()
    {
        return this.retcode;
    }

    public void setCommand(char command)
    {
        this.command = command;
        this.entireData = null;
    }

    public char getCommand()
    {
        return this.command;
    }

    public void setTitle(String title)
    {
        this.title = title;
        this.entireData = null;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setMark(String mark)
    {
        this.mark = mark;
        this.entireData = null;
    }

    public String getMark()
    {
        return this.mark;
    }

    public int getSysLen()
    {
        return this.sysLen;
    }

    public void setCompress(char compress)
    {
        this.compress = compress;
        this.entireData = null;
    }

    public char getCompress()
    {
        return this.compress;
    }

    public String getSource()
    {
        return this.source;
    }

    public void setSource(String source)
    {
        this.source = source;
        this.entireData = null;
    }

    public String getTarget()
    {
        return this.target;
    }

    public void setTarget(String target)
    {
        this.target = target;
        this.entireData = null;
    }
}
