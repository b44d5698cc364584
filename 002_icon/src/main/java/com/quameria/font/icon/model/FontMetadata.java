/*
 * Carries a font's naming, version, vendor, weight and width classes and embedding restrictions as
 * Lombok-accessor fields; defaults fills a complete record from just a family name, deriving the
 * PostScript name through sanitizedPostScriptName.
 */
package com.quameria.font.icon.model;

import lombok.Data;

@Data
public class FontMetadata {

    private String family;
    private String subfamily;
    private String fullName;
    private String postScriptName;
    private String uniqueIdentifier;
    private String version;
    private String copyright;
    private String trademark;
    private String manufacturer;
    private String designer;
    private String description;
    private String vendorUrl;
    private String designerUrl;
    private String license;
    private String licenseUrl;
    private String vendorId;
    private int weightClass;
    private int widthClass;
    private FontEmbeddingRestrictions embeddingRestrictions;

    /**
     * 创建默认 Font metadata
     *
     * @param family 字体族名称
     * @return {@link FontMetadata}
     */
    public static FontMetadata defaults(String family) {
        String subfamily = "Regular";
        String version = "Version 1.000";
        // Derived first because both the PostScript name and the unique identifier below reuse it.
        String postScriptName = sanitizedPostScriptName(family);
        FontMetadata metadata = new FontMetadata();
        metadata.setFamily(family);
        metadata.setSubfamily(subfamily);
        metadata.setFullName(family + " " + subfamily);
        metadata.setPostScriptName(postScriptName);
        // For family "My Icons": full name "My Icons Regular", PostScript name "MyIcons",
        // identifier "MyIcons; Version 1.000".
        metadata.setUniqueIdentifier(postScriptName + "; " + version);
        metadata.setVersion(version);
        metadata.setVendorId("TIMI");
        metadata.setWeightClass(400);
        metadata.setWidthClass(5);
        metadata.setEmbeddingRestrictions(FontEmbeddingRestrictions.INSTALLABLE);
        return metadata;
    }

    /**
     * 清洗字体族名称，只保留字母和数字，得到一个合法的 PostScript 名称
     *
     */
    private static String sanitizedPostScriptName(String family) {
        // Null or blank input falls back to a fixed name, so the result is never empty.
        if (family == null || family.isBlank()) {
            return "TimiIcon";
        }
        String name = family.replaceAll("[^A-Za-z0-9]", "");
        // Input made only of non-ASCII letters or symbols, such as "图标", is stripped to nothing
        // and also falls back.
        if (name.isBlank()) {
            return "TimiIcon";
        }
        return name;
    }

}
