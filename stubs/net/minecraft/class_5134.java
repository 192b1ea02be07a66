package net.minecraft;

/** stand-in for Minecraft's EntityAttributes: the armor toughness attribute, by name */
public final class class_5134 {
    public static final String field_23725 = "armor_toughness";
}
