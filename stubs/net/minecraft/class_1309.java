package net.minecraft;

/** stand-in for Minecraft's LivingEntity: armor points and toughness as given, none of the game's own armor math */
public class class_1309 {
    private final int armor;
    private final double toughness;

    public class_1309(int armor, double toughness) {
        this.armor = armor;
        this.toughness = toughness;
    }

    /** armor points */
    public int method_6096() {
        return armor;
    }

    /** an attribute's value; armor toughness is the only one held */
    public double method_45325(String attribute) {
        return class_5134.field_23725.equals(attribute) ? toughness : 0.0D;
    }

    /** applyArmorToDamage: the amount comes back unchanged */
    public float method_6132(class_1282 source, float amount) {
        return amount;
    }
}
