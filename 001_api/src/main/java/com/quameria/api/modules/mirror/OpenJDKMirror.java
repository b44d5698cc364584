/*
 * Copies the archives listed by OpenJDKGithubMirror.fetch into stored attachments. beforeSync
 * fetches the list into githubMirrorResult. The diff methods compare it by file name with this
 * mirror's stored files, downloading the missing ones and removing the extras, and sync then
 * writes the list entries as the mirror's data with storage ids in place of URLs.
 * githubMirrorResult is instance state set in beforeSync and read by every later step, so they
 * depend on the order that sync0 follows.
 */
package com.quameria.api.modules.mirror;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.mirror.bean.AttachType;
import com.quameria.api.modules.mirror.data.OpenJDK;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.fluent.Request;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenJDKMirror extends AttachmentMirror {

    private final ObjectMapper jackson;
    private final MirrorService service;
    private final AttachmentService attachmentService;
    private final OpenJDKGithubMirror githubMirror;

    private List<OpenJDK> githubMirrorResult;

    @Override
    protected void beforeSync(Mirror mirror) throws Exception {
        super.beforeSync(mirror);

        // The list is fetched once per run, so both diffs and sync work from the same snapshot.
        githubMirrorResult = githubMirror.fetch();
    }

    @Override
    protected void sync(Mirror mirror) throws Exception {
        super.sync(mirror);
        if (!isHasUpdated()) {
            return;
        }

        // toMap throws on duplicate keys, so two fetched assets with the same name fail the run.
        Map<String, OpenJDK> githubNameMap = githubMirrorResult.stream()
                .collect(Collectors.toMap(OpenJDK::getName, item -> item));

        // 刷新数据
        List<OpenJDK> result = new ArrayList<>();
        // Attachments are re-read after the base sync so that newly created files carry their
        // mongo ids.
        List<Attachment> attachmentList = attachmentService
                .listByBizId(Attachment.BizType.MIRROR, mirror.getId(), AttachType.OPEN_JDK.toString());
        for (Attachment item : attachmentList) {
            // Every stored OPEN_JDK file of this mirror has a fetched name here, because
            // diffRemove has just deleted any that did not.
            OpenJDK jdk = githubNameMap.get(item.getName());
            // This mutates the objects from the fetched list in place, replacing the download URL
            // with the storage id.
            jdk.setData(item.getMongoId());
            result.add(jdk);
        }
        mirror.setData(jackson.valueToTree(result));
        service.update(mirror);
    }

    @Override
    protected List<Attachment> diffAdd(List<Attachment> dbFiles) throws Exception {
        Map<String, OpenJDK> githubNameMap = githubMirrorResult.stream()
                .collect(Collectors.toMap(OpenJDK::getName, item -> item));
        Set<String> dbNameSet = dbFiles.stream()
                .map(Attachment::getName)
                .collect(Collectors.toSet());
        List<Attachment> result = new ArrayList<>();
        // Each missing archive is downloaded in turn and held whole in memory, all within the
        // transaction of sync0.
        for (Map.Entry<String, OpenJDK> item : githubNameMap.entrySet()) {
            if (!dbNameSet.contains(item.getKey())) {
                // At this point data still holds the decoded download URL set by fetch.
                String url = item.getValue().getData();
                log.info("Syncing a new open-jdk from {}", url);
                byte[] bytes = Request.get(url)
                        .viaProxy(proxy)
                        .execute().returnContent().asBytes();
                Attachment attachment = new Attachment();
                attachment.setAttachTypeValue(AttachType.OPEN_JDK);
                attachment.setName(item.getKey());
                attachment.setSize((long) bytes.length);
                attachment.setInputStream(new ByteArrayInputStream(bytes));
                result.add(attachment);
            }
        }
        return result;
    }

    @Override
    protected List<Attachment> diffRemove(List<Attachment> dbFiles) {
        // Any stored attachment of this mirror, of any type, whose name is not in the fetched list
        // is deleted.
        Set<String> githubNameSet = githubMirrorResult.stream()
                .map(OpenJDK::getName).collect(Collectors.toSet());
        List<Attachment> result = new ArrayList<>();
        for (Attachment item : dbFiles) {
            if (!githubNameSet.contains(item.getName())) {
                log.info("Syncing a miss open-jdk for {}", item.getName());
                result.add(item);
            }
        }
        return result;
    }
}
