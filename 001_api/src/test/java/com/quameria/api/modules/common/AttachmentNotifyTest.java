/*
 * Drives the attachment, temp-file and notification endpoints over HTTP, then checks the results
 * through the HTTP answers, direct SQL on the attachment, notify_detail and queue tables, GridFS,
 * and the mail and SMS the servers caught. Attachment, mail and SMS data are keyed on a fresh
 * unique name so the queries pick out only this run's rows, while the inbox test works on the
 * shared System user's messages. The mail and SMS tests wait on a background task: they poll with
 * await until the detail reaches REMINDED and its queue row is gone. The temp-file test instead
 * backdates a row and runs the clearing task itself. The png and mp4 helpers build upload bytes in
 * memory.
 */
package com.quameria.api.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.quameria.api.modules.common.task.AttachmentClearTask;

import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

import stubs.sms.SmsServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Attachments, temp files, notifications with the in-site inbox, and the mail and SMS queues, through HTTP.
 */
class AttachmentNotifyTest extends CommonTestBase {

    @Autowired
    AttachmentService attachmentService;

    /**
     * Run by hand in tempFiles so the test does not have to wait for it.
     */
    @Autowired
    AttachmentClearTask clearTask;

    /**
     * Used only to check that the GridFS file behind a destroyed temp file is gone, looked up
     * through the attachment's mongo_id column.
     */
    @Autowired
    GridFsTemplate gridFs;

    @Test
    void attachments() throws Exception {
        // The bizId is unique, so the list, count and page queries below see only the two
        // attachments this test stores under it.
        String biz = uniqueName();
        byte[] png = png(40, 30);
        JsonNode created = multipart("/attach/create", randomIp(), Map.of("file", png, "bizType", "ARTICLE", "bizId", biz, "name", "a.png")).get("data");
        String id = created.get("id").asText();
        // The md5 field is the lowercase hex MD5 of the uploaded bytes, so the PNG must arrive
        // unchanged; its 40-pixel width also shows up in the metadata.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(png)), created.get("md5").asText());
        assertEquals("image/png", created.get("mimeType").asText());
        assertEquals(40, created.get("metadata").get("width").asInt());

        // download: the same bytes, as a file; read: inline, with ranges
        HttpResponse<byte[]> download = bytes("/attach/download/" + id);
        assertArrayEquals(png, download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("attachment"));
        assertFalse(bytes("/attach/read/" + id).headers().firstValue("Content-Disposition").isPresent());
        // a thumbnail has the asked size
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(bytes("/attach/read/" + id + "?thumbWidth=10&thumbHeight=8").body()));
        // Both sizes were given, so the thumbnail is exactly 10×8, even though scaling 40×30 to a
        // width of 10 would give a height of 7.5.
        assertEquals(10, thumb.getWidth());
        assertEquals(8, thumb.getHeight());
        // one of the width alone, which the replaced file below must not keep
        bytes("/attach/read/" + id + "?thumbWidth=10");

        // a video's thumbnail is its frame at 2 s
        String video = multipart("/attach/create", randomIp(), Map.of("file", mp4(), "bizType", "ARTICLE", "bizId", biz + "v", "name", "v.mp4")).get("data").get("id").asText();
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(bytes("/attach/read/" + video + "?thumbWidth=16").body()));
        assertEquals(16, frame.getWidth());
        // With only a width given, the height follows the frame's 64×48 ratio: 16 × 48 / 64 = 12.
        assertEquals(12, frame.getHeight());

        // a second one, stored outside a request (as scheduled code does)
        Attachment other = new Attachment();
        other.setBizType(Attachment.BizType.ARTICLE);
        other.setBizId(biz);
        other.setAttachType("COVER");
        other.setName("b.txt");
        other.setInputStream(new ByteArrayInputStream("text".getBytes()));
        // Created through the service with an input stream instead of a multipart upload; its
        // attachType COVER is what the count and byAttachType queries filter on.
        attachmentService.create(other);

        String query = "bizType=ARTICLE&bizId=" + biz;
        // Both attachments share the bizId, so list and page give 2, while the COVER filter counts
        // only the text file.
        assertEquals(2, get("/attach/list/biz?" + query).get("data").size());
        assertEquals(1, get("/attach/count/biz?" + query + "&attachTypeList=COVER").get("data").asInt());
        JsonNode page = ok("/attach/page/biz?" + query, null, Map.of("index", 0, "size", 10));
        assertEquals(2, page.get("total").asInt());
        assertEquals(2, page.get("list").size());
        // byBiz answers with the PNG here, and byAttachType picks the text file by its COVER type.
        assertEquals(id, get("/attach/detail/byBiz?" + query).get("data").get("id").asText());
        assertEquals(other.getId(), get("/attach/detail/byAttachType?" + query + "&attachType=COVER").get("data").get("id").asText());
        // grouping leaves the given types out
        assertEquals(List.of(id), attachmentService.mapByBizIdList(Attachment.BizType.ARTICLE, List.of(biz), "COVER").get(biz).stream().map(Attachment::getId).toList());

        byte[] changed = png(20, 20);
        // Replacing the file keeps the id; the answer must carry code 20000, and the download then
        // returns the new 20×20 bytes.
        assertEquals(20000, multipart("/attach/update", randomIp(), Map.of("file", changed, "id", id, "bizType", "ARTICLE", "name", "a.png")).get("code").asInt());
        assertArrayEquals(changed, bytes("/attach/download/" + id).body());
        // A width-10 thumbnail of the new square image is 10 tall, whereas the one made earlier
        // from the 40×30 image would be about 7.5 tall, so this shows it was not reused.
        assertEquals(10, ImageIO.read(new ByteArrayInputStream(bytes("/attach/read/" + id + "?thumbWidth=10").body())).getHeight());
        ok("/attach/delete?id=" + id, null, null);
        // After delete, the detail comes back as a JSON null rather than an error.
        assertTrue(ok("/attach/detail?id=" + id, null, null).isNull());
    }

    @Test
    void tempFiles() throws Exception {
        // Taken before the upload so expireAt can be bounded: a ttl of 120000 ms gives at least
        // before + 120000, and the extra 60000 ms of upper slack allows for request time.
        long before = System.currentTimeMillis();
        // The upload answers with a list, and the single file is element 0.
        JsonNode temp = multipart("/attach/temp/upload?ttl=120000", randomIp(), Map.of("file", "draft".getBytes())).get("data").get(0);
        String id = temp.get("id").asText();
        long expireAt = temp.get("expireAt").asLong();
        assertTrue(before + 120000 <= expireAt && expireAt < before + 180000, temp::toString);
        assertArrayEquals("draft".getBytes(), bytes("/attach/temp/read?id=" + id).body());
        // Download, unlike read, sends a Content-Disposition header. The next call's ttl of 1000
        // ms lies under the seeded 60000 ms TTL_MIN that CommonContentTest reads, and its code
        // only has to exceed 30000.
        assertTrue(bytes("/attach/temp/download?id=" + id).headers().firstValue("Content-Disposition").isPresent());
        // a ttl out of the TEMP_FILE limits is refused
        assertTrue(30000 < multipart("/attach/temp/upload?ttl=1000", randomIp(), Map.of("file", "x".getBytes())).get("code").asInt());

        // once expired, the clearing task destroys the row and its GridFS file
        String mongoId = id("SELECT mongo_id FROM attachment WHERE id = ?", id);
        // Sets deleted_at and destroy_at to 1 and 2 ms after the epoch, so the row counts as long
        // expired when the task runs.
        jdbc.update("UPDATE attachment SET deleted_at = 1, destroy_at = 2 WHERE id = ?", id);
        clearTask.run();
        assertEquals(1, jdbc.queryForObject("SELECT is_destroyed FROM attachment WHERE id = ?", Integer.class, id));
        // The task rewrites destroy_at with its own time, so the value must now be later than the
        // test start instead of 2.
        assertTrue(jdbc.queryForObject("SELECT destroy_at FROM attachment WHERE id = ?", Long.class, id) > before);
        assertNull(gridFs.findOne(new Query(Criteria.where("_id").is(mongoId))));
    }

    @Test
    void inbox() {
        String token = systemToken();
        // The token's user and the recipient are the same System user, so both INTERNAL details
        // land in the caller's own inbox.
        String me = id("SELECT id FROM user WHERE name = 'System'");
        ok("/notify/create", token, Map.of("bizType", "TEST", "detailList", List.of(
                Map.of("msgType", "INTERNAL", "sendTo", me, "subject", "hello", "data", "first"),
                Map.of("msgType", "INTERNAL", "sendTo", me, "subject", "again", "data", "second"))));
        long unread = ok("/notify/internal/unread/count", token, null).asLong();
        // Only a lower bound is checked, since the System inbox can already hold unread messages;
        // the list's total must match whatever the count is.
        assertTrue(2 <= unread);
        JsonNode list = ok("/notify/internal/internal?unreadOnly=true", token, Map.of("index", 0, "size", 10));
        assertEquals(unread, list.get("total").asLong());
        // The first unread item is fetched by id; its data must equal the list entry's, and toUser
        // resolves to the System user.
        String detailId = list.get("list").get(0).get("id").asText();
        JsonNode detail = ok("/notify/internal/detail?id=" + detailId, token, null);
        assertEquals(list.get("list").get(0).get("data"), detail.get("data"));
        assertEquals(me, detail.get("toUser").get("id").asText());

        // reading lowers the unread count
        ok("/notify/internal/read?id=" + detailId, token, null);
        // Reading one item drops the count by exactly one; read/all then clears the rest,
        // including any other unread messages.
        assertEquals(unread - 1, ok("/notify/internal/unread/count", token, null).asLong());
        ok("/notify/internal/read/all", token, null);
        assertEquals(0, ok("/notify/internal/unread/count", token, null).asLong());
        ok("/notify/internal/delete?id=" + detailId, token, null);
        // After delete, asking for the detail is an error rather than a null.
        fail("/notify/internal/detail?id=" + detailId, token, null);
    }

    @Test
    void notifyDetailCancelDelete() {
        String token = systemToken();
        // One day ahead (86400000 ms), so the mail task does not send the message yet and its
        // mail_queue row stays there for the cancel to remove.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        String id = ok("/notify/create", token, Map.of("bizType", "TEST", "detailList", List.of(
                Map.of("msgType", "MAIL", "sendTo", "later@example.com", "subject", "later", "data", "-", "sendAt", tomorrow)))).get("id").asText();
        assertEquals("TEST", ok("/notify/detail?id=" + id, token, null).get("bizType").asText());
        // The notify id is the parent, and its single detail row is looked up by notify_id.
        String detailId = id("SELECT id FROM notify_detail WHERE notify_id = ?", id);
        assertEquals(1, count("SELECT COUNT(*) FROM mail_queue WHERE notify_detail_id = ?", detailId));

        ok("/notify/cancel?id=" + id, token, null);
        // Cancel marks the detail CANCEL and takes its row out of mail_queue.
        assertEquals("CANCEL", id("SELECT status FROM notify_detail WHERE id = ?", detailId));
        assertEquals(0, count("SELECT COUNT(*) FROM mail_queue WHERE notify_detail_id = ?", detailId));
        ok("/notify/delete?id=" + id, token, null);
        // The query counts only rows whose deleted_at is NULL, so a soft-deleted row passes as
        // well as a removed one.
        assertEquals(0, count("SELECT COUNT(*) FROM notify_detail WHERE id = ? AND deleted_at IS NULL", detailId));
    }

    @Test
    void mailQueue() throws Exception {
        // The unique subject picks this message out of every mail the server has caught.
        String subject = uniqueName();
        String id = ok("/notify/create", systemToken(), Map.of("bizType", "TEST", "detailList", List.of(
                Map.of("msgType", "MAIL", "sendTo", "reader@example.com", "subject", subject, "data", "the body")))).get("id").asText();
        String detailId = id("SELECT id FROM notify_detail WHERE notify_id = ?", id);
        // the task marks the detail, then removes its queue row
        await(() -> "REMINDED".equals(id("SELECT status FROM notify_detail WHERE id = ?", detailId))
                && count("SELECT COUNT(*) FROM mail_queue WHERE notify_detail_id = ?", detailId) == 0);
        // MAIL holds messages from all tests, so the mail is found by subject; the recipient, the
        // sender and the trimmed body must match.
        MimeMessage mail = Arrays.stream(MAIL.getReceivedMessages()).filter(m -> subject.equals(subjectOf(m))).findFirst().orElseThrow();
        assertEquals("reader@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("noreply@localhost", mail.getFrom()[0].toString());
        assertEquals("the body", GreenMailUtil.getBody(mail).trim());
        assertEquals(0, count("SELECT COUNT(*) FROM mail_queue WHERE notify_detail_id = ?", detailId));
    }

    @Test
    void smsQueue() {
        // The unique templateId picks this message out of every SMS the stub recorded.
        String template = uniqueName();
        String id = ok("/notify/create", systemToken(), Map.of("bizType", "TEST", "detailList", List.of(
                Map.of("msgType", "SMS", "sendTo", "13812345678", "templateId", template, "args", "[\"1234\", \"5\"]")))).get("id").asText();
        String detailId = id("SELECT id FROM notify_detail WHERE notify_id = ?", id);
        // the task marks the detail, then removes its queue row
        await(() -> "REMINDED".equals(id("SELECT status FROM notify_detail WHERE id = ?", detailId))
                && count("SELECT COUNT(*) FROM sms_queue WHERE notify_detail_id = ?", detailId) == 0);
        // The args went in as a JSON array string and come out as the params list [1234, 5]; the
        // sign name is not part of the request.
        SmsServer.Sms sms = SMS.sent().stream().filter(s -> template.equals(s.templateId())).findFirst().orElseThrow();
        assertEquals("13812345678", sms.phoneNumber());
        assertEquals(List.of("1234", "5"), sms.params());
        assertEquals("Timi", sms.signName());
        assertEquals(0, count("SELECT COUNT(*) FROM sms_queue WHERE notify_detail_id = ?", detailId));
    }

    private int count(String sql, Object... args) {
        // COUNT(*) always returns one row, so the Integer unboxes without a null.
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    private static String subjectOf(MimeMessage message) {
        // Wraps the checked exception of getSubject so the method can be used inside a stream
        // filter.
        try {
            return message.getSubject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** waits up to 20 s for the queue task */
    private static void await(BooleanSupplier done) {
        // The condition is tested before any sleep, so a condition that is already met returns at
        // once. Otherwise it polls every 200 ms until the 20000 ms deadline fails the test.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Interruption is turned into an unchecked exception and ends the wait.
                throw new IllegalStateException(e);
            }
        }
    }

    /** 3 s of 64×48 MPEG-4 video in an MP4 container */
    private static byte[] mp4() throws Exception {
        // The recorder writes to a file, so the bytes are read back and the temp file deleted
        // afterwards.
        File file = File.createTempFile("video", ".mp4");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            recorder.start();
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                // 30 blank frames at 10 fps make 3 s, so the frame at 2 s (frame 20) exists for
                // the thumbnail.
                for (int i = 0; i < 30; i++) {
                    recorder.record(converter.convert(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)));
                }
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        Files.delete(file.toPath());
        return bytes;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image encoded as PNG, whose dimensions the tests read back from thumbnails
        // and metadata.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
