/*
 * Splits the inbound stream into frames of a 4-byte big-endian length followed by that many bytes,
 * and parses each frame as a protobuf Request for DataServiceHandler.
 */
package cn.jalrenia.cdc.dataservice.netty;

import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

public class FixedHeaderFrameDecoder extends ReplayingDecoder<Object> {
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // ReplayingDecoder reruns decode until the whole frame has arrived; the copied frame is
        // released in finally.
        ByteBuf buf = byteBuf.readBytes(byteBuf.readInt());
        try {
            DataServiceProtocol.Request request = DataServiceProtocol.Request.parseFrom(ByteBufUtil.getBytes(buf));
            list.add(request);
        } finally {
            buf.release();
        }
    }
}
