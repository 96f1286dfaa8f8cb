package cyvavik.oclsolve;

/**
 * A value the solver chooses, such as the result of an operation.
 */
public class Variable<E extends Expression> extends Constant<E>
{
	/**
	 * Package-private, so only code in this package creates variables.
	 */
	Variable(E expression)
	{
		super(expression);
	}
}
