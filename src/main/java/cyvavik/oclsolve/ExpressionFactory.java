/*
 * Makes every tree node. create picks the Java subclass from the collection kind first and the
 * value kind second, then fills in the type, operation, literal and arguments. The shared
 * constants and the literal helpers all go through it.
 */
package cyvavik.oclsolve;

/**
 * Literals, and the one place where nodes are made.
 */
public class ExpressionFactory
{
	/**
	 * Shared literal nodes; the translator caches nodes by identity, so each is translated once
	 * per translator.
	 */
	public static final BooleanExpression TRUE = (BooleanExpression)create(Expression.BOOLEAN, null, null, "true", null);
	public static final BooleanExpression FALSE = (BooleanExpression)create(Expression.BOOLEAN, null, null, "false", null);
	public static final Expression NULL = create(Expression.UNDEFINED, null, null, "null", null);
	/**
	 * INVALID is a separate node with the same operation as NULL, so both translate to the empty
	 * value.
	 */
	public static final Expression INVALID = create(Expression.UNDEFINED, null, null, "null", null);
	/**
	 * The empty sequence has an undefined element kind and is still a SequenceExpression.
	 */
	public static final SequenceExpression EMPTYSEQUENCE = (SequenceExpression)create(Expression.UNDEFINED, null, Expression.SEQUENCE, "empty", null);

	public static IntegerExpression getIntegerConstant(int value)
	{
		return (IntegerExpression)create(Expression.INTEGER, null, null, "integer", value);
	}

	public static StringExpression getStringConstant(String value)
	{
		return (StringExpression)create(Expression.STRING, null, null, "string", value);
	}

	public static SequenceExpression getIntegerRange(IntegerExpression first, IntegerExpression last)
	{
		// The bounds are the only arguments; the translator takes each integer between them,
		// inclusive, once.
		return (SequenceExpression)create(Expression.INTEGER, null, Expression.SEQUENCE, "range", null, first, last);
	}

	/**
	 * The Java class of the node follows its type, so each node offers the operations of its type.
	 */
	static Expression create(int kind, String className, String collection, String operation, Object value, Expression... arguments)
	{
		Expression expression;

		// The collection is checked before the kind, so a Set of integers becomes a SetExpression,
		// not an IntegerExpression.
		if (Expression.SET.equals(collection))
			expression = new SetExpression();
		else if (collection != null)
			expression = new SequenceExpression();
		else if (kind == Expression.BOOLEAN)
			expression = new BooleanExpression();
		else if (kind == Expression.INTEGER)
			expression = new IntegerExpression();
		else if (kind == Expression.STRING)
			expression = new StringExpression();
		else if (kind == Expression.CLASS)
			expression = new ClassTypeExpression();
		else
			expression = new Expression();

		expression.kind = kind;
		expression.className = className;
		expression.collection = collection;
		expression.operation = operation;
		expression.value = value;
		expression.arguments = arguments;
		return expression;
	}
}
