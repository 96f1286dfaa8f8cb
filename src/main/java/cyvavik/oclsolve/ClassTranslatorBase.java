package cyvavik.oclsolve;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells the solver which classes take part in a problem and which of them may gain objects.
 */
public abstract class ClassTranslatorBase<C, N>
{
	public abstract boolean isVolatile(C c);

	public abstract Set<C> getClasses();

	public abstract TypeHierarchy<C, N> getClassHierarchy();

	/**
	 * Only subtypes among getClasses() are recorded; an object of another subtype counts as one
	 * of its nearest known class.
	 */
	public ClassifierFactory<N> createClassifierFactory(int bitWidth)
	{
		ClassifierFactory<N> factory = new ClassifierFactory<N>(bitWidth);

		for (C c : getClasses()) {
			Set<String> subtypes = new LinkedHashSet<String>();

			for (C subtype : getClassHierarchy().getSubtypes(c)) {
				// Only classes in getClasses get a relation, so a subtype outside them would name
				// a relation that does not exist.
				if (getClasses().contains(subtype))
					subtypes.add(String.valueOf(getClassHierarchy().getName(subtype)));
			}

			// The name goes through String.valueOf and must match the Java class name that the
			// translator looks up.
			String name = String.valueOf(getClassHierarchy().getName(c));
			factory.subtypes.put(name, subtypes);

			// Abstract classes never grow, since create could not instantiate them.
			if (isVolatile(c) && !getClassHierarchy().isAbstract(c))
				factory.growingClasses.add(name);
		}

		return factory;
	}
}
