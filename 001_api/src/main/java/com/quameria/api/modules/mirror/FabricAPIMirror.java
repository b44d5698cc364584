/*
 * Mirrors Fabric API jars. beforeSync reads the Maven metadata XML into versionMap. diffAdd
 * downloads each expected jar that is not yet stored, and diffRemove drops stored files whose
 * names are no longer expected. sync then rebuilds the mirror's JSON data from the stored
 * attachments. versionMap is instance state filled in beforeSync and read by both diff methods, so
 * they depend on the call order that sync0 follows.
 */
package com.quameria.api.modules.mirror;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.mirror.bean.AttachType;
import com.quameria.api.modules.mirror.data.FabricAPI;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.fluent.Request;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class FabricAPIMirror extends AttachmentMirror {

    /**
     * Appended to fabricDomain after its trailing slashes are stripped.
     */
    private static final String API_LIST = "/net/fabricmc/fabric-api/fabric-api/maven-metadata.xml";
    /**
     * Placeholders are the base URL, then the full version twice: once as the release tag and once
     * inside the file name.
     */
    private static final String API_DOWNLOAD = "%s/FabricMC/fabric/releases/download/%s/fabric-api-%s.jar";

    /**
     * Accepts two or three dot-separated numbers, and the last part may be '*'. For example,
     * "1.20", "1.20.4" and "1.20.*" match, while "1.20.4-pre1" does not.
     */
    private static final Pattern versionRegex = Pattern.compile("^(\\d+\\.){1,2}(\\*|\\d+)$");

    private final ObjectMapper jackson;
    @Value("${mirror.fabric-maven:https://maven.fabricmc.net/}")
    private String fabricDomain;
    @Value("${mirror.github-url:https://github.com}")
    private String githubUrl;
    private final MirrorService service;
    private final AttachmentService attachmentService;

    /**
     * Maps the part after '+' to the part before it. A later entry with the same key overwrites an
     * earlier one: "0.90.0+1.20.1" followed by "0.91.0+1.20.1" leaves 1.20.1 → 0.91.0, so only one
     * jar is kept per key.
     */
    private final Map<String, String> versionMap = new HashMap<>();

    @Override
    protected void beforeSync(Mirror mirror) throws Exception {
        super.beforeSync(mirror);

        SAXReader reader = new SAXReader();
        // Any document that carries a DOCTYPE is rejected, so no entity declarations from the
        // remote XML are processed.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document dom = reader.read(fabricDomain.replaceAll("/+$", "") + API_LIST);
        Element root = dom.getRootElement();
        Element versioning = root.element("versioning");
        Element versions = versioning.element("versions");
        List<?> versionList = versions.elements("version");
        // The map is cleared first, so a version that is no longer listed upstream drops out and
        // diffRemove deletes its jar.
        versionMap.clear();
        for (int i = 0; i < versionList.size(); i++) {
            if (versionList.get(i) instanceof Element el) {
                // Example: "0.92.2+1.20.4" splits into "0.92.2" and "1.20.4", and only the second
                // part is tested against the pattern.
                String[] args = el.getTextTrim().split("\\+");
                if (versionRegex.matcher(args[1]).matches()) {
                    versionMap.put(args[1], args[0]);
                }
            }
        }
    }

    @Override
    protected void sync(Mirror mirror) throws Exception {
        // The base sync performs the deletions and downloads first. If it changed nothing, the
        // stored data is left as it is.
        super.sync(mirror);
        if (!hasUpdated) {
            return;
        }

        // 刷新数据
        List<FabricAPI> result = new ArrayList<>();
        // Attachments are re-read after the changes so that newly created files come back with
        // their mongo ids.
        List<Attachment> attachmentList = attachmentService
                .listByBizId(Attachment.BizType.MIRROR, mirror.getId(), AttachType.FABRIC_API.toString());
        for (Attachment item : attachmentList) {
            // Example: "fabric-api-0.92.2+1.20.4.jar" → third '-' part "0.92.2+1.20.4.jar" →
            // without ".jar" "0.92.2+1.20.4" → fabricVer "0.92.2", minecraftVer "1.20.4".
            String[] args = item.getName().split("-")[2].replaceAll("\\.jar", "").split("\\+");
            FabricAPI fabricAPI = new FabricAPI();
            fabricAPI.setName(item.getName());
            fabricAPI.setFabricVer(args[0]);
            fabricAPI.setMinecraftVer(args[1]);
            fabricAPI.setMongoId(item.getMongoId());
            result.add(fabricAPI);
        }
        mirror.setData(jackson.valueToTree(result));
        // This update runs in the transaction of sync0, which then reloads the row and sets
        // lastSyncAt on it.
        service.update(mirror);
    }

    @Override
    protected List<Attachment> diffAdd(List<Attachment> dbFiles) throws Exception {
        Set<String> dbNameSet = dbFiles.stream()
                .map(Attachment::getName)
                .collect(Collectors.toSet());
        List<Attachment> result = new ArrayList<>();
        for (Map.Entry<String, String> item : versionMap.entrySet()) {
            // Rebuilds "fabric+key" from the map, giving the exact file name that diffRemove and
            // sync also derive.
            String version = "%s+%s".formatted(item.getValue(), item.getKey());
            String name = "fabric-api-%s.jar".formatted(version);
            if (!dbNameSet.contains(name)) {
                String url = API_DOWNLOAD.formatted(githubUrl, version, version);
                log.info("Syncing a new fabric-api from {}", url);
                // Each jar is downloaded one at a time and held whole in memory through the base
                // class's proxy field before the attachment is built.
                byte[] bytes = Request.get(url)
                        .viaProxy(proxy)
                        .execute().returnContent().asBytes();
                Attachment attachment = new Attachment();
                attachment.setAttachTypeValue(AttachType.FABRIC_API);
                attachment.setName(name);
                attachment.setSize((long) bytes.length);
                attachment.setInputStream(new ByteArrayInputStream(bytes));
                result.add(attachment);
            }
        }
        return result;
    }

    @Override
    protected List<Attachment> diffRemove(List<Attachment> dbFiles) {
        // This is a list, so the contains check below scans it once for each stored file.
        List<String> versionList = new ArrayList<>();
        for (Map.Entry<String, String> item : versionMap.entrySet()) {
            String version = "%s+%s".formatted(item.getValue(), item.getKey());
            versionList.add("fabric-api-%s.jar".formatted(version));
        }
        List<Attachment> result = new ArrayList<>();
        for (Attachment item : dbFiles) {
            // dbFiles holds all of this mirror's attachments whatever their type, so any stored
            // file with an unexpected name is removed.
            if (!versionList.contains(item.getName())) {
                log.info("Syncing a miss fabric-api for {}", item.getName());
                result.add(item);
            }
        }
        return result;
    }
}
