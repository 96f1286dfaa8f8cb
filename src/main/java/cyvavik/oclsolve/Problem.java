package cyvavik.oclsolve;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Constraints that the post-state must satisfy, queries to evaluate on it, and an optional
 * objective and timeout.
 */
public class Problem implements Serializable
{
	final List<BooleanExpression> constraints = new ArrayList<BooleanExpression>();
	final List<Expression> queries = new ArrayList<Expression>();
	/**
	 * Null when nothing is minimized. Calling minimize again replaces the earlier objective.
	 */
	IntegerExpression objective;
	/**
	 * Null when no timeout was set. It is boxed so that an unset timeout differs from zero.
	 */
	Integer timeout;

	public void addConstraint(BooleanExpression constraint)
	{
		constraints.add(constraint);
	}

	public void addQuery(Expression query)
	{
		queries.add(query);
	}

	public void minimize(IntegerExpression objective)
	{
		this.objective = objective;
	}

	/**
	 * In seconds; bounds the whole search, which then keeps the best solution found.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
}
