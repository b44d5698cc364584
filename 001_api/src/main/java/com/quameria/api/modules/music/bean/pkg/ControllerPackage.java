package com.quameria.api.modules.music.bean.pkg;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 控制器发来的数据包
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ControllerPackage extends BasePackage {

    /**
     * 控制指令，为空时不转发给播放器
     */
    private String action;

}
