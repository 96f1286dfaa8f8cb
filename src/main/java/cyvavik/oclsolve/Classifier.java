package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * A type with a multiplicity; a multi-valued one is a Set of its kind.
 */
public class Classifier<E extends Expression> implements Serializable
{
	final int kind;
	final String className;
	final Multiplicity multiplicity;

	Classifier(int kind, String className, Multiplicity multiplicity)
	{
		this.kind = kind;
		this.className = className;
		this.multiplicity = multiplicity;
	}

	public Constant<E> newConstant()
	{
		return new Constant<E>(newLeaf("constant"));
	}

	public Variable<E> newVariable()
	{
		return new Variable<E>(newLeaf("variable"));
	}

	/**
	 * The leaf keeps this classifier, so the solver knows the multiplicity of a variable.
	 */
	@SuppressWarnings("unchecked")
	private E newLeaf(String operation)
	{
		// An upper bound of 1 gives a single value; any other, including -1 for unbounded, gives a
		// Set.
		return (E)ExpressionFactory.create(kind, className, multiplicity.getUpper() == 1 ? null : Expression.SET, operation, this);
	}
}
