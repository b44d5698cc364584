/*
 * Serves read-only Docker container data under /system/docker by handing each request straight to
 * DockerService. It offers a summary list of the containers, the current status of one container,
 * and that container's history over a time window. The container id comes from the URL path and is
 * passed on unchanged.
 */
package com.quameria.api.modules.system.controller;

import com.quameria.api.modules.system.service.DockerService;
import com.quameria.api.modules.system.vo.docker.DockerContainerHistoryView;
import com.quameria.api.modules.system.vo.docker.DockerContainerStatusView;
import com.quameria.api.modules.system.vo.docker.DockerContainerSummaryView;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Docker 容器状态
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/system/docker")
public class DockerController {

    private final DockerService dockerService;

    /**
     * 容器运行概览
     */
    @GetMapping("/container")
    public List<DockerContainerSummaryView> listContainers() {
        return dockerService.listContainers();
    }

    @GetMapping("/container/{containerId}/status")
    public DockerContainerStatusView getContainerStatus(@PathVariable String containerId) {
        return dockerService.getContainerStatus(containerId);
    }

    /**
     * window is optional; when the query parameter is left out, null is passed to the service as
     * is.
     */
    @GetMapping("/container/{containerId}/history")
    public DockerContainerHistoryView getContainerHistory(@PathVariable String containerId, @RequestParam(required = false) String window) {
        return dockerService.getContainerHistory(containerId, window);
    }
}
