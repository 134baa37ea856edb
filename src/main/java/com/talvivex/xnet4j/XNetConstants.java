/*
 * Shared library constants: version strings, default timing values, the port, and the packet size
 * limits that XNetData uses to pick send priority and to decide on automatic compression.
 */
package com.talvivex.xnet4j;

public class XNetConstants
{
    public final static String XNETD_VERSION = "1.3.0";

    public final static String VERSION = "1.3.20170615";

    public final static String MODIFY_DATE = "2017-06-15";

    public final static int DEFAULT_INTERVAL = 15000;

    public final static int DEFAULT_SECOND = 30000;

    // 端口
    public static int PORT = 12200;

    // 包头最大长度

    public static int PKG_MAX_HEADLEN = 10;

    // 普通数据传送级别分割
    public static int PRIOR_HIGH_LENGTH = 4096;

    // 普通数据传送级别及分割
    public static int PRIOR_LOWER_LENGTH = 10240;

    /**
     * Auto mode compresses only payloads longer than this many bytes.
     */
    public final static int COMPRESS_SIZE = 1024;

    public final static int MINI_CHECK_SECOND = 5000;

    public final static int MINI_ECHO_SECOND = 2000;

    public final static int MINI_CONNECT_SECOND = 5000;
}
