/*
 * A cart: a budget and a set of items kept in insertion order.
 */
package shop;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cart {
	int budget;
	Set<Item> items = new LinkedHashSet<Item>();

	public void fill(Store store) {
		throw new UnsupportedOperationException("Translate the model first");
	}
}
