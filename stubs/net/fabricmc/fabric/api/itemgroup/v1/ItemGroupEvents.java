// Stand-in for Fabric API's ItemGroupEvents: one modify-entries event per creative tab key,
// fired while the game builds that tab's entries.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
    private static final Map<class_5321, Event<ModifyEntries>> MODIFY_ENTRIES = new ConcurrentHashMap<>();

    private ItemGroupEvents() {
    }

    public static Event<ModifyEntries> modifyEntriesEvent(class_5321 groupKey) {
        return MODIFY_ENTRIES.computeIfAbsent(groupKey, key -> new Event<>(listeners -> entries -> {
            for (ModifyEntries listener : listeners) {
                listener.modifyEntries(entries);
            }
        }));
    }

    public interface ModifyEntries {
        void modifyEntries(FabricItemGroupEntries entries);
    }
}
