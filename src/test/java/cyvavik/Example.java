/*
 * Builds a fresh copy of the shop example in a temporary folder, and on request translates,
 * compiles and loads it so that tests can create, call and inspect its objects by reflection.
 * translated() must run before newObject, store or call, because the loader stays null until then.
 */
package cyvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import cyvavik.ocltransleclipse.ModelTranslator;

/**
 * A copy of the shop example in a temporary folder, its model changed by text replacements,
 * translated with ModelTranslator, compiled and loaded.
 */
class Example
{
	final Path src;
	private final File model;
	private ClassLoader loader;

	Example(String... replacements) throws Exception
	{
		Path dir = Files.createTempDirectory("shop");
		src = dir.resolve("src");
		String text = new String(Files.readAllBytes(Paths.get("examples/shop/shop.uml")), StandardCharsets.UTF_8);
		// In the temporary folder the relative path to the resources no longer resolves, so the
		// model gets their absolute file URI.
		text = text.replace("../../src/main/resources/", new File("src/main/resources").getAbsoluteFile().toURI().toString());

		// Arguments come in old/new pairs, applied in order to every occurrence. The assertion
		// stops a test whose old text is absent, which would otherwise leave the model unchanged.
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(replacements[i], text.contains(replacements[i]));
			text = text.replace(replacements[i], replacements[i + 1]);
		}

		model = dir.resolve("shop.uml").toFile();
		Files.write(model.toPath(), text.getBytes(StandardCharsets.UTF_8));

		// The temporary folder is new, so Files.copy never meets an existing target.
		for (Path p : files(Paths.get("examples/shop/src"))) {
			Path copy = src.resolve(Paths.get("examples/shop/src").relativize(p).toString());
			Files.createDirectories(copy.getParent());
			Files.copy(p, copy);
		}
	}

	void translate() throws Exception
	{
		ModelTranslator.translate(model, src.toFile(), 8);
	}

	Example translated() throws Exception
	{
		translate();
		List<String> arguments = new ArrayList<String>();
		arguments.add("-nowarn");
		arguments.add("-cp");
		arguments.add(System.getProperty("java.class.path"));

		for (Path p : files(src)) {
			if (p.toString().endsWith(".java"))
				arguments.add(p.toString());
		}

		// Without -d, javac writes each class file beside its source, which is why the loader
		// reads from src; 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
		// The parent loader supplies the runtime and test classes that the translated code refers
		// to.
		loader = new URLClassLoader(new URL[] { src.toUri().toURL() }, getClass().getClassLoader());
		return this;
	}

	/**
	 * The text of every file in the copy by its path.
	 */
	Map<Path, String> contents() throws Exception
	{
		Map<Path, String> contents = new TreeMap<Path, String>();

		// ISO-8859-1 maps every byte to one character, so binary serialized files read without
		// decoding errors and compare exactly.
		for (Path p : files(src))
			contents.put(src.relativize(p), new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));

		return contents;
	}

	static List<Path> files(Path dir) throws Exception
	{
		try (Stream<Path> walk = Files.walk(dir)) {
			return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * A store holding new items of these prices, both ends of each link set.
	 */
	Object store(int... prices) throws Exception
	{
		Object store = newObject("Store");

		// Setting the item's store and adding the item to the store's items keeps both ends of the
		// link consistent.
		for (int price : prices) {
			Object item = newObject("Item");
			set(item, "price", price);
			set(item, "store", store);
			items(store).add(item);
		}

		return store;
	}

	Object newObject(String className) throws Exception
	{
		return loader.loadClass("shop." + className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Calls the public method of that name on an object, or of the class shop.Item with a
	 * String target, and throws what it throws.
	 */
	Object call(Object target, String name, Object... args) throws Throwable
	{
		Class<?> c = (target instanceof String) ? loader.loadClass("shop." + target) : target.getClass();

		// Takes the first public method of that name, inherited ones included, so it suits only
		// names without overloads.
		for (Method method : c.getMethods()) {
			if (method.getName().equals(name)) {
				try {
					return method.invoke(target instanceof String ? null : target, args);
				} catch (InvocationTargetException e) {
					// Unwrapping lets tests catch the very exception that the translated method
					// threw.
					throw e.getCause();
				}
			}
		}

		throw new NoSuchMethodException(name);
	}

	static Object get(Object object, String field) throws Exception
	{
		// Only fields declared by the object's own class are found; setAccessible opens private
		// ones.
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(object);
	}

	static void set(Object object, String field, Object value) throws Exception
	{
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(object, value);
	}

	@SuppressWarnings("unchecked")
	static Collection<Object> items(Object owner) throws Exception
	{
		return (Collection<Object>)get(owner, "items");
	}

	static List<Integer> prices(Collection<?> items) throws Exception
	{
		List<Integer> prices = new ArrayList<Integer>();

		for (Object item : items)
			prices.add((Integer)get(item, "price"));

		// Ascending order lets tests compare prices whatever the collection's order; duplicates
		// are kept.
		prices.sort(null);
		return prices;
	}
}
