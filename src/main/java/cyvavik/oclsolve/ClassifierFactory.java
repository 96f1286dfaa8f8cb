package cyvavik.oclsolve;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.ocltransl.NotImplementedException;

/**
 * Makes the types of a problem. Class names are kept as strings, the Java names of the classes.
 */
public class ClassifierFactory<N> implements Serializable
{
	/**
	 * Bits of a solver integer; with 4 bits, integers run from -8 to 7.
	 */
	final int bitWidth;

	/**
	 * Every known class with its known subtypes, itself first.
	 */
	final Map<String, Set<String>> subtypes = new LinkedHashMap<String, Set<String>>();

	/**
	 * The classes that may gain new objects: volatile and not abstract.
	 */
	final Set<String> growingClasses = new LinkedHashSet<String>();

	ClassifierFactory(int bitWidth)
	{
		this.bitWidth = bitWidth;
	}

	public Classifier<Expression> getBooleanType(Multiplicity multiplicity)
	{
		return newClassifier(Expression.BOOLEAN, null, multiplicity);
	}

	public Classifier<Expression> getIntegerType(Multiplicity multiplicity)
	{
		return newClassifier(Expression.INTEGER, null, multiplicity);
	}

	public Classifier<Expression> getStringType(Multiplicity multiplicity)
	{
		return newClassifier(Expression.STRING, null, multiplicity);
	}

	public Classifier<Expression> getClassType(N className, Multiplicity multiplicity)
	{
		return newClassifier(Expression.CLASS, String.valueOf(className), multiplicity);
	}

	/**
	 * The objects of the class and its subtypes in the state after the call.
	 */
	public SetExpression allInstances(N className)
	{
		// Made with no classifier, so no multiplicity constraint applies to it.
		return (SetExpression)ExpressionFactory.create(Expression.CLASS, String.valueOf(className), Expression.SET, "allInstances", null);
	}

	/**
	 * Multi-valued elements are Sets, so ordered or non-unique ones are rejected.
	 */
	private Classifier<Expression> newClassifier(int kind, String className, Multiplicity multiplicity)
	{
		// A single value has no order or repetition, so the check only applies to upper bounds
		// other than 1; an ordered 0..* is rejected.
		if (multiplicity.getUpper() != 1 && (multiplicity.isOrdered() || !multiplicity.isUnique()))
			throw new NotImplementedException("Ordered or non-unique multiplicities");

		return new Classifier<Expression>(kind, className, multiplicity);
	}
}
