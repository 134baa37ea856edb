/*
 * A Netty frame decoder that cuts the byte stream into XNetData frames. Each frame has a
 * fixed-length head, followed by a body of sysLen plus dataLen bytes whose lengths are read from
 * the head. When too few bytes have arrived, decode returns null so that Netty calls it again once
 * more bytes come in.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetDataDecoder extends FrameDecoder {

    public static final Logger LOGGER = LoggerFactory.getLogger(XNetDataDecoder.class);

	public XNetDataDecoder() {
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {

		if (buf.readableBytes() < XNetData.LENGTH) {
			return null;
		}

		byte[] head = new byte[XNetData.LENGTH];
		buf.markReaderIndex();
		buf.readBytes(head);

        // A head that does not start with HEAD_BEGINCHAR clears the whole buffer, including any
        // bytes after it, and no frame is produced.
        if (head[0] != XNetData.HEAD_BEGINCHAR) {
            LOGGER.error("not begin by # |{}", new String(head));
            buf.clear();
            return null;
        }
		
		XNetData data = new XNetData();
		data.parseHead(head);
		
		if(buf.readableBytes() < data.getSysLen() + data.getDataLen()){
			// Rewinds to the mark so the head is parsed again once the rest of the body arrives.
			buf.resetReaderIndex();
			return null;
		}
		
		byte []cp = new byte[XNetData.LENGTH +  data.getSysLen() + data.getDataLen()];		
		System.arraycopy(head, 0, cp, 0, XNetData.LENGTH);
		buf.readBytes(cp, XNetData.LENGTH, data.getSysLen() + data.getDataLen());
		
		data.parseSysData(cp, XNetData.LENGTH, data.getSysLen());
		data.parseData(cp, XNetData.LENGTH+data.getSysLen(), data.getDataLen());
		// The complete frame bytes are stored alongside the parsed fields.
		data.setEntireData(cp);
		
		return data;
	}

}
