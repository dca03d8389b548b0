// Stand-in for Minecraft's Items (class_1802): the Operator Utilities items, with the repeating
// command block (field_8468), and stone.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 COMMAND_BLOCK = item("command_block");
    public static final class_1792 CHAIN_COMMAND_BLOCK = item("chain_command_block");
    public static final class_1792 field_8468 = item("repeating_command_block");
    public static final class_1792 COMMAND_BLOCK_MINECART = item("command_block_minecart");
    public static final class_1792 STRUCTURE_BLOCK = item("structure_block");
    public static final class_1792 BARRIER = item("barrier");
    public static final class_1792 DEBUG_STICK = item("debug_stick");
    /**
     * Declared as class_1747 here; Minecraft's Items declares its fields as Item.
     */
    public static final class_1747 STONE = new class_1747(class_2246.STONE, settings("stone"));

    private class_1802() {
    }

    private static class_1792 item(String path) {
        return new class_1792(settings(path));
    }

    private static class_1792.class_1793 settings(String path) {
        return new class_1792.class_1793()
            .method_63686(class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("minecraft", path)));
    }
}
