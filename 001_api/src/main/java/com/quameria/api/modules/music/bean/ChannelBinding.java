/*
 * Pairs player and controller Netty channel contexts with a last-activity timestamp, which must be
 * refreshed to keep isTimeout false.
 */
package com.quameria.api.modules.music.bean;

import com.quameria.utils.Time;

import io.netty.channel.ChannelHandlerContext;

import lombok.Data;

@Data
public class ChannelBinding {

    private ChannelHandlerContext playerChannel;
    private ChannelHandlerContext controllerChannel;
    private long lastActiviedAt = -1;

    public boolean isTimeout() {
        // 无活动超过 60 秒视为超时
        return 60 * 1000 < Time.now() - lastActiviedAt;
    }

}
