/*
 * Casts each inbound message to String and passes it, with the context, to this handler's own
 * parser, which decides what travels further; a non-String message throws ClassCastException.
 */
package com.pelbevia.ncp.core.ne.connclient.telnet.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 每个连接一个TelnetParser：回复选项协商，普通消息继续向后传递
 */
public class TelnetClientHandler extends ChannelInboundHandlerAdapter {

    private final TelnetParser parser = new TelnetParser();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        parser.parse(ctx, (String) msg);
    }
}
