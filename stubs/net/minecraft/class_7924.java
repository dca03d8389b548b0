// Stand-in for Minecraft's RegistryKeys (class_7924): the keys of the block, item and item group registries.
package net.minecraft;

public final class class_7924 {
    public static final class_5321 field_41254 = class_5321.ofRegistry("block");
    public static final class_5321 field_41197 = class_5321.ofRegistry("item");
    public static final class_5321 ITEM_GROUP = class_5321.ofRegistry("item_group");

    private class_7924() {
    }
}
