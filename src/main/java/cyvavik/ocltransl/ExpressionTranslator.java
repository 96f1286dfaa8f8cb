package cyvavik.ocltransl;

import cyvavik.oclsolve.BooleanExpression;
import cyvavik.oclsolve.Expression;

/**
 * Translates the constraints and queries of one operation into the solver's expressions.
 */
public abstract class ExpressionTranslator<CT, Q>
{
	/**
	 * A constraint always becomes a boolean expression. A query may become an expression of any
	 * kind.
	 */
	public abstract BooleanExpression translateConstraint(CT constraint);

	public abstract Expression translateQuery(Q query);
}
