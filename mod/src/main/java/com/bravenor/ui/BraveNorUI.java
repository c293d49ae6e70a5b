/*
 * Declares the Forge mod and its id, which the client event subscriber reuses.
 */
package com.bravenor.ui;

import net.minecraftforge.fml.common.Mod;

@Mod("bravenor_ui")
public final class BraveNorUI {
    public static final String MODID = "bravenor_ui";
}
