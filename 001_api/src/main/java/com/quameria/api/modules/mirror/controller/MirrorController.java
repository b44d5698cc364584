/*
 * Serves mirror records over HTTP under /mirror. Both endpoints are rate limited, and each request
 * reloads the full record list from the service. One endpoint returns the raw JSON data of a
 * mirror picked by name. The other copies every record into a view object. Spring matches the
 * literal /list route before the path variable, so a mirror named list can only be seen through
 * the listing.
 */
package com.quameria.api.modules.mirror.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.api.modules.mirror.vo.MirrorView;
import com.quameria.spring.annotation.RequestRateLimit;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/mirror")
public class MirrorController {

    private final MirrorService service;

    @RequestRateLimit
    @GetMapping("/{mirrorName}")
    public JsonNode get(@PathVariable String mirrorName) {
        // Scans the records in order, so the first match wins when names repeat; returns null when
        // none match.
        return service.list().stream().filter(mirror -> mirrorName.equals(mirror.getName()))
                .map(Mirror::getData).findFirst().orElse(null);
    }

    @RequestRateLimit
    @GetMapping("/list")
    public List<MirrorView> list() {
        List<MirrorView> result = new ArrayList<>();
        for (Mirror mirror : service.list()) {
            MirrorView view = new MirrorView();
            BeanUtils.copyProperties(mirror, view);
            result.add(view);
        }
        return result;
    }
}
