/*
 * Callbacks that XNetHandlerThread runs on its own thread for socket login, close, received data
 * and errors.
 */
package com.talvivex.xnet4j;

public interface XNetHandler
{

    void loginOK(XNetSocket session);

    void connectionClosed(XNetSocket session);

    void dataRead(XNetSocket session, XNetData data);

    void exceptionCaught(XNetSocket session, Throwable e);

}
