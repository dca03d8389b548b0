// Stand-in for Fabric API's FabricItemGroupEntries: a creative tab's entry list that can also
// insert items right after an anchor item (at the end when the anchor is missing).
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1792;

public final class FabricItemGroupEntries implements class_1761.class_7704 {
    private final List<class_1792> items = new ArrayList<>();

    @Override
    public void add(class_1792 item) {
        items.add(item);
    }

    public void addAfter(class_1792 anchor, class_1792... newEntries) {
        int index = items.indexOf(anchor);
        items.addAll(index < 0 ? items.size() : index + 1, Arrays.asList(newEntries));
    }

    public List<class_1792> getItems() {
        return items;
    }
}
