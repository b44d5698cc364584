/*
 * Entity base holding creation, update and deletion timestamps, with Lombok generating the
 * accessors that satisfy Creatable, Updatable and Deletable.
 */
package com.quameria.spring.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.annotation.table.DeleteColumn;
import com.quameria.spring.util.ResponseView;
import com.quameria.utils.Time;

import java.io.Serializable;

import lombok.Data;

/**
 * 基础实体
 */
@Data
public class BaseEntity implements Serializable, Creatable, Updatable, Deletable {

    @JsonView(ResponseView.Public.class)
    protected Long createdAt;

    @JsonView(ResponseView.Public.class)
    protected Long updatedAt;

    /**
     * Marked as the delete column, and only the Admin JSON view exposes it.
     */
    @DeleteColumn
    @JsonView(ResponseView.Admin.class)
    protected Long deletedAt;

    @Override
    @JsonView(ResponseView.Admin.class)
    public boolean isDeleted() {
        // A deletion time still in the future counts as not deleted, matching the mapper's
        // NOT_DELETE SQL filter.
        return deletedAt != null && deletedAt < Time.now();
    }
}
