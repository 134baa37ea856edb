/*
 * Callbacks fired with the node that joined or left the network.
 */
package com.talvivex.xnet4j.server;

/**
 * 节点网络状态变更监听
 */
public interface XNetNodeChangeListener
{

	public void addEvent(XNetNode node);

	public void removeEvent(XNetNode node);

}
