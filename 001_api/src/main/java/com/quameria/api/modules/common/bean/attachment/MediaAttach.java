/*
 * Defines the two kinds of stored media: original file and thumbnail.
 */
package com.quameria.api.modules.common.bean.attachment;

/**
 * 媒体附件
 *
 */
public class MediaAttach {

    public enum Type {
        SOURCE, // 文件原本
        THUMB   // 文件缩略版
    }
}
