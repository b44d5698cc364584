/*
 * Publishes the icon set held by IconService as a list of names, maps of name to SVG and name to
 * unicode, and a downloadable TTF font. The first three return service data directly, while the
 * font export writes raw bytes to the servlet response.
 */
package com.quameria.api.modules.common.controller;

import com.quameria.api.modules.common.service.IconService;
import com.quameria.network.Network;
import com.quameria.spring.annotation.IgnoreGlobalReturn;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor
@Validated
@RestController
@RequestMapping("/icon")
public class IconController {

    /**
     * Supplies every icon listing and the font bytes; this controller adds no logic to them.
     */
    private final IconService service;

    @GetMapping("/name/list")
    public List<String> listName() {
        return service.listName();
    }

    @GetMapping("/svg/map")
    public Map<String, String> mapSvg() {
        return service.mapSvg();
    }

    @GetMapping("/unicode/map")
    public Map<String, String> mapUnicode() {
        return service.mapUnicode();
    }

    @IgnoreGlobalReturn
    @GetMapping(value = "/export/ttf", produces = "font/ttf")
    public void exportTtf(HttpServletResponse resp) throws IOException {
        // The whole font is held in memory, which lets the exact byte length be set before any
        // bytes are written.
        byte[] body = service.exportTtf();

        resp.setContentType("font/ttf");
        resp.setContentLength(body.length);
        // Sends the font as a download named timi-icon.ttf; an IOException while writing goes to
        // the caller of this method.
        resp.setHeader("Content-Disposition", Network.getFileDownloadHeader("timi-icon.ttf"));
        resp.getOutputStream().write(body);
    }
}
