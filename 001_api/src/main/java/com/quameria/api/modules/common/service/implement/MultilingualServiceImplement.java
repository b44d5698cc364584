/*
 * Serves multilingual text entries through a Redis read-through cache whose keys are
 * "MULTILINGUAL:" plus the id. get and listByIdList fill the cache from the database, and update
 * and delete evict the entry after the database change so the next read reloads it.
 * createIfDifferent compares given text with the stored row and creates a new entry instead of
 * editing a shared one.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.common.mapper.MultilingualMapper;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.spring.util.Redis;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * {@link MultilingualService}
 *
 * @see com.quameria.api
 */
@Slf4j
@Service
@AllArgsConstructor
public class MultilingualServiceImplement extends AbstractEntityService<Multilingual, String> implements MultilingualService {

    private static final String KEY_PREFIX = "MULTILINGUAL:";

    private final MultilingualMapper mapper;
    /**
     * Holds the cached Multilingual values under keys built by getKey.
     */
    private final Redis<String, Multilingual> redisLanguage;

    @Override
    protected BaseMapper<Multilingual, String> mapper() {
        return mapper;
    }

    @Override
    public Multilingual get(String id) {
        // The cache is checked first, and the database is read only on a miss.
        Multilingual result = redisLanguage.get(getKey(id));
        if (result == null) {
            result = super.get(id);
            if (result != null) {
                // Only non-null results are cached, so an id with no row reaches the database on
                // every call. The expiry value matches the one used in listByIdList.
                redisLanguage.set(getKey(id), result, 604800000L);
            }
        }
        return result;
    }

    @Override
    public void update(Multilingual multilingual) {
        // The database is written first and the key is evicted afterwards, so the next get reloads
        // the new value.
        super.update(multilingual);
        redisLanguage.destroy(getKey(multilingual.getId()));
    }

    @Override
    public void delete(String id) {
        super.delete(id);
        // The cache entry is evicted after the row is deleted, so get cannot keep returning the
        // removed text.
        redisLanguage.destroy(getKey(id));
    }

    @Override
    public String createIfDifferent(String id, String zhCN) {
        // No text given keeps the current link (an update that leaves the name out).
        if (zhCN == null) {
            return id;
        }
        // A null id skips the lookup and goes straight to creation. mapper.select bypasses the
        // cache, so the comparison uses the stored row.
        Multilingual multilingual = id == null ? null : mapper.select(id);
        // The comparison is exact and case-sensitive. Changed text (or no current entry) creates a
        // new entry and returns its id, and the existing row is left untouched.
        if (multilingual == null || !zhCN.equals(multilingual.getZhCN())) {
            return this.create(zhCN);
        }
        // For example, if id "x" holds "你好" and zhCN is "你好", "x" is returned. With "您好" instead,
        // a new id is returned.
        return multilingual.getId();
    }

    @Override
    public List<Multilingual> listByIdList(List<String> idList) {
        List<Multilingual> result = new ArrayList<>();
        List<String> notInCacheIdList = new ArrayList<>();

        // Splits the ids into cache hits, which are added right away, and misses, which are
        // fetched together.
        for (String id : idList) {
            Multilingual cache = redisLanguage.get(getKey(id));
            if (cache == null) {
                notInCacheIdList.add(id);
            } else {
                result.add(cache);
            }
        }

        // All misses are fetched in a single query, and each row found is cached with the same
        // expiry as in get.
        List<Multilingual> notInCache = mapper.selectByIdList(notInCacheIdList);
        for (Multilingual multilingual : notInCache) {
            redisLanguage.set(getKey(multilingual.getId()), multilingual, 604800000L);
        }
        // Cached entries come first and database rows follow, so the result is not in idList
        // order, and ids with no row are simply absent.
        result.addAll(notInCache);
        return result;
    }

    private String getKey(String id) {
        // For example, id "abc" gives "MULTILINGUAL:abc", and a null id gives "MULTILINGUAL:null".
        return "%s%s".formatted(KEY_PREFIX, id);
    }
}
