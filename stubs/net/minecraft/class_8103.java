package net.minecraft;

/** stand-in for Minecraft's DamageTypeTags: the two tags used, by name */
public final class class_8103 {
    public static final String field_42241 = "bypasses_armor";
    public static final String field_42250 = "is_fall";
}
