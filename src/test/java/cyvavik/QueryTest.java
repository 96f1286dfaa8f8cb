/*
 * Tests how OCL expressions translate by checking the values the solver returns. Most cases share
 * one model in which the postcondition of Item::larger is a chain of implications, one per
 * expression. The first argument selects which expression the result must equal, and b is 3 in
 * every such call.
 */
package cyvavik;

import static cyvavik.Example.get;
import static cyvavik.Example.prices;
import static cyvavik.Example.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest
{
	/**
	 * Item::larger(a, b) returns for a = i the value of the i-th expression, and has no result
	 * for a = 0.
	 */
	private static final String[] EXPRESSIONS = {
		"Set{2, 3}->collect(x | 2)->sum()", "Set{1, 2, 3}->collect(x | x.div(2))->size()", "Bag{1, 2, 2}->sum() + Sequence{1..4}->sum()",
		"Set{1, 2, 3, 4}->select(x | x > 2)->sum()", "Set{1, 2, 3, 4}->reject(x | x > 2)->sum()",
		"if Set{1, 2}->forAll(x | x > 1) then 1 else 0 endif", "if Set{1, 2}->exists(x | x > 1) then 1 else 0 endif",
		"if Set{1, 2, 3}->one(x | x > 1) then 1 else 0 endif", "Set{1, 5}->any(x | x > 2)", "if Bag{1, 1}->forAll(x | x = 1) then 1 else 0 endif",
		"let y : Integer = b * 2 in if y > 5 then y else 0 endif",
		"if null.oclIsUndefined() and Set{1}->any(x | x > 5).oclIsUndefined() and not b.oclIsUndefined() then 1 else 0 endif",
		"7.div(2) * 10 + 7.mod(2) - (-3).abs() + 2.max(4) * 2.min(4)",
		"if 2 &lt; 3 and 3 &lt;= 3 and 4 > 3 and 3 >= 3 and 2 &lt;> 3 and (true xor false) and (false implies false) then 1 else 0 endif",
		"Set{1, 2}->union(Set{2, 3})->sum() * 10 + Set{1, 2}->intersection(Set{2, 3})->sum()", "Set{1, 2}->including(5)->excluding(1)->sum()",
		"if Set{1, 2} = Set{2, 1} and Set{1, 2}->includesAll(Set{2}) and Set{1}->excludesAll(Set{2}) and Set{1}->excludes(2) and Set{1, 2}->includes(2) and Set{1}->notEmpty() and Set{1}->excluding(1)->isEmpty() then 1 else 0 endif" };

	private static Example example;

	@BeforeClass
	public static void translate() throws Exception
	{
		// For a = 1 the appended conjunct reads (a = 1 implies result = Set{2, 3}->collect(x |
		// 2)->sum()); the leading a >= 1 leaves a = 0 with no result.
		StringBuilder postcondition = new StringBuilder("a >= 1");

		for (int i = 0; i < EXPRESSIONS.length; i++)
			postcondition.append(" and (a = ").append(i + 1).append(" implies result = ").append(EXPRESSIONS[i]).append(")");

		// The built text replaces the original postcondition of larger; comparisons appear as &lt;
		// because the text goes into the XML model.
		example = new Example("result >= a and result >= b and (result = a or result = b)", postcondition.toString()).translated();
	}

	private static Object evaluate(int i) throws Throwable
	{
		return example.call("Item", "larger", i, 3);
	}

	@Test
	public void answersQueriesFromTheObjects() throws Throwable
	{
		Example shop = new Example().translated();
		Object store = shop.store(3, 5, 5, 8);

		assertEquals(3, get(shop.call(store, "cheapest"), "price"));
		// Under the original contract, larger returns the bigger argument, here 9.
		assertEquals(9, shop.call("Item", "larger", 4, 9));
		assertEquals(Arrays.asList(3, 5, 5), prices((Collection<?>)shop.call(store, "affordable", 5)));

		set(Example.items(store).iterator().next(), "price", 9);
		assertEquals(5, get(shop.call(store, "cheapest"), "price"));
		assertEquals(Arrays.asList(5, 5), prices((Collection<?>)shop.call(store, "affordable", 5)));
	}

	@Test
	public void returnsPrimitiveArrays() throws Throwable
	{
		// The postcondition and the model's return type of affordable become integer. Store.java
		// is changed to return int[] before translating, so model and source agree.
		Example shop = new Example("result = self.items->select(i | i.price &lt;= limit)", "result = Set{limit, limit + 1}",
			"\"affordable.result\" name=\"result\" type=\"shop.Item\" direction=\"return\">",
			"\"affordable.result\" name=\"result\" direction=\"return\"><type xmi:type=\"uml:PrimitiveType\" href=\"pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml#Integer\"/>");
		Path store = shop.src.resolve("shop/Store.java");
		Files.write(store, new String(Files.readAllBytes(store), StandardCharsets.UTF_8).replace("public Set<Item> affordable", "public int[] affordable").getBytes(StandardCharsets.UTF_8));

		int[] result = (int[])shop.translated().call(shop.newObject("Store"), "affordable", 5);
		// Set order is not fixed, so the result is sorted: limit 5 gives 5 and 6.
		Arrays.sort(result);
		assertArrayEquals(new int[] { 5, 6 }, result);
	}

	@Test
	public void bagsCountEqualValues() throws Throwable
	{
		// collect keeps duplicates: Set{2, 3} yields Bag{2, 2}, sum 4, and halving 1, 2, 3 gives
		// 0, 1, 1, size 3. Bag{1, 2, 2} sums to 5, plus 10 for 1..4, giving 15.
		assertEquals(4, evaluate(1));
		assertEquals(3, evaluate(2));
		assertEquals(15, evaluate(3));
	}

	@Test
	public void iterators() throws Throwable
	{
		// select keeps 3 and 4, sum 7; reject keeps 1 and 2, sum 3. one is false because 2 and 3
		// both exceed 1, and any finds only 5.
		assertEquals(7, evaluate(4));
		assertEquals(3, evaluate(5));
		assertEquals(0, evaluate(6));
		assertEquals(1, evaluate(7));
		assertEquals(0, evaluate(8));
		assertEquals(5, evaluate(9));
		assertEquals(1, evaluate(10));
	}

	@Test
	public void letIfAndUndefinedValues() throws Throwable
	{
		// With b = 3, y is 6, which exceeds 5.
		assertEquals(6, evaluate(11));
		assertEquals(1, evaluate(12));
	}

	@Test
	public void integersAndBooleans() throws Throwable
	{
		// 30 + 1 - 3 + 4 * 2 gives 36.
		assertEquals(36, evaluate(13));
		assertEquals(1, evaluate(14));
	}

	@Test
	public void sets() throws Throwable
	{
		// The union 1, 2, 3 sums to 6; times 10 plus the intersection's 2 gives 62. Including 5
		// and excluding 1 leaves 2 and 5, sum 7.
		assertEquals(62, evaluate(15));
		assertEquals(7, evaluate(16));
		assertEquals(1, evaluate(17));
	}

	@Test
	public void noResultSatisfiesTheContract() throws Throwable
	{
		try {
			evaluate(0);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be satisfied"));
		}
	}
}
