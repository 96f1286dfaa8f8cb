/*
 * Builds a store of four items and a cart with budget 12, then calls each shop operation in turn
 * and prints what it returns.
 */
package shop;

/**
 * Calls the operations of the shop, whose bodies the solver computes once the model is translated.
 */
public class Main {
	public static void main(String[] args) {
		Store store = new Store();
		// Item keeps Object's equals, so the two items priced 5 stay distinct objects in the
		// store's set.
		for (int price : new int[] { 3, 5, 5, 8 }) {
			Item item = new Item();
			item.price = price;
			item.store = store;
			store.items.add(item);
		}
		Cart cart = new Cart();
		cart.budget = 12;

		System.out.println("cheapest: " + store.cheapest());
		System.out.println("larger(4, 9): " + Item.larger(4, 9));
		System.out.println("affordable(5): " + store.affordable(5));
		cart.fill(store);
		System.out.println("fill: " + cart.items);
		store.addItem(7);
		System.out.println("addItem(7): " + store.items);
		try {
			store.addItem(-1);
		} catch (RuntimeException e) {
			System.out.println("addItem(-1): " + e.getMessage());
		}
		System.out.println("store: " + store.items);
	}
}
