package cyvavik.oclsolve;

import java.util.Collection;
import java.util.Set;

/**
 * The model's classes as the translator sees them: C is a class of the model, N its name.
 */
public abstract class TypeHierarchy<C, N>
{
	/**
	 * Every class of the model. Each may be passed to the methods below.
	 */
	public abstract Collection<C> getAllTypes();

	/**
	 * The type itself and every type that has it among its parents.
	 */
	public abstract Set<C> getSubtypes(C type);

	public abstract boolean isAbstract(C type);

	public abstract N getName(C type);

	/**
	 * The folder of the type's package, relative to the source folder.
	 */
	public abstract String getPath(C type);
}
