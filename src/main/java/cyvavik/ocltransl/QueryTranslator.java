/*
 * Turns a keyed map of queries into a QueryEvaluator by running the shared translate step with
 * queries only: no constraints, volatile classes, variable properties, objective or timeout.
 */
package cyvavik.ocltransl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import cyvavik.oclruntime.QueryEvaluator;
import cyvavik.oclsolve.Expression;

class QueryTranslator<K, C, P, PM, CT, Q> extends Translator<C, P, PM, CT, Q>
{
	public QueryTranslator(OperationContext<C, P, PM, CT, Q> operationContext, int bitWidth)
	{
		super(operationContext, bitWidth);
	}

	public QueryEvaluator<K> getEvaluator(Map<K, Q> toTranslate)
	{
		translate(Collections.<CT>emptySet(), toTranslate.values(), Collections.<C>emptySet(), Collections.<P>emptySet(), null, null);

		Map<K, Expression> translatedQueries = new LinkedHashMap<K, Expression>();

		// Keys keep the map's order; two keys sharing one query object get the same expression.
		for (Map.Entry<K, Q> entry : toTranslate.entrySet())
			translatedQueries.put(entry.getKey(), getQueryTranslation(entry.getValue()));

		return new QueryEvaluator<K>(getClassifierFactory(), getTranslatedProperties(), getSelfVar(), getInParameters(), getReturnVar(), getProblem(), translatedQueries);
	}
}
