package net.minecraft;

import java.util.List;

/** stand-in for Minecraft's DamageSource: just the damage tags it carries */
public class class_1282 {
    private final List<String> tags;

    public class_1282(String... tags) {
        this.tags = List.of(tags);
    }

    /** whether the source carries the damage tag */
    public boolean method_48789(String tag) {
        return tags.contains(tag);
    }
}
