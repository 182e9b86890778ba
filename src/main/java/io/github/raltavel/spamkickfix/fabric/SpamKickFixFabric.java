/*
 * Fabric entry point: at mod initialization it loads the shared spam settings from Fabric's config
 * directory.
 */
package io.github.raltavel.spamkickfix.fabric;

import io.github.raltavel.spamkickfix.SpamKickFix;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class SpamKickFixFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        SpamKickFix.loadConfig(FabricLoader.getInstance().getConfigDir());
    }
}
