/*
 * Declares read-only queries over containers: a summary list of all of them, the current status of
 * one by id, and its history over a period given as text.
 */
package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.vo.docker.DockerContainerHistoryView;
import com.quameria.api.modules.system.vo.docker.DockerContainerStatusView;
import com.quameria.api.modules.system.vo.docker.DockerContainerSummaryView;

import java.util.List;

/**
 * Docker 服务接口
 */
public interface DockerService {

    List<DockerContainerSummaryView> listContainers();

    DockerContainerStatusView getContainerStatus(String containerId);

    DockerContainerHistoryView getContainerHistory(String containerId, String period);
}
