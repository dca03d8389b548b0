// Stand-in for Minecraft's MinecraftClient (class_310): its world, interaction manager and player.
package net.minecraft;

public class class_310 {
    public final class_638 field_1687 = new class_638();
    public final class_636 interactionManager = new class_636(this);
    public final class_746 field_1724 = new class_746(this, field_1687);
}
