package cyvavik.oclsolve;

/**
 * A Bag or a Sequence: a list of parts, each one element or the values of a collect.
 */
public class SequenceExpression extends CollectionExpression
{
	/**
	 * The parts of the other collection follow those of this one.
	 */
	public SequenceExpression union(SequenceExpression other)
	{
		return combine("union", other);
	}

	public SequenceExpression append(Expression element)
	{
		return combine("append", element);
	}

	/**
	 * Typed by this collection unless its elements are still unknown, as for the empty literal.
	 */
	private SequenceExpression combine(String operation, Expression other)
	{
		// The empty literal has kind UNDEFINED. The result then takes its kind and class from the
		// other operand.
		Expression type = (kind == UNDEFINED) ? other : this;
		return (SequenceExpression)ExpressionFactory.create(type.kind, type.className, collection, operation, null, this, other);
	}
}
