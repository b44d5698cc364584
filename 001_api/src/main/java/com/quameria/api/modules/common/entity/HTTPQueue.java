/*
 * Queue entity built from a NotifyDetail, named http_queue by its @Table annotation and adding no
 * fields beyond BaseQueueEntity.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Table("http_queue")
public class HTTPQueue extends BaseQueueEntity {

    public HTTPQueue(NotifyDetail detail) {
        super(detail);
    }
}
