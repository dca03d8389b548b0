// Stand-in for Minecraft's AbstractBlock (class_4970) with its Settings (class_2251) and
// AbstractBlockState (class_4971). A block refuses settings without a registry key.
package net.minecraft;

import java.util.Objects;

/**
 * Block base with builder settings and a per-block state.
 */
public abstract class class_4970 {
    public final class_2251 settings;

    protected class_4970(class_2251 settings) {
        Objects.requireNonNull(settings.registryKey, "Block id not set");
        this.settings = settings;
    }

    public static class class_2251 {
        public class_5321 registryKey;
        public float hardness;
        public float resistance;
        public boolean dropsNothing;

        private class_2251() {
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_63500(class_5321 registryKey) {
            this.registryKey = registryKey;
            return this;
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        public class_2251 method_42327() {
            dropsNothing = true;
            return this;
        }
    }

    public abstract static class class_4971 {
        private final class_2248 block;

        protected class_4971(class_2248 block) {
            this.block = block;
        }

        public boolean method_27852(class_2248 block) {
            return this.block == block;
        }

        /**
         * Only the AIR block counts, unlike Minecraft, where cave and void air also count.
         */
        public boolean method_26215() {
            return block == class_2246.AIR;
        }
    }
}
