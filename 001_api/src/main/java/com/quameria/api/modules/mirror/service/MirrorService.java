/*
 * Mirror service contract combining get and update operations keyed by String with a listing of
 * all records.
 */
package com.quameria.api.modules.mirror.service;

import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.spring.service.GettableService;
import com.quameria.spring.service.UpdatableService;

import java.util.List;

public interface MirrorService extends GettableService<Mirror, String>, UpdatableService<Mirror> {

    List<Mirror> list();
}
