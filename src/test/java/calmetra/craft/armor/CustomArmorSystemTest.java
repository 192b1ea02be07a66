/*
 * Tests the armor config and damage formula by writing or deleting the JSON file under the working
 * directory, running the mod's initializer with System.err captured, then checking the normalized
 * file and the damage CustomArmorSystem returns. All tests share one file path and call initialize
 * again after changing it, so each result depends on the file present at that moment.
 */
package calmetra.craft.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calmetra.craft.armor.system.CustomArmorSystem;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_8103;

import org.junit.jupiter.api.Test;

class CustomArmorSystemTest {
    static final Path CONFIG = Path.of("config", "Armor", "calmetra_craft_armor.json");

    static void writeConfig(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /**
     * Swaps System.err for a buffer only while the initializer runs, restoring it in finally even
     * if it throws; the tests look for the [armor] log lines in the returned text.
     */
    private static String initialize() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            new CalmetraCraftArmor().onInitialize();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    private static void assertConfig(String expected) throws Exception {
        // Compares parsed JSON values, so key order and layout don't matter, and the lenient
        // parser accepts the unquoted keys in expected.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(Files.readString(CONFIG)));
    }

    private static float hit(int armor, double toughness, float amount, String... tags) {
        // Builds an entity with the given armor points and toughness and a source carrying the
        // given tags, then returns what CustomArmorSystem leaves of amount.
        return CustomArmorSystem.applyCustomArmor(new class_1309(armor, toughness), new class_1282(tags), amount);
    }

    @Test
    void startupWritesTheDefaultsAndLogs() throws Exception {
        Files.deleteIfExists(CONFIG);
        String log = initialize();
        assertConfig("{enableFeature:true,armorPointsDamageReduction:0.125,armorToughnessPointsDamageReduction:5,"
                + "armorPointsClampLimit:100,armorToughnessPointsClampLimit:100,fallDamageArmorEffectiveness:0.5}");
        assertTrue(log.contains("[armor] Armor system enabled (config at " + CONFIG + ")."), log);
        assertTrue(log.contains("[armor] Calmetra Craft Armor ready."), log);
        // With the defaults, 10 - 20 * 0.125 = 7.5, then 7.5 * (1 - 8 * 0.05) = 4.5; a fall at 0.5
        // effectiveness keeps half of the 5.5 saved, so 10 - 2.75 = 7.25.
        assertEquals(4.5F, hit(20, 8, 10));
        assertEquals(7.25F, hit(20, 8, 10, class_8103.field_42250));
    }

    @Test
    void wrongTypesAndOutOfRangeValuesAreNormalizedAndMissingKeysFilled() throws Exception {
        writeConfig("{enableFeature:\"yes\",armorPointsDamageReduction:0.3,armorToughnessPointsDamageReduction:\"x\","
                + "armorPointsClampLimit:-5,fallDamageArmorEffectiveness:2}");
        initialize();
        // Expected results: a non-boolean or non-number value takes its default, 0.3 becomes 0.25,
        // -5 becomes 0, 2 becomes 1.0, and the missing toughness limit is added at 100.
        assertConfig("{enableFeature:true,armorPointsDamageReduction:0.25,armorToughnessPointsDamageReduction:5,"
                + "armorPointsClampLimit:0,armorToughnessPointsClampLimit:100,fallDamageArmorEffectiveness:1.0}");
        // armor clamped to 0: only toughness reduces, and falls keep all of it
        assertEquals(6.0F, hit(20, 8, 10, class_8103.field_42250));
    }

    @Test
    void aFileThatNeedsNothingIsNotRewritten() throws Exception {
        String json = "{\"enableFeature\":false,\"armorPointsDamageReduction\":0.5,\"armorToughnessPointsDamageReduction\":10,"
                + "\"armorPointsClampLimit\":4,\"armorToughnessPointsClampLimit\":3,\"fallDamageArmorEffectiveness\":0.0}";
        writeConfig(json);
        assertTrue(initialize().contains("Armor system disabled"));
        // Compared as raw text, so the test requires a complete, in-range file to be left exactly
        // as written.
        assertEquals(json, Files.readString(CONFIG));
        // With the feature off, the 10 passes through unchanged despite 20 armor.
        assertEquals(10.0F, hit(20, 8, 10));
    }

    @Test
    void reductionIsClampedLimitedAndRoundedToAnEighth() throws Exception {
        writeConfig("{armorPointsClampLimit:4,armorToughnessPointsClampLimit:3,fallDamageArmorEffectiveness:0}");
        initialize();
        // 10 - 4 * 0.125 = 9.5, times 1 - 3 * 0.05 = 8.075, snapped to 8.125
        assertEquals(8.125F, hit(20, 8, 10));
        // no armor effect on falls at 0 effectiveness
        assertEquals(10.0F, hit(20, 8, 10, class_8103.field_42250));
        // Only this key is written, so the next initialize restores the limits and fall
        // effectiveness to their defaults.
        writeConfig("{armorPointsDamageReduction:1}");
        initialize();
        // flat reduction beyond the damage and toughness beyond 100% both stop at 0
        assertEquals(0.0F, hit(20, 0, 10));
        assertEquals(0.0F, hit(0, 25, 10));
    }
}
