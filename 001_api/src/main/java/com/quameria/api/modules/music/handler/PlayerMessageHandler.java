/*
 * Netty handler for player connections that receives already-decoded strings. It parses each
 * string as JSON into a PlayerPackage and hands it to Middleware, which records this connection
 * for the packet's channel ID and relays it to the controller. Failures are rethrown wrapped, for
 * the pipeline to handle.
 */
package com.quameria.api.modules.music.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.music.bean.pkg.PlayerPackage;
import com.quameria.api.modules.music.core.Middleware;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 播放器处理器
 *
 */
@Slf4j
@ChannelHandler.Sharable
@Component
public class PlayerMessageHandler extends SimpleChannelInboundHandler<String> {

    @Autowired
    private ObjectMapper jackson;

    @Autowired
    private Middleware middleware;

    /**
     * The method is synchronized on the one shared instance, so messages from all player
     * connections are handled one at a time.
     */
    @Override
    protected synchronized void channelRead0(ChannelHandlerContext channel, String result) {
        try {
            PlayerPackage pkg = jackson.readValue(result, PlayerPackage.class);
            middleware.pushPlayerData(channel, pkg);
        } catch (Exception e) {
            throw new IllegalStateException("read player websocket payload error", e);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext channel) throws Exception {
        log.info("TimiMusic player disconnected: " + channel.channel().remoteAddress());
    }

    @Override
    public void channelActive(ChannelHandlerContext channel) throws Exception {
        log.info("TimiMusic player connected: " + channel.channel().remoteAddress());
    }
}
