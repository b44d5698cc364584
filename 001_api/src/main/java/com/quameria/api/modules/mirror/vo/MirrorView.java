/*
 * Response type for the list endpoint; it adds nothing to the fields of Mirror.
 */
package com.quameria.api.modules.mirror.vo;

import com.quameria.api.modules.mirror.entity.Mirror;

public class MirrorView extends Mirror {

}
