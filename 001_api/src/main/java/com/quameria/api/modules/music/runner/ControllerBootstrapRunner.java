/*
 * Starts a Netty server on the configured controller port if the music module is enabled. The
 * server upgrades HTTP requests on one configured URI to WebSocket and hands the frames to a
 * ControllerMessageHandler bean taken from the Spring context. Spring sets the application context
 * before run is called, so the context is ready when each connection's pipeline is built. An
 * inline gate closes requests to any other URI with 404, and requests whose Origin header is not
 * in the CORS allow list with 400. The bound channel and both event loop groups are kept in fields
 * so the context-closed listener can release them.
 */
package com.quameria.api.modules.music.runner;

import com.quameria.api.config.CORSConfig;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.music.handler.ControllerMessageHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.net.InetSocketAddress;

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
 * TimiMusicRC - Controller 控制服务启动器
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ControllerBootstrapRunner implements ApplicationRunner, ApplicationListener<ContextClosedEvent>, ApplicationContextAware {

    private final CORSConfig corsConfig;
    private final SettingService settingService;

    /**
     * Each accepted connection fetches the message handler from here in initChannel, so whether
     * connections share one handler instance depends on that bean's scope.
     */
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
        // Checked once at startup. When the module is disabled, no groups or channel are created
        // and the fields stay null, which the shutdown listener allows for.
        if (!settingService.getSystem(Setting.Module.Music.ENABLE).isTrue()) {
            return;
        }
        // Both responses are built once and shared by all connections. Each rejection writes a
        // retainedDuplicate, so the write releases only the copy and the shared buffer stays
        // usable.
        DefaultFullHttpResponse notFoundResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        DefaultFullHttpResponse badRequestResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        // Created before the try so the fields are set even if binding fails.
        boss = new NioEventLoopGroup();
        worker = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(boss, worker);
            bootstrap.channel(NioServerSocketChannel.class);
            // The constructor taking only a port binds the wildcard address. The CONTROLLER_IP
            // setting is used only in the startup log line.
            bootstrap.localAddress(new InetSocketAddress(settingService.getSystem(Setting.Module.Music.CONTROLLER_PORT).asInteger()));
            bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel channel) {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.addLast(new HttpServerCodec());
                    pipeline.addLast(new ChunkedWriteHandler());
                    // Collects a request into one FullHttpRequest with up to 65536 bytes of
                    // content, so the gate and the WebSocket handshake see the whole request.
                    pipeline.addLast(new HttpObjectAggregator(65536));
                    // Placed before the WebSocket protocol handler so the handshake only happens
                    // for requests that pass. After the upgrade, frames are not FullHttpRequest
                    // and go straight through.
                    pipeline.addLast(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
                            // The URI is compared exactly, query string included. For example, a
                            // configured "/ws" rejects "/ws?x=1" with 404.
                            if (obj instanceof FullHttpRequest req) {
                                // 固定 URI
                                if (!req.uri().equals(settingService.getSystem(Setting.Module.Music.CONTROLLER_URI).asString())) {
                                    // 共享响应对象，写出时释放的是副本
                                    ctx.channel().writeAndFlush(notFoundResponse.retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
                                    return;
                                }
                                // 校验 CORS
                                String reqOrigin = req.headers().get(HttpHeaderNames.ORIGIN);
                                // Each allowed origin must match exactly. A request with no Origin
                                // header gives null, which matches none and gets 400.
                                String[] allowOrigin = corsConfig.getAllowOrigin();
                                for (String origin : allowOrigin) {
                                    if (origin.equals(reqOrigin)) {
                                        // Forwards the request to the next handler, which then
                                        // owns it, so it is not released here.
                                        super.channelRead(ctx, obj);
                                        return;
                                    }
                                }
                                ctx.channel().writeAndFlush(badRequestResponse.retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
                                return;
                            }
                            super.channelRead(ctx, obj);
                        }
                    });
                    pipeline.addLast(new WebSocketServerCompressionHandler());
                    // Uses the same URI as the gate, no subprotocols, and allows extensions so the
                    // compression handler can take part. The maximum frame size comes from
                    // settings.
                    pipeline.addLast(new WebSocketServerProtocolHandler(
                        settingService.getSystem(Setting.Module.Music.CONTROLLER_URI).asString(),
                        null,
                        true,
                        settingService.getSystem(Setting.Module.Music.MAX_FRAME_LENGTH).asInteger()
                    ));
                    // Added last so it receives WebSocket frames once the handshake is done.
                    pipeline.addLast(applicationContext.getBean(ControllerMessageHandler.class));
                }
            });
            // Blocks the runner until the bind completes. A failure, such as the port already
            // being in use, is caught and logged below, and application startup carries on.
            channel = bootstrap.bind().sync().channel();
            log.info("TimiMusicRC controller service startup with {}", settingService.getSystem(Setting.Module.Music.CONTROLLER_IP).asString());
        } catch (Exception e) {
            log.error("TimiMusicRC controller service startup error", e);
        }
    }

    @Override
    public void onApplicationEvent(@NonNull ContextClosedEvent event) {
        // Null when the service never bound; the event loop groups still exist once startup ran.
        if (channel != null) {
            channel.closeFuture();
        }
        // A non-null boss means run got past the enabled check, and worker was assigned on the
        // next line, so it is non-null too.
        if (boss != null) {
            boss.shutdownGracefully();
            worker.shutdownGracefully();
        }
        log.info("TimiMusicRC controller service shutdown finished");
    }
}
