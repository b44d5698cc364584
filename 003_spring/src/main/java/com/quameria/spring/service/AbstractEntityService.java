/*
 * Generic entity service that hands each operation to a BaseMapper. The mapper comes from the
 * subclass's mapper() and is fetched on first use. Every operation calls checkMapper first, so no
 * mapper call is made with a null mapper.
 */
package com.quameria.spring.service;

import com.quameria.java.bean.ActionException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.Deletable;
import com.quameria.spring.entity.Updatable;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 实体业务能力层抽象类
 */
@SuppressWarnings("unused")
public abstract class AbstractEntityService<T, P> implements BaseService<T, P> {

    protected BaseMapper<T, P> baseMapper;

    protected abstract BaseMapper<T, P> mapper();

    /**
     * Caches the first non-null mapper() result in baseMapper. While it is null, each call asks
     * mapper() again and passes the result to ActionException.required.
     */
    private void checkMapper() {
        if (baseMapper == null) {
            baseMapper = mapper();
        }
        ActionException.required(baseMapper, "mapper() can not be null");
    }

    @Override
    public PageResult<T> page(Page<T> page) {
        checkMapper();
        return baseMapper.selectPageResult(page);
    }

    @Override
    public void create(T t) {
        checkMapper();
        // Clears the update and delete timestamps, so the inserted record never carries
        // caller-supplied values for them.
        if (t instanceof Updatable updatable) {
            updatable.setUpdatedAt(null);
        }
        if (t instanceof Deletable deletable) {
            deletable.setDeletedAt(null);
        }
        baseMapper.insert(t);
    }

    @Override
    public T get(P id) {
        checkMapper();
        return baseMapper.select(id);
    }

    @Override
    public void update(T t) {
        checkMapper();
        // Goes to the mapper's updateSelective rather than a full-row update.
        baseMapper.updateSelective(t);
    }

    @Override
    public void delete(P p) {
        checkMapper();
        baseMapper.delete(p);
    }

    @Override
    public void destroy(P p) {
        checkMapper();
        // Goes to the mapper's destroy, which is separate from the delete call above.
        baseMapper.destroy(p);
    }
}
