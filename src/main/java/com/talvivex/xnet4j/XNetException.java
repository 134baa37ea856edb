/*
 * Unchecked exception for library errors; it also maps the return codes 999900 to 999907 to
 * messages in MESSAGESTR.
 */
package com.talvivex.xnet4j;

import com.talvivex.utils.MessageFormatter;

public class XNetException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    private static String[] MESSAGESTR = { "软件执行关闭动作", "重复注册", "名称已被使用", "已达到最大连接数", "远程未连接", "目标地址不可达", "命令错误", "数据包头错误" };

    public final static int SOFTCLOSE = 999900;

    public final static int RELOGIN = 999901;

    public final static int UNIQTERM = 999902;

    public final static int MAXTERM = 999903;

    public final static int REMOTE = 999904;

    public final static int TARGET = 999905;

    public final static int COMMAND = 999906;

    public final static int HEADERROR = 999907;

    public XNetException()
    {
        super();
    }

    public XNetException(Throwable e)
    {
        super(e);
    }

    public XNetException(String message, Throwable e)
    {
        super(message, e);
    }

    /**
     * The message is built by MessageFormatter.arrayFormat from message and arguments.
     */
    public XNetException(String message, Object... arguments)
    {
        super(MessageFormatter.arrayFormat(message, arguments));
    }

    /**
     * Indexes by retcode - SOFTCLOSE, so MAXTERM 999903 selects the fourth message; a code outside
     * 999900 to 999907 throws ArrayIndexOutOfBoundsException.
     */
    public String getErrors(int retcode)
    {
        return XNetException.MESSAGESTR[retcode - SOFTCLOSE];
    }

}
