// Stand-in for Minecraft's ItemGroups (class_7706): the Operator Utilities tab and its key (field_41063).
package net.minecraft;

import java.util.List;

public final class class_7706 {
    public static final class_5321 field_41063 =
        class_5321.method_29179(class_7924.ITEM_GROUP, class_2960.method_60655("minecraft", "op_blocks"));
    public static final class_1761 OPERATOR = new class_1761(field_41063, List.of(
        class_1802.COMMAND_BLOCK,
        class_1802.CHAIN_COMMAND_BLOCK,
        class_1802.field_8468,
        class_1802.COMMAND_BLOCK_MINECART,
        class_1802.STRUCTURE_BLOCK,
        class_1802.BARRIER,
        class_1802.DEBUG_STICK
    ));

    private class_7706() {
    }
}
