// Stand-in for Minecraft's ItemGroup (class_1761), a creative tab, with its Entries (class_7704).
// Building the entries lists the vanilla items, then fires the tab's modify-entries event.
package net.minecraft;

import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

public class class_1761 {
    private final class_5321 key;
    private final List<class_1792> vanillaItems;

    public class_1761(class_5321 key, List<class_1792> vanillaItems) {
        this.key = key;
        this.vanillaItems = vanillaItems;
    }

    public List<class_1792> buildEntries() {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        vanillaItems.forEach(entries::add);
        ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(entries);
        return entries.getItems();
    }

    public interface class_7704 {
        void add(class_1792 item);
    }
}
