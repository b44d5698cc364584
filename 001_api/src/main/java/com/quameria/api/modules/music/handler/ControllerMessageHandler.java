/*
 * Netty handler for controller WebSocket connections. Each text frame is parsed as JSON into a
 * ControllerPackage and passed to Middleware. Middleware binds this connection to the packet's
 * channel ID and may forward the packet to the player. Any other frame type gets a close frame
 * with the invalid-message-type status, and the connection closes once that frame is flushed.
 * Being Sharable, one Spring-managed instance serves every controller connection, so it keeps no
 * per-connection state.
 */
package com.quameria.api.modules.music.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.music.bean.pkg.ControllerPackage;
import com.quameria.api.modules.music.core.Middleware;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 控制器处理器
 *
 */
@Slf4j
@ChannelHandler.Sharable
@Component
public class ControllerMessageHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    @Autowired
    private ObjectMapper jackson;

    @Autowired
    private Middleware middleware;

    @Override
    protected void channelRead0(ChannelHandlerContext channel, WebSocketFrame frame) {
        // The text must be read inside this method, because SimpleChannelInboundHandler releases
        // the frame after channelRead0 returns.
        if (frame instanceof TextWebSocketFrame) {
            try {
                TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
                ControllerPackage pkg = jackson.readValue(textFrame.text(), ControllerPackage.class);
                middleware.pushControllerData(channel, pkg);
            } catch (Exception e) {
                // Parse and relay failures are rethrown and reach the pipeline's exceptionCaught
                // handling.
                throw new IllegalStateException("read controller websocket payload error", e);
            }
        } else {
            channel.channel()
                    .writeAndFlush(new CloseWebSocketFrame(WebSocketCloseStatus.INVALID_MESSAGE_TYPE))
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext channel) throws Exception {
        log.info("TimiMusic controller disconnected: " + channel.channel().remoteAddress());
    }

    @Override
    public void channelActive(ChannelHandlerContext channel) throws Exception {
        log.info("TimiMusic controller connected: " + channel.channel().remoteAddress());
    }
}
