// Stand-in for Minecraft's RegistryKey (class_5321): the id of a value within the registry named by registry.
package net.minecraft;

public record class_5321(class_2960 registry, class_2960 value) {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");

    public static class_5321 method_29179(class_5321 registry, class_2960 value) {
        return new class_5321(registry.value(), value);
    }

    public static class_5321 ofRegistry(String path) {
        return new class_5321(ROOT, class_2960.method_60655("minecraft", path));
    }
}
