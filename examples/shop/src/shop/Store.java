/*
 * Holds a store's items as a set kept in insertion order; Main fills it directly, then calls the
 * three operations on it.
 */
package shop;

import java.util.LinkedHashSet;
import java.util.Set;

public class Store {
	Set<Item> items = new LinkedHashSet<Item>();

	public Item cheapest() {
		throw new UnsupportedOperationException("Translate the model first");
	}

	public Set<Item> affordable(int limit) {
		throw new UnsupportedOperationException("Translate the model first");
	}

	public void addItem(int p) {
		throw new UnsupportedOperationException("Translate the model first");
	}
}
