/*
 * Image captchas. generate picks a random 4-character code, draws it over noise lines, and stores
 * the answer in Redis under CAPTCHA:<uuid> for five minutes. It returns the id and a PNG data URL.
 * verify looks the answer up by id and deletes the key before comparing, so each id can be checked
 * only once, pass or fail. error renders a fixed-size image showing a code name for failure
 * responses.
 */
package com.quameria.api.util;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.util.Redis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 图片验证码：生成后答案存 Redis（5 分钟），校验一次即失效，不区分大小写
 */
@Component
public class CaptchaManager {

    private static final String KEY_PREFIX = "CAPTCHA:";
    /**
     * Five minutes written in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long TTL = 5 * 60 * 1_000L;
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * One shared SecureRandom serves both code selection and drawing noise.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Redis<String, String> redis;

    public CaptchaManager(@Qualifier("redisCaptcha") Redis<String, String> redis) {
        this.redis = redis;
    }

    /**
     * 验证码
     *
     * @param id   验证码 ID
     * @param data 图片 data URL（data:image/png;base64,...）
     */
    public record Result(String id, String data) {
    }

    public Result generate(Integer width, Integer height) {
        // Null falls back to 128 by 40. Zero or negative values are raised to 1 so the image can
        // be created.
        int w = Math.max(TimiJava.defaultIfNull(width, 128), 1);
        int h = Math.max(TimiJava.defaultIfNull(height, 40), 1);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 8; i++) {
            // Noise colors use channels below 200, so the lines stay visible on the white
            // background.
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
        }
        // Font size is two thirds of the height, at least 8. For example, h = 40 gives 26.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(h * 2 / 3, 8)));
        // Each character gets its own column. With w = 128, step is 128 / 5 = 25, so x positions
        // are 12, 37, 62 and 87, on a baseline at y = 30.
        int step = w / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            // Character colors are capped at 150, darker than the noise lines, so the text stands
            // out.
            g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
            g.drawString(String.valueOf(code.charAt(i)), step / 2 + i * step, h * 3 / 4);
        }
        g.dispose();

        String id = UUID.randomUUID().toString();
        // The id is a random UUID, and the stored value is the uppercase code, which expires after
        // TTL.
        redis.set(KEY_PREFIX + id, code.toString(), TTL);
        return new Result(id, "data:image/png;base64," + Base64.getEncoder().encodeToString(toPng(image)));
    }

    /**
     * 校验验证码，不通过则抛出异常；无论结果如何该验证码都失效
     */
    public void verify(String id, String captcha) {
        // Both inputs are required before any Redis access.
        TimiException.required(id, "not found captcha id");
        TimiException.required(captcha, "not found captcha");
        String key = KEY_PREFIX + id;
        // code is null when the id is unknown or its entry has already expired.
        String code = redis.get(key);
        // The key is deleted before the comparison, so a wrong guess also consumes the captcha and
        // a retry needs a new one.
        redis.destroy(key);
        // The input is trimmed and compared without regard to case, so " ab3k" matches the stored
        // AB3K.
        TimiException.requiredTrue(code != null && code.equalsIgnoreCase(captcha.trim()), "invalid captcha");
    }

    /**
     * 错误提示图片
     */
    public BufferedImage error(TimiCode code) {
        // Same 128 by 40 size as generate's default, so it can take a captcha image's place.
        BufferedImage image = new BufferedImage(128, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 40);
        g.setColor(Color.RED);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(code.name(), 6, 26);
        g.dispose();
        return image;
    }

    /**
     * Encodes in memory. ImageIO's checked IOException is rethrown as UncheckedIOException so
     * generate needs no throws clause.
     */
    private static byte[] toPng(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
