package cyvavik.oclsolve;

/**
 * The body of an iterator, evaluated once with the bound variable of the iteration.
 */
public interface IteratorBody<T>
{
	/**
	 * Called once while the problem is built, not once per element; the solver ranges x over the
	 * elements.
	 */
	T evaluate(Expression x);
}
