/*
 * Shared fields of the packets exchanged between players and controllers. Lombok @Data generates
 * the accessors, and the class is package-private, so only subclasses in this package extend it.
 */
package com.quameria.api.modules.music.bean.pkg;

import lombok.Data;

/**
 * 基本数据包
 *
 */
@Data
abstract class BasePackage {

    public enum Type {

        /** 列表歌曲重复播放 */
        REPEAT,
        /** 通播列表 */
        REPEAT_PLAY_LIST,
        /** 顺序播放到底则退出 */
        REPEAT_PLAY_LIST_END,
        /** 通播文件列表 */
        REPEAT_FILE_LIST

    }

    /**
     * 通道 ID
     */
    private String channelID;

    /**
     * 类型
     */
    private Type type;

    /**
     * 播放器音量
     */
    private double volume;

    /**
     * 创建时间
     */
    private Long createdAt;

}
