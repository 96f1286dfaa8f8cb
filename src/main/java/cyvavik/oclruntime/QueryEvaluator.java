package cyvavik.oclruntime;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.KodkodTranslator;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.Variable;

/**
 * Evaluates queries, such as the modifies clauses of an operation, on the objects as they are.
 * Every property of its problem is frozen.
 */
public class QueryEvaluator<K> implements Serializable
{
	private final ClassifierFactory<String> classifierFactory;
	private final PropertyContainer<PropertyID, String> properties;
	private final Constant<?> selfVar;
	private final List<Constant<? extends Expression>> inParams;
	private final Problem problem;
	private final Map<K, Expression> queries;

	public QueryEvaluator(ClassifierFactory<String> classifierFactory, PropertyContainer<PropertyID, String> properties, Constant<?> selfVar, List<Constant<? extends Expression>> inParams, Variable<? extends Expression> returnVar, Problem problem, Map<K, Expression> queries)
	{
		this.classifierFactory = classifierFactory;
		this.properties = properties;
		this.selfVar = selfVar;
		this.inParams = inParams;
		this.problem = problem;
		this.queries = queries;
	}

	/**
	 * The value of every query with the call's self and parameters, in the order of the keys.
	 */
	public Map<K, List<Object>> evaluate(Collection<Object> objects, Object self, Object[] params)
	{
		// An empty modifiable map lets no existing value change, and this translator never writes
		// back.
		KodkodTranslator translator = MethodBody.newTranslator(classifierFactory, properties, objects, Collections.<K, List<Object>>emptyMap(), null);
		translator.bind(selfVar, inParams, self, params);
		// Solved only to get an instance on which the queries are read.
		translator.solve(problem, null);

		// LinkedHashMap, so the values keep the order of the queries.
		Map<K, List<Object>> values = new LinkedHashMap<K, List<Object>>();

		// Keys are looked up by property id when deciding what may change, so they must equal
		// those ids. An undefined query gives an empty list.
		for (Map.Entry<K, Expression> query : queries.entrySet())
			values.put(query.getKey(), translator.getValue(query.getValue()));

		return values;
	}
}
