package calmetra.craft.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import net.fabricmc.loader.Host;

import org.junit.jupiter.api.Test;

/** the woven method_6132, as the stand-in host starts the mod and calls it */
class LivingEntityArmorMixinTest {
    @Test
    void armorReducesDamageThroughTheGame() throws Exception {
        // Deleted so the game starts from the default config, giving the same 4.5 and 7.25 as the
        // unit test.
        Files.deleteIfExists(CustomArmorSystemTest.CONFIG);
        assertEquals(4.5F, Host.run("20", "8", "10"));
        assertEquals(7.25F, Host.run("20", "8", "10", "is_fall"));
        // bypasses-armor damage is left to the game, unless it is fall damage
        assertEquals(10.0F, Host.run("20", "8", "10", "bypasses_armor"));
        assertEquals(7.25F, Host.run("20", "8", "10", "bypasses_armor", "is_fall"));
    }

    @Test
    void disabledLeavesTheGamesOwnResult() throws Exception {
        // Written before Host.run, which starts the entrypoint again and so rereads the file.
        CustomArmorSystemTest.writeConfig("{enableFeature:false}");
        assertEquals(10.0F, Host.run("20", "8", "10", "is_fall"));
    }
}
