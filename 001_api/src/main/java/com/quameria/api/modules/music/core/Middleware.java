/*
 * Relays packets between a player connection and a controller connection that share a channel ID,
 * keeping one ChannelBinding per ID in a concurrent map. Each push method creates the binding on
 * first use and records its own connection and activity time. It then forwards the packet to the
 * other side if that side has connected. Player packets reach the controller as JSON text frames.
 * Controller packets reach the player as a length-prefixed binary buffer. A scheduled task drops
 * bindings that report themselves timed out.
 */
package com.quameria.api.modules.music.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.music.bean.ChannelBinding;
import com.quameria.api.modules.music.bean.pkg.ControllerPackage;
import com.quameria.api.modules.music.bean.pkg.PlayerPackage;
import com.quameria.java.TimiJava;
import com.quameria.utils.Time;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * WebSocket 中转管理
 * 
 */
@Slf4j
@Component
public class Middleware implements SchedulingConfigurer {

    /** 每 20 分钟清理一次超时频道 */
    private final static String CACHE_CLEAR_CORN = "0 0/20 * * * ?";

    @Autowired
    private ObjectMapper jackson;

    /** 客户端列表 */
    private final Map<String, ChannelBinding> channels = new ConcurrentHashMap<>();

    /**
     * The trigger builds a fresh CronTrigger on each call to compute the next cleanup run from the
     * trigger context.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        Trigger trigger = triggerContext -> new CronTrigger(CACHE_CLEAR_CORN).nextExecution(triggerContext);

        // 清除不活跃的频道
        scheduledTaskRegistrar.addTriggerTask(() -> channels.keySet().removeIf(channelID -> channels.get(channelID).isTimeout()), trigger);
    }

    /**
     * 数据包: 播放器发送
     *
     * @param channel WS 通道
     * @param pkg 数据包
     */
    public void pushPlayerData(ChannelHandlerContext channel, PlayerPackage pkg) {
        // A packet without a channel ID cannot be paired, so it is dropped without a reply.
        if (TimiJava.isEmpty(pkg.getChannelID())) {
            return;
        }
        ChannelBinding channelBinding = channels.get(pkg.getChannelID());
        if (channelBinding == null) {
            channelBinding = new ChannelBinding();
            // If two connections race to create the same ID, the loser adopts the winner's
            // binding, so both sides share one object and only the creator logs.
            ChannelBinding existing = channels.putIfAbsent(pkg.getChannelID(), channelBinding);
            if (existing != null) {
                channelBinding = existing;
            } else {
                log.info("TimiMusic created channel: " + pkg.getChannelID());
            }
        }
        // Setting the connection on every packet means a reconnecting player replaces the earlier
        // one for this ID.
        channelBinding.setPlayerChannel(channel);
        channelBinding.setLastActiviedAt(Time.now());

        // 将播放器信息转发给对应的控制器
        if (channelBinding.getControllerChannel() != null) {
            // If no controller has bound yet, the packet is neither sent nor kept.
            channelBinding.getControllerChannel().writeAndFlush(new TextWebSocketFrame(writeValueAsString(pkg)));
        }
    }

    /**
     * 数据: 控制器发送
     * 以长度前缀加 JSON 字节的二进制形式转发给播放器
     *
     * @param channel WS 通道
     * @param pkg 数据包
     */
    public void pushControllerData(ChannelHandlerContext channel, ControllerPackage pkg) {
        if (TimiJava.isEmpty(pkg.getChannelID())) {
            return;
        }
        ChannelBinding channelBinding = channels.get(pkg.getChannelID());
        if (channelBinding == null) {
            channelBinding = new ChannelBinding();
            ChannelBinding existing = channels.putIfAbsent(pkg.getChannelID(), channelBinding);
            if (existing != null) {
                channelBinding = existing;
            } else {
                log.info("TimiMusic created channel: " + pkg.getChannelID());
            }
        }
        channelBinding.setControllerChannel(channel);
        // A packet with a null action still registers the controller and refreshes the activity
        // time.
        channelBinding.setLastActiviedAt(Time.now());

        // 将控制器信息转发给对应的播放器
        if (pkg.getAction() != null && channelBinding.getPlayerChannel() != null) {
            byte[] bytes = writeValueAsString(pkg).getBytes(StandardCharsets.UTF_8);
            ByteBuf buffer = Unpooled.buffer();
            // Netty writes the int big-endian, so a 20-byte JSON body becomes a 24-byte buffer:
            // four length bytes, then the 20 bytes.
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
            channelBinding.getPlayerChannel().writeAndFlush(buffer);
        }
    }

    private String writeValueAsString(Object value) {
        try {
            return jackson.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Wraps Jackson's checked exception so the push methods need no throws clause. The
            // error reaches the calling Netty handler.
            throw new IllegalStateException("write music websocket payload error", e);
        }
    }
}
