/*
 * Runs the armor system's setup when the mod initializes, then logs a ready message. debugInfo
 * passes messages to the shared info-debug helper with the armor source tag.
 */
package calmetra.craft.armor;

import calmetra.craft.API.system.CalmetraInfoDebugSystem;
import calmetra.craft.armor.system.CustomArmorSystem;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalmetraCraftArmor implements ModInitializer {
    public static final String MOD_ID = "calmetra-craft-armor";

    public static final String DEBUG_SOURCE = "armor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Gives every message from this mod the same source tag, so callers only supply the text and
     * its arguments.
     */
    public static void debugInfo(String message, Object... args) {
        CalmetraInfoDebugSystem.info(LOGGER, DEBUG_SOURCE, message, args);
    }

    @Override
    public void onInitialize() {
        CustomArmorSystem.init();
        debugInfo("Calmetra Craft Armor ready.");
    }
}
