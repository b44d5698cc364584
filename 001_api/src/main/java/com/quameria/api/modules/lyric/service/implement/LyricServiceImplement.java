/*
 * Fetches lyrics from a remote music search service, and gets stored-lyric operations from
 * AbstractEntityService through the returned mapper. fetchLyric makes two GET calls in order: a
 * search by "song - singer", whose first hit gives the song name and hash, then a lyric request
 * using that hash and the total length. The result is a new Lyric that is not saved here, and any
 * failure becomes a TimiException.
 */
package com.quameria.api.modules.lyric.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.lyric.entity.Lyric;
import com.quameria.api.modules.lyric.mapper.LyricMapper;
import com.quameria.api.modules.lyric.service.LyricService;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Encoder;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.fluent.Request;
import org.springframework.stereotype.Service;

/**
 * 歌词
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class LyricServiceImplement extends AbstractEntityService<Lyric, String> implements LyricService {

    private static final String API_GET_SONG = "http://mobilecdn.kugou.com/api/v3/search/song?";
    private static final String API_GET_LRC = "http://m.kugou.com/app/i/krc.php";
    /**
     * Static, filled once in the static block and shared by every instance; it is added only to
     * the search request.
     */
    private final static Map<String, String> HEADER = new HashMap<>();

    static {
        HEADER.put("host", "www.kugou.com");
        HEADER.put("Cookie", "kg_mid=KG_MID_PLACEHOLDER; kg_dfid=KG_DFID_PLACEHOLDER; kg_dfid_collect=KG_DFID_COLLECT_PLACEHOLDER; Hm_lvt_SITE_ID_PLACEHOLDER=TIMESTAMP_PLACEHOLDER");
        HEADER.put("Accept-Charset", "UTF-8");
    }

    // Mapper

    private final LyricMapper mapper;
    /**
     * Spring fills this with the map that InitLyricSearch publishes as the allLyric bean.
     */
    private final Map<Long, String> allLyric;
    private final ObjectMapper jackson;

    @Override
    protected BaseMapper<Lyric, String> mapper() {
        return mapper;
    }

    /**
     * 根据歌名和歌手获取酷狗的歌词
     *
     * @param song   歌名
     * @param singer 歌手
     * @param tl     总时长
     * @return 歌词
     */
    private Lyric fetchLyric(String song, String singer, int tl) {
        // One map serves both queries; it is cleared before the lyric query is built.
        Map<String, Object> args = new HashMap<>();
        try {
            args.put("format", "json");
            // For song "Hello" and singer "Adele" the keyword is "Hello - Adele"; thirty hits are
            // requested but only the first is read.
            args.put("keyword", song + " - " + singer);
            args.put("page", "1");
            args.put("pagesize", "30");
            Request request = Request.get(API_GET_SONG + Encoder.urlArgs(args));
            HEADER.forEach(request::addHeader);

            String response = request.execute().returnContent().asString();
            // With no hits, get(0) returns null, so the next path call throws, and the catch below
            // turns that into a TimiException.
            JsonNode data = jackson.readTree(response).path("data").path("info").get(0);

            args.clear();
            args.put("cmd", "100");
            args.put("keyword", data.path("songname").asText());
            args.put("hash", data.path("hash").asText());
            args.put("timelength", tl);
            args.put("d", String.valueOf(Math.random()));
            request = Request.get(API_GET_LRC + Encoder.urlArgs(args));
            response = request.execute().returnContent().asString();
            // Drops a leading byte-order mark so the stored content begins with the lyric text.
            if (response.startsWith("\uFEFF")) {
                response = response.substring(1);
            }
            Lyric lyric = new Lyric();
            lyric.setSong(data.path("songname").asText());
            lyric.setSinger(data.path("singername").asText());
            lyric.setContent(response);
            return lyric;
        } catch (Exception e) {
            log.error("fetch lyric fail", e);
            throw new TimiException(TimiCode.ERROR, "无法获取歌词");
        }
    }
}
