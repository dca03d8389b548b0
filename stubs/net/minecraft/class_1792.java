// Stand-in for Minecraft's Item (class_1792) and its Settings (class_1793). An item refuses
// settings without a registry key.
package net.minecraft;

import java.util.Objects;

public class class_1792 {
    private final class_5321 registryKey;

    public class_1792(class_1793 settings) {
        registryKey = Objects.requireNonNull(settings.registryKey, "Item id not set");
    }

    @Override
    public String toString() {
        return registryKey.value().toString();
    }

    public static class class_1793 {
        private class_5321 registryKey;

        public class_1793 method_63686(class_5321 registryKey) {
            this.registryKey = registryKey;
            return this;
        }

        // Block-prefixed translation keys: the stand-in has no translations.
        public class_1793 method_63685() {
            return this;
        }
    }
}
