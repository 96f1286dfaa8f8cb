/*
 * Loads a serialized problem from a class resource and runs it on live objects. call finds and
 * deserializes the resource. solve gathers every object reachable through the model's properties
 * and lets the QueryEvaluator work out which objects each property may change. A KodkodTranslator
 * then searches for a post-state, and the changes are written back into fields before the result
 * is converted to the requested Java type. Fields are found by name through getField, which
 * reaches private and inherited ones. The translator must be bound before it solves, and the
 * result is read before writeBack.
 */
package cyvavik.oclruntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.KodkodTranslator;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.Variable;

/**
 * The problem of one operation, which the generated method body loads and solves on the live
 * objects at every call.
 */
public class MethodBody implements Serializable
{
	private final ClassifierFactory<String> classifierFactory;
	private final PropertyContainer<PropertyID, String> properties;
	private final Collection<PropertyID> allProperties;
	/**
	 * Null when the problem has no self; call then passes null for self.
	 */
	private final Constant<?> selfVar;
	private final List<Constant<? extends Expression>> inParams;
	/**
	 * Null when the operation has no result; solve then returns null without reading a value.
	 */
	private final Variable<? extends Expression> returnVar;
	private final Problem problem;
	/**
	 * Gives, for each property, the objects the call may change; solve uses it as the modifiable
	 * map of the translator.
	 */
	private final QueryEvaluator<PropertyID> queryEvaluator;

	/**
	 * Keeps the references it is given; a MethodBody is serialized with all of them, so each value
	 * must itself be serializable.
	 */
	public MethodBody(ClassifierFactory<String> classifierFactory, PropertyContainer<PropertyID, String> properties, Collection<PropertyID> allProperties, Constant<?> selfVar, List<Constant<? extends Expression>> inParams, Variable<? extends Expression> returnVar, Problem problem, QueryEvaluator<PropertyID> queryEvaluator)
	{
		this.classifierFactory = classifierFactory;
		this.properties = properties;
		this.allProperties = allProperties;
		this.selfVar = selfVar;
		this.inParams = inParams;
		this.returnVar = returnVar;
		this.problem = problem;
		this.queryEvaluator = queryEvaluator;
	}

	/**
	 * Loads the resource beside the owner class (for an instance, its class or a superclass),
	 * finds a post-state that satisfies the contract, writes it into the objects and returns the
	 * result as a value of returnType. Throws, changing nothing, when there is none.
	 */
	public static Object call(String resource, Object selfOrOwnerClass, Class<?> returnType, Object... params)
	{
		// A Class argument is its own owner; for an instance, the runtime class is the first place
		// searched.
		Class<?> owner = (selfOrOwnerClass instanceof Class) ? (Class<?>)selfOrOwnerClass : selfOrOwnerClass.getClass();
		InputStream in = null;

		// Class.getResourceAsStream resolves a relative name in the class's package; the first
		// class up the chain that has the resource wins, so a subclass's copy shadows one beside
		// its superclass.
		for (Class<?> c = owner; in == null && c != null; c = c.getSuperclass())
			in = c.getResourceAsStream(resource);

		if (in == null)
			throw new RuntimeException("Resource " + resource + " not found beside " + owner.getName());

		MethodBody body;

		// try-with-resources closes the stream on success and on failure alike.
		try (ObjectInputStream objectIn = new ObjectInputStream(in)) {
			body = (MethodBody)objectIn.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Cannot load " + resource, e);
		}

		// With no self variable, self is passed as null even if an instance was given, so that
		// instance is not walked unless it is reachable from the parameters. The owner's class
		// loader is handed on so that new objects come from the same loader.
		return body.solve((body.selfVar == null) ? null : selfOrOwnerClass, returnType, params, owner.getClassLoader());
	}

	private Object solve(Object self, Class<?> returnType, Object[] params, ClassLoader loader)
	{
		// The pre-state: every object reachable from self and the arguments through the
		// properties of the model.
		Set<Object> objects = new LinkedHashSet<Object>();
		// Breadth-first from the parameters, then self; a null self or parameter is taken off the
		// queue and skipped.
		LinkedList<Object> toDo = new LinkedList<Object>(Arrays.asList(params));
		toDo.add(self);

		while (!toDo.isEmpty()) {
			Object object = toDo.removeFirst();

			// A collection is flattened into its elements and is not itself an object. Any other
			// non-null value that is not a String, Number or Boolean joins the pre-state, and
			// objects.add returning false stops a revisit, so cycles between objects end.
			if (object instanceof Collection)
				toDo.addAll((Collection<?>)object);
			else if (object != null && !(object instanceof String || object instanceof Number || object instanceof Boolean) && objects.add(object)) {
				// Every property name is tried on every object; read yields the empty set where
				// the class has no field of that name.
				for (PropertyID id : allProperties)
					toDo.addAll(read(object, id.getPropertyName()));
			}
		}

		// The modifies queries run on the unchanged objects, so the set of changeable objects is
		// fixed before the search begins.
		Map<PropertyID, List<Object>> modifiable = queryEvaluator.evaluate(objects, self, params);
		KodkodTranslator translator = newTranslator(classifierFactory, properties, objects, modifiable, loader);
		// Binding must precede solve, because solve collects the strings of the bound values as
		// atoms.
		translator.bind(selfVar, inParams, self, params);
		Expression result = (returnVar == null) ? null : returnVar.getExpression();

		// Nothing has been written at this point, because writeBack runs only after a successful
		// solve.
		if (!translator.solve(problem, result))
			throw new RuntimeException("The contract cannot be satisfied: no post-state meets the postconditions and invariants.");

		// The result is read before writeBack: getValue may create new objects and queue them, and
		// writeBack then writes their properties as well.
		List<Object> values = (result == null) ? null : translator.getValue(result);
		translator.writeBack();

		if (values == null)
			return null;

		// newCollection picks the concrete type: a Set or Collection return type gets a
		// LinkedHashSet, a List gets an ArrayList.
		if (Collection.class.isAssignableFrom(returnType)) {
			Collection<Object> collection = newCollection(returnType);
			collection.addAll(values);
			return collection;
		}

		// Array.set unwraps boxed values, so an int[] return type takes the Integer atoms
		// directly.
		if (returnType.isArray()) {
			Object array = Array.newInstance(returnType.getComponentType(), values.size());

			for (int i = 0; i < values.size(); i++)
				Array.set(array, i, values.get(i));

			return array;
		}

		// A single-valued result takes its only value; an empty value, which is undefined, becomes
		// null.
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Reads and writes the fields named like the properties, and makes new objects with their
	 * no-argument constructors from the class loader of the owner.
	 */
	static KodkodTranslator newTranslator(ClassifierFactory<String> classifierFactory, PropertyContainer<PropertyID, String> properties, Collection<Object> objects, Map<?, ? extends Collection<?>> modifiable, final ClassLoader loader)
	{
		return new KodkodTranslator(classifierFactory, properties, objects, modifiable)
		{
			// Reading goes through the same field lookup that solve uses to gather the pre-state.
			protected Collection<?> read(Object object, Object propertyId)
			{
				return MethodBody.read(object, ((PropertyID)propertyId).getPropertyName());
			}

			@SuppressWarnings("unchecked")
			protected void write(Object object, Object propertyId, List<Object> values)
			{
				Field field = getField(object.getClass(), ((PropertyID)propertyId).getPropertyName());

				try {
					// A single-valued field gets the first value, or null when empty. A primitive
					// field is left alone when the value is empty, since null cannot be stored
					// there.
					if (Collection.class.isAssignableFrom(field.getType())) {
						Collection<Object> collection = (Collection<Object>)field.get(object);

						// A null collection field is replaced by a new one of a type the field can
						// hold before it is filled.
						if (collection == null) {
							collection = newCollection(field.getType());
							field.set(object, collection);
						}

						// The collection is emptied and refilled in place, so other holders of the
						// same collection see the new contents.
						collection.clear();
						collection.addAll(values);
					} else if (!values.isEmpty() || !field.getType().isPrimitive())
						field.set(object, values.isEmpty() ? null : values.get(0));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}

			protected Object create(String className)
			{
				try {
					// The class is resolved through the loader passed in and needs an accessible
					// no-argument constructor; any reflective failure is wrapped with the class
					// name.
					return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("Cannot make a new " + className, e);
				}
			}
		};
	}

	private static Collection<?> read(Object object, String name)
	{
		Field field = getField(object.getClass(), name);

		try {
			Object value = (field == null) ? null : field.get(object);

			// A missing field or a null value gives the empty set, a collection is returned as it
			// is, and anything else becomes a one-element set.
			if (value == null)
				return Collections.emptySet();

			return (value instanceof Collection) ? (Collection<?>)value : Collections.singleton(value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The field of that name in the class or a superclass, whatever its visibility.
	 */
	private static Field getField(Class<?> c, String name)
	{
		// The class itself is searched before its superclasses, so a field that hides one of the
		// same name further up wins.
		for (; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					// setAccessible lets package and private fields be read and written from this
					// package, as the shop classes need.
					field.setAccessible(true);
					return field;
				}
			}
		}

		return null;
	}

	private static Collection<Object> newCollection(Class<?> type)
	{
		// LinkedHashSet is chosen wherever the declared type can hold one (Set, Collection); any
		// other type, such as List, gets an ArrayList.
		return type.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
	}
}
