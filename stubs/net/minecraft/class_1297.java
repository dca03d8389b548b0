// Stand-in for Minecraft's Entity (class_1297): a position in a world and a fall distance. A move
// passes through adjustMovementForCollisions (method_17835; no terrain here) and goes by its result.
package net.minecraft;

public class class_1297 {
    public double field_6017;

    private final class_1937 world;
    private double x;
    private double y;
    private double z;

    public class_1297(class_1937 world) {
        this.world = world;
    }

    public class_1937 method_73183() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public void method_5859(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean method_7325() {
        return false;
    }

    public void move(class_243 movement) {
        class_243 adjusted = method_17835(movement);
        method_5859(x + adjusted.field_1352, y + adjusted.field_1351, z + adjusted.field_1350);
    }

    private class_243 method_17835(class_243 movement) {
        return movement;
    }
}
