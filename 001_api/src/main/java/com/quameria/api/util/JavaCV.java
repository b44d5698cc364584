/*
 * Extracts one video frame as a PNG thumbnail. captureThumbnail opens the input stream with FFmpeg
 * and seeks to the requested time. It then decodes image frames until one is at or past that time
 * and encodes it with ImageIO.
 */
package com.quameria.api.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * JavaCV 封装工具类，基于 JavaCV 库实现音视频处理等功能
 *
 * <p>当前包含视频缩略图截取等静态工具方法，使用 FFmpeg 引擎进行视频帧解析
 *
 */
public class JavaCV {

    /**
     * 从视频流中截取指定时间点的缩略图
     *
     * <p>根据目标时间戳定位视频帧，将该帧转换为 PNG 格式输出到字节数组流中
     * 若目标时间戳超出视频总时长，则返回空字节数组流
     *
     * @param stream 视频文件输入流
     * @param targetSeconds 缩略图时间点，单位秒
     * @return 包含 PNG 格式缩略图数据的字节数组输出流
     * @throws Exception 视频读取或图片转换过程中发生错误时抛出
     */
    public static ByteArrayOutputStream captureThumbnail(InputStream stream, double targetSeconds) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(stream)) {
            // start must run before seeking or grabbing. The try block closes the grabber on every
            // exit.
            grabber.start();

            // 抓取器时间戳单位为微秒
            long targetMicros = (long) (targetSeconds * 1_000_000);
            // For example, 2.5 seconds becomes 2_500_000 microseconds. The loop below still
            // compares each frame's timestamp with the target rather than relying on the seek
            // alone.
            grabber.setTimestamp(targetMicros);

            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                if (grabber.getTimestamp() >= targetMicros) {
                    try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                        BufferedImage bi = converter.getBufferedImage(frame);
                        if (bi == null) {
                            // A frame that cannot be converted is skipped, and the next one is
                            // grabbed.
                            continue;
                        }
                        ImageIO.write(bi, "png", outStream);
                    }
                    return outStream;
                }
            }
        }
        // Reached when the stream ends before any convertible frame at or after the target time,
        // so the returned stream is empty.
        return outStream;
    }
}
