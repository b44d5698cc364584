/*
 * For each Temurin binaries repository, finds the newest GitHub release that is neither a draft
 * nor a prerelease. From it, the code keeps x64 zip and tar.gz assets whose names parse to a known
 * platform and type. The result is stored as the mirror's JSON data with download URLs and no
 * files fetched. fetch is the shared step: sync here stores its result directly, and another
 * mirror uses it as its source list.
 */
package com.quameria.api.modules.mirror;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.mirror.data.OpenJDK;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.java.ref.Ref;
import com.quameria.utils.OS;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenJDKGithubMirror extends AbstractMirror {

    /**
     * Only the first page of releases is read, so a stable release must appear on it.
     */
    private static final String API_RELEASE = "/repos/adoptium/%s/releases?page=1";
    /**
     * The key is the version label written into each entry, and the value is the repository name.
     * As a HashMap, it lets the order of the result follow the hash order.
     */
    private static final Map<String, String> REPOS_MAP = Collections.unmodifiableMap(new HashMap<>() {

        {
            put("8", "temurin8-binaries");
            put("11", "temurin11-binaries");
            put("17", "temurin17-binaries");
            put("21", "temurin21-binaries");
        }
    });

    private final ObjectMapper jackson;
    @Value("${mirror.github-api:https://api.github.com}")
    private String githubApi;
    private final MirrorService service;

    @Override
    protected void sync(Mirror mirror) throws Exception {
        // Any failure in fetch propagates to sync0, which marks the run FAIL and rolls back, so no
        // partial list is stored.
        mirror.setData(jackson.valueToTree(fetch()));
        service.update(mirror);
    }

    /**
     * Writes nothing itself. OpenJDKMirror also calls it to get the list of archives to download,
     * through this bean's proxy: not final, so the call reaches the injected instance.
     */
    List<OpenJDK> fetch() throws Exception {
        List<OpenJDK> result = new ArrayList<>();
        for (Map.Entry<String, String> repo : REPOS_MAP.entrySet()) {
            // The request sends no credentials, uses a 60-second connect timeout, and reads the
            // whole response as text.
            String respText = Request.get(githubApi + API_RELEASE.formatted((repo.getValue())))
                    .connectTimeout(Timeout.ofSeconds(60L))
                    .execute().returnContent().asString();
            JsonNode root = jackson.readTree(respText);

            // 寻找最新
            JsonNode itemRel = null;
            // Releases are taken in response order, and the first non-prerelease, non-draft one is
            // kept. A missing flag reads as false and counts as stable.
            for (JsonNode el : root) {
                itemRel = el;
                if (!itemRel.path("prerelease").asBoolean()
                        && !itemRel.path("draft").asBoolean()) {
                    break;
                } else {
                    itemRel = null;
                }
            }
            // One repository without a stable release on the first page fails the whole fetch.
            if (itemRel == null) {
                throw new TimiException(TimiCode.ERROR, "not found release item for " + repo.getValue());
            }
            for (JsonNode itemAsset : itemRel.path("assets")) { // assets[]
                String name = itemAsset.path("name").asText();
                // example: "OpenJDK8U-jdk_aarch64_linux_hotspot_8u442b06.tar.gz",
                if (name.contains("-")
                        && name.contains("_")
                        && name.contains("x64")
                        && (name.endsWith(".zip") || name.endsWith(".tar.gz"))) {
                    String[] split = name.split("-")[1].split("_");
                    // example: "jdk", "aarch64", "linux", "hotspot", "8u442b06.tar.gz"
                    if (split.length < 3) {
                        continue;
                    }
                    // split[2] is the OS part, for example "linux" → "LINUX", and split[0] is the
                    // package kind, such as "jdk". An asset is skipped if either lookup gives
                    // null.
                    OS.Platform platform = Ref.toType(OS.Platform.class, split[2].toUpperCase());
                    OpenJDK.Type type = Ref.toType(OpenJDK.Type.class, split[0].toUpperCase());
                    if (platform == null || type == null) {
                        continue;
                    }
                    OpenJDK jdk = new OpenJDK();
                    jdk.setPlatform(platform);
                    jdk.setType(type);
                    jdk.setName(name);
                    // The version is the map key, such as "17", not the full release number.
                    jdk.setVersion(repo.getKey());
                    // Holds the URL-decoded download link. A consumer that stores the file can
                    // replace it with its own id.
                    jdk.setData(URLDecoder.decode(itemAsset.path("browser_download_url").asText(), StandardCharsets.UTF_8));
                    result.add(jdk);
                }
            }
        }
        return result;
    }
}
