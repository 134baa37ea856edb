/*
 * Netty encoder that turns each outgoing XNetData into a buffer holding its getBytes() output. Any
 * other message type fails the cast.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

class XNetDataEncoder extends OneToOneEncoder {

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel chanel, Object obj) throws Exception {
		XNetData data = (XNetData) obj;
		byte[] cp = data.getBytes();
		ChannelBuffer encoded = new DynamicChannelBuffer(cp.length);
		encoded.writeBytes(cp);
		return encoded;
	}

}
