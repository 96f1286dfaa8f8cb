/*
 * Builds Boolean nodes of the expression tree. Each operation makes a new BOOLEAN node whose first
 * argument is this expression, so nothing is evaluated here; KodkodTranslator later turns the
 * nodes into formulas.
 */
package cyvavik.oclsolve;

import cyvavik.ocltransl.NotImplementedException;

public class BooleanExpression extends Expression
{
	public BooleanExpression and(BooleanExpression other)
	{
		return bool("and", other);
	}

	public BooleanExpression or(BooleanExpression other)
	{
		return bool("or", other);
	}

	public BooleanExpression xor(BooleanExpression other)
	{
		return bool("xor", other);
	}

	public BooleanExpression implies(BooleanExpression other)
	{
		return bool("implies", other);
	}

	public BooleanExpression not()
	{
		return bool("not");
	}

	public BooleanExpression equalTo(Expression other)
	{
		return bool("equalTo", other);
	}

	public BooleanExpression notEqualTo(Expression other)
	{
		return bool("notEqualTo", other);
	}

	/**
	 * Typed by the branch that is not undefined; Bags and Sequences are lists of parts with no
	 * condition, so they cannot be chosen between.
	 */
	public Expression ifThenElse(Expression thenExpression, Expression elseExpression)
	{
		// If the then branch is undefined, the else branch gives the type, so if c then null else
		// 3 is an Integer node.
		Expression type = (thenExpression.kind == UNDEFINED) ? elseExpression : thenExpression;

		if (type.collection != null && !type.collection.equals(SET))
			throw new NotImplementedException("if-then-else on Bags and Sequences");

		// The condition is the first argument, followed by the then and else branches.
		return ExpressionFactory.create(type.kind, type.className, type.collection, "ifThenElse", null, with(thenExpression, elseExpression));
	}
}
