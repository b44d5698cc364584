/*
 * Request body that names a list of file paths and a single destination.
 */
package com.quameria.api.modules.system.vo;

import java.util.List;

import lombok.Data;

/**
 * 文件列表操作请求
 */
@Data
public class ListFileToRequest {

    private List<String> list;
    private String to;
}
