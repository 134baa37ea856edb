/*
 * One-character command codes, 0x41 ('A') to 0x58 ('X'), that XNetData and XNetHead write into
 * byte 1 of each packet header; several come in request and reply pairs that exchange() switches
 * between.
 */
package com.talvivex.xnet4j;

public class XNetCommand {

    public final static char TITLE = 0x41;

    public final static char TITLERETURN = 0x42;

    public final static char MUTITITLE = 0x43;

    public final static char TERMLOGIN = 0x44;

    public final static char BOXLOGIN = 0x45;

    public final static char DEAMONLOGIN = 0x46;

    public final static char LOGINRETURN = 0x47;

    public final static char REGTITLE = 0x48;

    public final static char DELTITLE = 0x49;

    /**
     * XNetConnectThread sends this as its online probe, with the current time in milliseconds as
     * decimal text for payload.
     */
    public final static char CHECKONLINE = 0x4a;

    public final static char CHECKRETURN = 0x4b;

    public final static char GETTERMLIST = 0x4c;

    public final static char RETTERMLIST = 0x4d;

    public final static char REGWATCH = 0x4e;

    public final static char RETWATCH = 0x4f;

    public final static char GROUPQUEST = 0x50;

    public final static char GROUPRETURN = 0x51;

    public final static char REGGROUP = 0x52;

    public final static char DELGROUP = 0x53;

    public final static char RETBOXLOGIN = 0x54;

    public final static char MULTICAST = 0x55;

    public final static char REGGROUPWATCH = 0x56;

    public final static char RETGROUPWATCH = 0x57;

    public final static char KEYCAST = 0x58;

}
