/*
 * Starts a plain TCP Netty server on the configured player port if the music module is enabled.
 * Each inbound message is a 4-byte length prefix followed by a UTF-8 body. The decoders strip the
 * prefix and turn the body into a String, which goes to a PlayerMessageHandler bean taken from the
 * Spring context. Spring sets the context before run binds the server, and the context-closed
 * listener later shuts down the event loop groups kept in fields.
 */
package com.quameria.api.modules.music.runner;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.music.handler.PlayerMessageHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * TimiMusicRC - Player 播放服务启动器
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PlayerBootstrapRunner implements ApplicationRunner, ApplicationListener<ContextClosedEvent>, ApplicationContextAware {

    private final SettingService settingService;

    private ApplicationContext applicationContext;

    private Channel channel;
    private EventLoopGroup boss;
    private EventLoopGroup worker;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Checked once at startup. When disabled, the fields stay null and the shutdown listener
        // does nothing.
        if (!settingService.getSystem(Setting.Module.Music.ENABLE).isTrue()) {
            return;
        }
        ServerBootstrap bootstrap = new ServerBootstrap();
        boss = new NioEventLoopGroup();
        worker = new NioEventLoopGroup();
        try {
            bootstrap.group(boss, worker);
            bootstrap.channel(NioServerSocketChannel.class);
            // Binds the wildcard address on the configured port. PLAYER_IP is used only in the log
            // line.
            bootstrap.localAddress(new InetSocketAddress(settingService.getSystem(Setting.Module.Music.PLAYER_PORT).asInteger()));
            bootstrap.childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) {
                    // Reads the length from offset 0 as a big-endian 4-byte field with no
                    // adjustment, then strips those 4 bytes. For example, 00 00 00 05 followed by
                    // "hello" yields "hello". A declared length above the maximum raises
                    // TooLongFrameException.
                    ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(settingService.getSystem(Setting.Module.Music.MAX_FRAME_LENGTH).asInteger(), 0, 4, 0, 4));
                    ch.pipeline().addLast(new StringDecoder(StandardCharsets.UTF_8));
                    ch.pipeline().addLast(applicationContext.getBean(PlayerMessageHandler.class));
                }
            });
            // Allows up to 1024 pending connections in the accept queue of the listening socket.
            bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            // Turns off Nagle batching on each accepted connection so small messages are sent at
            // once.
            bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
            bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

            // Blocks until the bind completes, and sets channel only on success.
            channel = bootstrap.bind().sync().channel();
            log.info("TimiMusicRC player service startup with {}", settingService.getSystem(Setting.Module.Music.PLAYER_IP).asString());
        } catch (Exception e) {
            log.error("TimiMusicRC player service startup error", e);
            // On failure the groups are shut down here and channel stays null, so the shutdown
            // listener skips them.
            boss.shutdownGracefully();
            worker.shutdownGracefully();
        }
    }

    @Override
    public void onApplicationEvent(@NonNull ContextClosedEvent event) {
        // Only a bound server reaches the shutdown calls. The failed-bind path has already
        // released its groups.
        if (channel != null) {
            channel.closeFuture();
            boss.shutdownGracefully();
            worker.shutdownGracefully();
        }
        log.info("TimiMusicRC player service shutdown finished");
    }
}
