/*
 * Builds an OpenJDK list by scraping the directory listing pages of the mirror site configured as
 * tunaUrl. There is one page for each version, package type and platform. The first zip or tar.gz
 * link in each "link" cell becomes an entry with an absolute URL. The list is stored as the
 * mirror's JSON data, and no files are downloaded.
 */
package com.quameria.api.modules.mirror;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.mirror.data.OpenJDK;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.utils.OS;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenJDKTunaMirror extends AbstractMirror {

    /**
     * Placeholders are the base URL, the version, then the lower-cased type and platform, with x64
     * fixed. Example: tunaUrl + "/Adoptium/17/jdk/x64/linux/".
     */
    private static final String PAGE_URL_TEMPLATE = "%s/Adoptium/%s/%s/x64/%s/";
    /**
     * These are the same version labels as the keys of the GitHub mirror's repository map.
     */
    private static final String[] VERSIONS = {"8", "11", "17", "21"};

    private final ObjectMapper jackson;
    @Value("${mirror.tuna-url:https://mirrors.tuna.tsinghua.edu.cn}")
    private String tunaUrl;
    private final MirrorService service;

    /**
     * 同步清华源 OpenJDK 镜像
     */
    @Override
    protected void sync(Mirror mirror) throws Exception {
        List<OpenJDK> result = new ArrayList<>();
        for (String version : VERSIONS) {
            // One page request is made per combination, so the number of requests is 4 × types ×
            // platforms, run one after another.
            for (OpenJDK.Type type : OpenJDK.Type.values()) {
                for (OS.Platform platform : OS.Platform.values()) {
                    String url = PAGE_URL_TEMPLATE.formatted(tunaUrl, version, type.toString().toLowerCase(), platform.toString().toLowerCase());
                    // A page that fails to load throws, and the whole sync fails before any data
                    // is written.
                    Document document = Jsoup.connect(url).get();
                    // The page must contain an element with id "list". A page without one ends the
                    // run with an exception.
                    Element fileList = document.getElementById("list");
                    Elements linkTDList = fileList.getElementsByClass("link");
                    for (Element element : linkTDList) {
                        Elements linkA = element.getElementsByTag("a");
                        for (Element a : linkA) {
                            String href = a.attr("href");
                            // Links to anything other than an archive are skipped, such as the
                            // parent directory.
                            if (!href.endsWith(".zip") && !href.endsWith(".tar.gz")) {
                                continue;
                            }
                            OpenJDK jdk = new OpenJDK();
                            jdk.setPlatform(platform);
                            jdk.setType(type);
                            jdk.setName(href);
                            jdk.setVersion(version);
                            // The href is appended to the page URL, turning a relative link into a
                            // full download URL.
                            jdk.setData(url + href);
                            result.add(jdk);
                            // This leaves only the current cell's anchors, so each cell adds at
                            // most one entry while every cell is still scanned.
                            break;
                        }
                    }
                }
            }
        }
        mirror.setData(jackson.valueToTree(result));
        service.update(mirror);
    }
}
