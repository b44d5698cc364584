/*
 * Three image type values, AUTO, SMOOTH and PIXELATED, with no extra data.
 */
package com.quameria.api.modules.common.bean;

public enum ImageType {
  AUTO, SMOOTH, PIXELATED
}
