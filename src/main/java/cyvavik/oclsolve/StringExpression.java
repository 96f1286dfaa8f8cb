/*
 * A string expression with only equality and inequality, each giving a boolean expression.
 */
package cyvavik.oclsolve;

public class StringExpression extends Expression
{
	public BooleanExpression equalTo(Expression other)
	{
		return bool("equalTo", other);
	}

	public BooleanExpression notEqualTo(Expression other)
	{
		return bool("notEqualTo", other);
	}
}
