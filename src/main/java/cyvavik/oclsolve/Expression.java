package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * A node of the symbolic expression tree. It knows its OCL type: the kind of its value or of its
 * elements, the class name for objects and the collection kind (null for a single value). The
 * plain class stands for undefined values (null and invalid).
 */
public class Expression implements Serializable
{
	/**
	 * Kind codes are serialized into resources and compared by value, so renumbering them breaks
	 * existing resources.
	 */
	static final int BOOLEAN = 0;
	static final int INTEGER = 1;
	static final int STRING = 2;
	static final int CLASS = 3;
	static final int UNDEFINED = 4;

	/**
	 * Collection kinds are compared with equals, not identity, so deserialized strings still
	 * match.
	 */
	static final String SET = "Set";
	static final String BAG = "Bag";
	static final String SEQUENCE = "Sequence";

	int kind;
	String className;
	String collection;
	String operation;

	/**
	 * The literal, class name, classifier or property of a leaf.
	 */
	Object value;
	Expression[] arguments;

	public BooleanExpression oclIsUndefined()
	{
		return bool("oclIsUndefined");
	}

	/**
	 * A Boolean node whose first argument is this expression.
	 */
	BooleanExpression bool(String operation, Expression... others)
	{
		return (BooleanExpression)ExpressionFactory.create(BOOLEAN, null, null, operation, null, with(others));
	}

	/**
	 * A node of this expression's type whose first argument is this expression.
	 */
	Expression derive(String operation, Expression... others)
	{
		return ExpressionFactory.create(kind, className, collection, operation, null, with(others));
	}

	Expression[] with(Expression... others)
	{
		// For example, a.with(b, c) gives [a, b, c]; translate reads the arguments by these
		// positions.
		Expression[] all = new Expression[others.length + 1];
		all[0] = this;
		System.arraycopy(others, 0, all, 1, others.length);
		return all;
	}
}
