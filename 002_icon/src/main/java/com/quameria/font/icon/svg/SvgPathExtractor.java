package com.quameria.font.icon.svg;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * SVG 文档中的 path 提取器
 */
final class SvgPathExtractor {

    private SvgPathExtractor() {
    }

    /**
     * 提取所有 path 的 d 属性；不是 XML 时（纯 path 数据）原样返回，没有 path 的 SVG 返回空串
     *
     * @param svg XML 内容
     * @return path 命令字符串
     */
    static String extract(String svg) {
        if (svg == null || svg.isBlank()) {
            return "";
        }
        Document document = Jsoup.parse(svg, "", Parser.xmlParser());
        StringBuilder builder = new StringBuilder();
        for (Element pathElement : document.select("path[d]")) {
            String path = pathElement.attr("d");
            if (!path.isBlank()) {
                builder.append(' ').append(path);
            }
        }
        return builder.isEmpty() && !svg.stripLeading().startsWith("<") ? svg : builder.toString();
    }
}
