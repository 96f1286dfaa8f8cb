/*
 * Builds Integer nodes. Arithmetic goes through derive and stays Integer, while comparisons go
 * through bool and give Boolean nodes. Each node keeps this expression as its first argument and
 * the other operand, if any, as the second.
 */
package cyvavik.oclsolve;

public class IntegerExpression extends Expression
{
	public IntegerExpression plus(IntegerExpression other)
	{
		return (IntegerExpression)derive("plus", other);
	}

	public IntegerExpression minus(IntegerExpression other)
	{
		return (IntegerExpression)derive("minus", other);
	}

	public IntegerExpression minus()
	{
		// Unary minus has a single argument, which the translator reads as negation rather than
		// subtraction.
		return (IntegerExpression)derive("minus");
	}

	public IntegerExpression times(IntegerExpression other)
	{
		return (IntegerExpression)derive("times", other);
	}

	public IntegerExpression div(IntegerExpression other)
	{
		return (IntegerExpression)derive("div", other);
	}

	public IntegerExpression mod(IntegerExpression other)
	{
		return (IntegerExpression)derive("mod", other);
	}

	public IntegerExpression abs()
	{
		return (IntegerExpression)derive("abs");
	}

	/**
	 * Two-argument max and min differ from the collection forms, which have one argument; the
	 * translator tells them apart by that count.
	 */
	public IntegerExpression max(IntegerExpression other)
	{
		return (IntegerExpression)derive("max", other);
	}

	public IntegerExpression min(IntegerExpression other)
	{
		return (IntegerExpression)derive("min", other);
	}

	public BooleanExpression lessThan(IntegerExpression other)
	{
		return bool("lessThan", other);
	}

	public BooleanExpression lessThanOrEqual(IntegerExpression other)
	{
		return bool("lessThanOrEqual", other);
	}

	public BooleanExpression greaterThan(IntegerExpression other)
	{
		return bool("greaterThan", other);
	}

	public BooleanExpression greaterThanOrEqual(IntegerExpression other)
	{
		return bool("greaterThanOrEqual", other);
	}

	/**
	 * The translator compares the two sides as sets of atoms, so an undefined value equals only
	 * another undefined one.
	 */
	public BooleanExpression equalTo(Expression other)
	{
		return bool("equalTo", other);
	}

	public BooleanExpression notEqualTo(Expression other)
	{
		return bool("notEqualTo", other);
	}
}
