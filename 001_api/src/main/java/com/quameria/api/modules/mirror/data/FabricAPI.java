/*
 * Carries four string fields; Lombok generates accessors, equality and toString.
 */
package com.quameria.api.modules.mirror.data;

import lombok.Data;

@Data
public class FabricAPI {

    private String name;
    private String fabricVer;
    private String minecraftVer;
    private String mongoId;

}
