/*
 * Checks operations that change objects, both on the plain example and on a variant whose altered
 * frame, postconditions and timeout leave no answer. A contract that no state can meet must raise
 * a RuntimeException mentioning "cannot be satisfied" and must leave the items as they were.
 */
package cyvavik;

import static cyvavik.Example.get;
import static cyvavik.Example.items;
import static cyvavik.Example.prices;
import static cyvavik.Example.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModifyTest
{
	private static Example shop;

	/**
	 * addItem may change no store but must remove an item; cheapest, a query, must empty its store;
	 * fill has no time to search.
	 */
	private static Example frame;

	@BeforeClass
	public static void translate() throws Exception
	{
		shop = new Example().translated();
		frame = new Example("propertiesModified=\"Store.items\">\n    <objectsModified>Set{self}", "propertiesModified=\"Store.items\">\n    <objectsModified>Set{}",
			"self.items->size() = self.items@pre->size() + 1 and self.items->includesAll(self.items@pre) and", "self.items->size() = self.items@pre->size() - 1 and",
			"self.items->includes(result) and", "self.items->isEmpty() and", "timeout=\"10\"", "timeout=\"0\"").translated();
	}

	/**
	 * fail() throws an AssertionError, which the catch does not take, so a call that wrongly
	 * returns still fails the test.
	 */
	private static void assertNoSolution(Example example, Object target, String operation, Object argument) throws Throwable
	{
		List<Integer> before = prices(items(target));

		try {
			example.call(target, operation, argument);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be satisfied"));
		}

		assertEquals(before, prices(items(target)));
	}

	@Test
	public void addItemLinksANewItem() throws Throwable
	{
		Object store = shop.store(3, 5, 5, 8);
		List<Object> before = new ArrayList<Object>(items(store));
		shop.call(store, "addItem", 7);

		assertEquals(5, items(store).size());
		assertTrue(items(store).containsAll(before));
		// Four old items plus the new one priced 7 make five, sorted as shown.
		assertEquals(Arrays.asList(3, 5, 5, 7, 8), prices(items(store)));

		for (Object item : items(store))
			assertSame(store, get(item, "store"));

		assertNoSolution(shop, store, "addItem", -1);
	}

	@Test
	public void fillTakesTheBestItems() throws Throwable
	{
		Object store = shop.store(3, 5, 5, 8);
		Object cart = shop.newObject("Cart");
		set(cart, "budget", 12);
		shop.call(cart, "fill", store);

		// Of the subsets of 3, 5, 5, 8 within the budget of 12, only {3, 8} reaches 11, the
		// largest such total.
		assertEquals(Arrays.asList(3, 8), prices(items(cart)));

		for (Object item : items(cart))
			assertSame(cart, get(item, "cart"));
	}

	@Test
	public void onlySelectedObjectsAndVariablePropertiesChange() throws Throwable
	{
		Object store = frame.store(3, 5);
		// An empty objectsModified forbids changing the store, yet the altered postcondition
		// demands one item fewer.
		assertNoSolution(frame, store, "addItem", 1);

		try {
			frame.call(store, "cheapest");
			fail();
		} catch (RuntimeException e) {
			// Whatever cheapest throws, the query has left both items in place.
			assertEquals(Arrays.asList(3, 5), prices(items(store)));
		}
	}

	@Test
	public void noSolutionInTime() throws Throwable
	{
		Object cart = frame.newObject("Cart");
		set(cart, "budget", 12);
		// With timeout 0, even a store of one item is expected to give no solution.
		assertNoSolution(frame, cart, "fill", frame.store(3));
	}
}
