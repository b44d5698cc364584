/*
 * Holds image size metadata, which the thumbnail variant extends with its source file's
 * identifiers, MIME type and requested dimensions.
 */
package com.quameria.api.modules.common.bean.attachment;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 附件元数据
 *
 */
public class Metadata {

    /**
     * 图片元数据
     *
     */
    @Data
    public static class Image {

        private int width, height;
    }

    /**
     * 缩略图元数据
     *
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class ThumbImage extends Image {

        private String sourceId;
        private String sourceMongoId;
        private String sourceMimeType;
        /**
         * These are boxed, so a dimension that was not requested can stay null.
         */
        private Integer requestWidth, requestHeight;
    }
}
