package org.nornevo.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a key lookup map alongside a positional list. Both are filled by add().
 */
public class ItemIndex {

	public Map<String,RoomItem> itemsByKey;
	public List<RoomItem> items;
	public ItemIndex() {
		itemsByKey = new HashMap<String,RoomItem>();
		items = new ArrayList<RoomItem>();
	}
	public RoomItem findByKey(String key) {
		return itemsByKey.get(key);
	}
	/**
	 * A repeated key replaces the map entry and takes the item it held out of the list.
	 */
	public void add(RoomItem item) {
		RoomItem replaced = itemsByKey.put(item.key, item);
		if (replaced != null) items.remove(replaced);
		int pos = findInsertIndex(item);
		items.add(pos, item);
	}
	// Halves the pivot towards the lower bound; no ordering comparison is made.
	public int findInsertIndex(RoomItem item) {
		int size = items.size();
		if (size == 0)
			return 0;
		int last = 0;
		int pivot = size;
		// Example: with size 5, pivot goes 5, 2, 1 and stops once |0 - 1| is 1, returning 1.
		while (Math.abs(last - pivot) > 1){
			pivot = (last + pivot) / 2 ;
			RoomItem match = items.get(pivot);
		}
		return pivot;
	}
}
