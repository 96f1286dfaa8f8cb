package cyvavik.oclsolve;

/**
 * A single object of a model class; properties are read from it.
 */
public class ClassTypeExpression extends Expression
{
	public BooleanExpression equalTo(Expression other)
	{
		// Compares object atoms as sets, so two undefined objects are equal.
		return bool("equalTo", other);
	}

	public BooleanExpression notEqualTo(Expression other)
	{
		return bool("notEqualTo", other);
	}
}
