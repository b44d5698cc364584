/*
 * Serves the root health text and the captcha endpoints, all built on CaptchaManager. /captcha
 * checks the requested size and returns the generator's Result object as data. /captcha/img
 * generates a captcha first and then writes it as a PNG, putting the captcha id in a response
 * header. When the size is out of range or an I/O error occurs, it writes an error image generated
 * by CaptchaManager instead.
 */
package com.quameria.api.modules.common.controller;

import com.quameria.api.util.CaptchaManager;
import com.quameria.io.IO;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.utils.Decoder;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@Slf4j
@Validated
@RestController
@RequestMapping("/")
public class CommonController {

    /**
     * Creates captcha results and the error images used in place of a real captcha.
     */
    private final CaptchaManager captchaManager;

    @AOPLog
    @RequestMapping("")
    public String root() {
        // Replies with fixed text followed by the caller's IP address, which makes a quick
        // liveness check.
        return "IT WORKING! " + TimiSpring.getRequestIP();
    }

    /**
     * 生成验证码
     *
     * @param width  图片宽度 数值大于 64
     * @param height 图片高度 数值大于 19
     * @return Result
     */
    @GetMapping("/captcha")
    public CaptchaManager.Result captcha(Integer width, Integer height) {
        // The comparison is strict, so width 64 is rejected and 65 is accepted; height follows the
        // same rule with 19.
        TimiException.requiredTrue(width != null && 64 < width, "not found width or less than 64");
        TimiException.requiredTrue(height != null && 19 < height, "not found height or less than 19");

        return captchaManager.generate(width, height);
    }

    /**
     * 获取验证码图片
     *
     * @param width  图片宽度
     * @param height 图片高度
     * @param resp   HttpServletResponse
     */
    @GetMapping("/captcha/img")
    public void captchaImg(Integer width, Integer height, HttpServletResponse resp) {
        // Generation happens before the size checks, so a captcha id is issued even when an error
        // image is sent instead.
        CaptchaManager.Result result = captchaManager.generate(width, height);
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        // Access-Control-Expose-Headers lets browser scripts on another origin read X-Captcha-ID,
        // which they need in order to submit the answer with the matching id.
        resp.setHeader("X-Captcha-ID", result.id());
        resp.setHeader("Access-Control-Expose-Headers", "X-Captcha-ID");
        // No-cache headers plus an already expired date keep browsers from reusing an old captcha
        // image.
        resp.setDateHeader("Expires", -1);
        resp.setContentType("image/png");
        try {
            ServletOutputStream os = resp.getOutputStream();
            // These bounds differ from /captcha: width 64 and height 19 pass here, and only
            // smaller or null values get the ARG_BAD image.
            if (width == null || width < 64) {
                ImageIO.write(captchaManager.error(TimiCode.ARG_BAD), "png", os);
                return;
            }
            if (height == null || height < 19) {
                ImageIO.write(captchaManager.error(TimiCode.ARG_BAD), "png", os);
                return;
            }
            // data() holds a header, a comma and Base64 image bytes, as in a data URI; the segment
            // after the first comma is decoded and written as the PNG body.
            IO.toOutputStream(os, Decoder.base64(result.data().split(",")[1]));
        } catch (IOException e) {
            log.error("captcha img error", e);
            // The status is set to 500 before an ERROR image is written in place of the captcha.
            resp.setStatus(500);
            try {
                ImageIO.write(captchaManager.error(TimiCode.ERROR), "png", resp.getOutputStream());
            } catch (IOException subE) {
                log.error("write error image fail", subE);
            }
        }
    }

}
