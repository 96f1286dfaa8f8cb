/*
 * Checks what translation writes into the copied example. On success, the oclExec methods are
 * rewritten and their bodies serialized while other code is kept; on a failing model, nothing at
 * all is written.
 */
package cyvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import cyvavik.ocltransl.NotImplementedException;
import cyvavik.ocltransl.ParseException;

public class TranslateTest
{
	@Test
	public void rewritesTheOclExecMethodsAndWritesTheirProblems() throws Exception
	{
		Example example = new Example();
		Map<Path, String> before = example.contents();
		example.translated();
		Map<Path, String> after = example.contents();

		assertEquals(before.get(Paths.get("shop/Main.java")), after.get(Paths.get("shop/Main.java")));
		// The test expects five rewritten methods, each giving one serialized body file and one
		// call to MethodBody.call.
		assertEquals(5, after.keySet().stream().filter(p -> p.toString().matches("shop/METHOD_BODY_\\w+\\.ser")).count());
		String sources = after.get(Paths.get("shop/Store.java")) + after.get(Paths.get("shop/Item.java")) + after.get(Paths.get("shop/Cart.java"));
		// Splitting yields one more piece than there are matches.
		assertEquals(5, sources.split("cyvavik\\.oclruntime\\.MethodBody\\.call\\(").length - 1);
		assertTrue(sources.contains("shop.Item.class, int.class, a, b);"));
		assertTrue(sources.contains("return \"Item \" + price"));
		assertFalse(sources.contains("Translate the model first"));
	}

	@Test
	public void writesNothingWhenTheModelDoesNotTranslate() throws Exception
	{
		// A doubled "and" cannot parse; the real literal 1.5 parses but has no translation.
		Example[] examples = { new Example("result >= b and", "result >= b and and"), new Example("result >= b and", "result >= 1.5 and") };
		Class<?>[] errors = { ParseException.class, NotImplementedException.class };

		for (int i = 0; i < examples.length; i++) {
			Map<Path, String> before = examples[i].contents();

			try {
				examples[i].translate();
				fail();
			} catch (RuntimeException e) {
				assertEquals(errors[i], e.getClass());
			}

			// Identical contents show that the failure stopped translate before any file was
			// written.
			assertEquals(before, examples[i].contents());
		}
	}
}
