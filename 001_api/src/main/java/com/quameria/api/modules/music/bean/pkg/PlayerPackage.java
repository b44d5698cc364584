/*
 * Packet a player sends: the base fields plus its current and next track. Equality includes the
 * inherited fields.
 */
package com.quameria.api.modules.music.bean.pkg;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 播放器发来的数据包
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PlayerPackage extends BasePackage {

    private String nowPlaying;

    private String nextPlay;

}
