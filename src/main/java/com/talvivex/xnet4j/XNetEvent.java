package com.talvivex.xnet4j;

/**
 * An event for the handlers: 1 login ok, 2 connection closed, 3 data read (an XNetData), 4 exception (a Throwable).
 */
public class XNetEvent
{
    private int type;

    private Object data;

    public XNetEvent(int type, Object data)
    {
        super();
        this.type = type;
        this.data = data;
    }

    public int getType()
    {
        return this.type;
    }

    public Object getData()
    {
        return this.data;
    }
}
