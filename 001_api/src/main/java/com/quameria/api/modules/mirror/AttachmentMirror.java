/*
 * Keeps a mirror's stored attachments in step with a remote source. sync loads this mirror's
 * attachments, deletes those that diffRemove picks, and creates those that diffAdd returns,
 * tagging each new one with the mirror's id. The counters are reset in beforeSync and logged on
 * success, and hasUpdated lets subclasses skip rebuilding their data when nothing changed.
 */
package com.quameria.api.modules.mirror;

import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.mirror.entity.Mirror;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AttachmentMirror extends AbstractMirror {

    @Getter
    protected int syncAdded = 0;
    @Getter
    protected int syncRemoved = 0;
    @Getter
    protected boolean hasUpdated = false;

    @Override
    protected void beforeSync(Mirror mirror) throws Exception {
        // A subclass that overrides beforeSync must call super, or the counts from the previous
        // run carry over.
        syncRemoved = 0;
        syncAdded = 0;
        hasUpdated = false;
    }

    protected abstract List<Attachment> diffAdd(List<Attachment> dbFiles) throws Exception;

    protected abstract List<Attachment> diffRemove(List<Attachment> dbFiles) throws Exception;

    @Override
    protected void sync(Mirror mirror) throws Exception {
        AttachmentService service = TimiServerAPI.applicationContext.getBean(AttachmentService.class);
        List<Attachment> dbFiles = service.listByBizId(Attachment.BizType.MIRROR, mirror.getId());

        // Both diffs receive the same list, which is read before any deletion happens.
        List<Attachment> diffRemove = diffRemove(dbFiles);
        syncRemoved = diffRemove.size();
        for (Attachment item : diffRemove) {
            service.destroy(item.getId());
        }

        List<Attachment> diffAdd = diffAdd(dbFiles);
        syncAdded = diffAdd.size();
        for (Attachment item : diffAdd) {
            item.setBizType(Attachment.BizType.MIRROR);
            item.setBizId(mirror.getId());
            service.create(item);
        }

        // Example: 0 added and 2 removed gives true, so subclasses rebuild their stored data.
        hasUpdated = syncAdded != 0 || syncRemoved != 0;
    }

    @Override
    protected void onSuccessful(Mirror mirror) {
        log.info("[{}] attachment synced, added: {}, removed: {}", mirror.getBean(), syncAdded, syncRemoved);
    }
}
