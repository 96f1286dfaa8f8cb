/*
 * A priced item with optional store and cart links; toString names only which links are set.
 */
package shop;

public class Item {
	int price;
	Store store;
	Cart cart;

	public static int larger(int a, int b) {
		throw new UnsupportedOperationException("Translate the model first");
	}

	public String toString() {
		return "Item " + price + (store == null ? "" : " of a store") + (cart == null ? "" : " in a cart");
	}
}
