package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * A value the caller gives, such as self or a parameter.
 */
public class Constant<E extends Expression> implements Serializable
{
	private final E expression;

	/**
	 * Made through Classifier.newConstant, which fixes its type.
	 */
	Constant(E expression)
	{
		this.expression = expression;
	}

	public E getExpression()
	{
		return expression;
	}
}
