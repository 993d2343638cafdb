package com.pelbevia.ncp.core.ne.connclient.telnet;

import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.ne.connclient.DevHandler;
import com.pelbevia.ncp.core.ne.connclient.telnet.handler.TelnetClientHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.util.concurrent.TimeUnit;

/**
 * Builds the pipeline for each telnet channel. The session is stored on the channel so that
 * handlers further down can read it back.
 */
public class TelnetClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * StringDecoder and StringEncoder are stateless and marked sharable in Netty, so one static
     * instance serves every channel. The decoder maps each byte to one char (ISO-8859-1), so the
     * telnet commands 0xF0 to 0xFF reach TelnetParser as they were received.
     */
    private static final StringDecoder DECODER = new StringDecoder(CharsetUtil.ISO_8859_1);

    private static final StringEncoder ENCODER = new StringEncoder();

    Session session;

    public TelnetClientInitializer(Session session) {
        this.session = session;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        // 存session到channel中
        AttributeKey<Session> sessionAttributeKey = AttributeKey.valueOf("session");
        // Handlers must look the session up with the same key name "session".
        ch.attr(sessionAttributeKey).set(session);
        // The idle timeout is the login timeout of the route at session.getCurrentConnInfoPojo(),
        // so that index must be set before connecting. Only all-idle is enabled, so any read or
        // write resets it.
        ChannelPipeline pipeline = ch.pipeline();

        // 解码编码设为字符串
        pipeline.addLast(DECODER);
        pipeline.addLast(ENCODER);

        // 负责字符串的Telnet协议的转换
        pipeline.addLast("telnetHandler", new TelnetClientHandler());
        // 空闲超时检测，超时时间取当前路由的登录超时
        pipeline.addLast("idleStateHandler", new IdleStateHandler(0, 0, session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getLoginTimeout(), TimeUnit.SECONDS));
        // and then business logic.
        pipeline.addLast("devHandler", new DevHandler());
    }
}
