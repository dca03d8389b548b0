// Stand-in for Minecraft's PlayerActionC2SPacket (class_2846) and its Action (class_2847).
package net.minecraft;

public class class_2846 {
    public enum class_2847 {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK
    }
}
