// Stand-in for Minecraft's Blocks (class_2246): the vanilla blocks the stand-in game uses.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 AIR = block("air");
    public static final class_2248 STONE = block("stone");

    private class_2246() {
    }

    private static class_2248 block(String path) {
        class_5321 key = class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("minecraft", path));
        return new class_2248(class_4970.class_2251.method_9637().method_63500(key));
    }
}
