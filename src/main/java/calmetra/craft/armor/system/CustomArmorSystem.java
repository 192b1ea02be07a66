/*
 * Replaces armor damage reduction with a configurable formula backed by a JSON file. init builds
 * default values and loads or creates the file through the shared JSON system. It then validates
 * each key into an immutable Settings record and saves the file only when a value was missing,
 * mistyped or normalized. The static settings field is read by isEnabled and applyCustomArmor, and
 * it holds built-in defaults until init replaces it. applyCustomArmor subtracts a flat amount per
 * armor point, scales the rest by a toughness multiplier, weakens armor against fall damage and
 * rounds to an eighth.
 */
package calmetra.craft.armor.system;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import calmetra.craft.API.system.CalmetraJSONSystem;
import calmetra.craft.armor.CalmetraCraftArmor;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/**
 * handles custom armor mechanics including fall damage effectiveness, allows to clamp armor and armor toughness values to configurable limits
 */
public final class CustomArmorSystem {
    private static final String FEATURE_ID = "calmetra_craft_armor";
    /**
     * Folder and file names handed to the JSON system to find this feature's config.
     */
    private static final String JSON_FOLDER_ID = "Armor";
    private static final String JSON_FILE_ID = "calmetra_craft_armor";

    /**
     * Each key is read and written back by loadSettings, so renaming one drops the stored value
     * and writes the default under the new name.
     */
    private static final String KEY_ENABLE_FEATURE = "enableFeature";
    private static final String KEY_ARMOR_POINTS_DAMAGE_REDUCTION = "armorPointsDamageReduction";
    private static final String KEY_ARMOR_TOUGHNESS_POINTS_DAMAGE_REDUCTION = "armorToughnessPointsDamageReduction";
    private static final String KEY_ARMOR_POINTS_CLAMP_LIMIT = "armorPointsClampLimit";
    private static final String KEY_ARMOR_TOUGHNESS_POINTS_CLAMP_LIMIT = "armorToughnessPointsClampLimit";
    private static final String KEY_FALL_DAMAGE_ARMOR_EFFECTIVENESS = "fallDamageArmorEffectiveness";
    /**
     * Grid of one eighth that both the per-point armor reduction and the final damage are rounded
     * to.
     */
    private static final double DOUBLE_INCREMENT = 0.125D;

    private static CalmetraJSONSystem.ManagedJSON featureConfig;
    /**
     * Starts from the record's built-in values, so calls made before init still get a complete
     * settings object.
     */
    private static Settings settings = Settings.defaults();

    private CustomArmorSystem() {
    }

    /** load or create the json for this feature and hydrate settings */
    public static void init() {
        JsonObject defaults = buildDefaults();
        featureConfig = CalmetraJSONSystem.load(JSON_FOLDER_ID, JSON_FILE_ID, defaults);

        // Loading writes normalized or missing values into the root, so the save below keeps the
        // cleaned config on disk.
        SettingsLoadResult configLoad = loadSettings(featureConfig.getRoot());
        settings = configLoad.settings();
        // The write is skipped when the file already matched every normalized value.
        if (configLoad.changed()) {
            featureConfig.save();
        }

        CalmetraCraftArmor.debugInfo("Armor system {} (config at {}).",
                settings.enableFeature ? "enabled" : "disabled",
                featureConfig.getPath());
    }

    public static boolean isEnabled() {
        return settings.enableFeature;
    }

    /**
     * it applies calmetra's custom armor mechanics to the damage, including fall damage handling, this should return the damage adjusted for all calculations and rounded to the increment
     */
    public static float applyCustomArmor(class_1309 entity, class_1282 source, float amount) {
        if (!settings.enableFeature) {
            return amount;
        }

        // Armor is capped at its limit; the toughness attribute is fractional and is floored
        // before capping, so 2.9 counts as 2.
        int armorPoints = clampToLimit(entity.method_6096(), settings.armorPointsClampLimit);
        int armorToughnessPoints = clampToLimit((int) Math.floor(entity.method_45325(class_5134.field_23725)), settings.armorToughnessPointsClampLimit);

        // Flat reduction: 10 damage against 20 armor at 0.125 per point gives 10 - 2.5 = 7.5; when
        // armor exceeds the hit, the result stops at zero instead of going negative.
        double reduced = amount - (armorPoints * settings.armorPointsDamageReduction);
        if (reduced < 0.0D) {
            reduced = 0.0D;
        }

        // The setting is a percent per toughness point: 5 means 0.05, so 8 toughness gives a
        // multiplier of 0.6 and the 7.5 above becomes 4.5.
        double toughnessPercent = settings.armorToughnessPointsDamageReduction / 100.0D;
        double toughnessMultiplier = 1.0D - (toughnessPercent * armorToughnessPoints);
        if (toughnessMultiplier < 0.0D) {
            toughnessMultiplier = 0.0D;
        }

        double finalDamage = reduced * toughnessMultiplier;

        // Extra handling for fall damage: reduce armor effectiveness proportionally.
        if (source.method_48789(class_8103.field_42250)) {
            // Only the mitigated part is scaled: 10 raw and 4.5 final means 5.5 was mitigated, and
            // at effectiveness 0.5 the result is 10 - 2.75 = 7.25.
            double mitigatedDamage = amount - finalDamage;
            finalDamage = amount - (mitigatedDamage * settings.fallDamageArmorEffectiveness);
        }

        // Keeps damage on the eighth grid, so 7.3 becomes 7.25.
        return (float) roundToIncrement(finalDamage);
    }

    private static JsonObject buildDefaults() {
        JsonObject defaults = new JsonObject();
        defaults.addProperty(KEY_ENABLE_FEATURE, true);
        defaults.addProperty(KEY_ARMOR_POINTS_DAMAGE_REDUCTION, DOUBLE_INCREMENT);
        defaults.addProperty(KEY_ARMOR_TOUGHNESS_POINTS_DAMAGE_REDUCTION, 5);
        defaults.addProperty(KEY_ARMOR_POINTS_CLAMP_LIMIT, 100);
        defaults.addProperty(KEY_ARMOR_TOUGHNESS_POINTS_CLAMP_LIMIT, 100);
        defaults.addProperty(KEY_FALL_DAMAGE_ARMOR_EFFECTIVENESS, 0.5D);
        return defaults;
    }

    private static SettingsLoadResult loadSettings(JsonObject root) {
        // Every key goes through the same steps: read it with its default as fallback, normalize
        // it, write it back if the stored value differs, and fold that into changed.
        boolean changed = false;

        boolean enableFeature = readBoolean(root, KEY_ENABLE_FEATURE, true);
        changed |= setBoolean(root, KEY_ENABLE_FEATURE, enableFeature);

        double armorPointsReduction = readDouble(root, KEY_ARMOR_POINTS_DAMAGE_REDUCTION, DOUBLE_INCREMENT);
        // A stored 0.3 becomes 0.25 here, and the file is updated to match.
        double roundedArmorPointsReduction = roundToIncrement(armorPointsReduction);
        changed |= setDouble(root, KEY_ARMOR_POINTS_DAMAGE_REDUCTION, roundedArmorPointsReduction);

        int armorToughnessReduction = readInt(root, KEY_ARMOR_TOUGHNESS_POINTS_DAMAGE_REDUCTION, 5);
        changed |= setInt(root, KEY_ARMOR_TOUGHNESS_POINTS_DAMAGE_REDUCTION, armorToughnessReduction);

        // Negative limits are raised to 0, which makes clampToLimit remove that stat entirely.
        int armorPointsClampLimit = clampMinZero(readInt(root, KEY_ARMOR_POINTS_CLAMP_LIMIT, 100));
        changed |= setInt(root, KEY_ARMOR_POINTS_CLAMP_LIMIT, armorPointsClampLimit);

        int armorToughnessClampLimit = clampMinZero(readInt(root, KEY_ARMOR_TOUGHNESS_POINTS_CLAMP_LIMIT, 100));
        changed |= setInt(root, KEY_ARMOR_TOUGHNESS_POINTS_CLAMP_LIMIT, armorToughnessClampLimit);

        // At 1, fall damage is reduced like any other hit; at 0, armor does nothing against it.
        double fallDamageArmorEffectiveness = clamp01(readDouble(root, KEY_FALL_DAMAGE_ARMOR_EFFECTIVENESS, 0.5D));
        changed |= setDouble(root, KEY_FALL_DAMAGE_ARMOR_EFFECTIVENESS, fallDamageArmorEffectiveness);

        Settings updated = new Settings(
                enableFeature,
                roundedArmorPointsReduction,
                armorToughnessReduction,
                armorPointsClampLimit,
                armorToughnessClampLimit,
                fallDamageArmorEffectiveness
        );
        return new SettingsLoadResult(updated, changed);
    }

    private static double roundToIncrement(double value) {
        // Math.round works on the count of increments, so a half step rounds up: 0.0625 becomes
        // 0.125.
        return Math.round(value / DOUBLE_INCREMENT) * DOUBLE_INCREMENT;
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static int clampMinZero(int value) {
        return Math.max(0, value);
    }

    /**
     * clamps the value between 0 and the limit, a negative limit counts as 0
     */
    private static int clampToLimit(int value, int limit) {
        if (value < 0) {
            return 0; // negative values give no armor bonus or toughness
        }
        // A value of 30 with limit 20 gives 20; with limit -5 it gives 0.
        return Math.min(value, clampMinZero(limit));
    }

    private static boolean readBoolean(JsonObject root, String key, boolean fallback) {
        JsonElement element = root.get(key);
        // Missing keys, objects and wrong types fall back, so a string "true" is not accepted.
        if (element instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return fallback;
    }

    private static int readInt(JsonObject root, String key, int fallback) {
        JsonElement element = root.get(key);
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return primitive.getAsInt();
        }
        return fallback;
    }

    private static double readDouble(JsonObject root, String key, double fallback) {
        JsonElement element = root.get(key);
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return fallback;
    }

    private static boolean setBoolean(JsonObject root, String key, boolean value) {
        JsonElement element = root.get(key);
        // No change is reported only when the existing value is an equal boolean; anything else is
        // overwritten, which marks the file for saving.
        if (element instanceof JsonPrimitive primitive && primitive.isBoolean() && primitive.getAsBoolean() == value) {
            return false;
        }
        root.addProperty(key, value);
        return true;
    }

    private static boolean setInt(JsonObject root, String key, int value) {
        JsonElement element = root.get(key);
        // getAsInt is used for the comparison, so a stored 5.0 counts as equal to 5 and is left as
        // written.
        if (element instanceof JsonPrimitive primitive && primitive.isNumber() && primitive.getAsInt() == value) {
            return false;
        }
        root.addProperty(key, value);
        return true;
    }

    private static boolean setDouble(JsonObject root, String key, double value) {
        JsonElement element = root.get(key);
        // Double.compare gives exact equality, so any value changed by rounding or clamping is
        // rewritten.
        if (element instanceof JsonPrimitive primitive && primitive.isNumber() && Double.compare(primitive.getAsDouble(), value) == 0) {
            return false;
        }
        root.addProperty(key, value);
        return true;
    }

    /**
     * Pairs the parsed settings with whether the JSON root was altered, which tells init to save.
     */
    private record SettingsLoadResult(Settings settings, boolean changed) {
    }

    /**
     * Immutable snapshot that init swaps in as one object, so a reader holding one record sees a
     * consistent set of values.
     */
    private record Settings(
            boolean enableFeature,
            double armorPointsDamageReduction,
            int armorToughnessPointsDamageReduction,
            int armorPointsClampLimit,
            int armorToughnessPointsClampLimit,
            double fallDamageArmorEffectiveness
    ) {
        /**
         * Used only as the field's starting value until init loads the file.
         */
        private static Settings defaults() {
            return new Settings(true, 0.25D, 5, 100, 100, 0.5D);
        }
    }
}
