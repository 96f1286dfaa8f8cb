/*
 * Translates an operation's constraints, queries and optional objective function into a solver
 * Problem. translate first gathers the properties those inputs use, plus every property of the
 * volatile classes. It then gathers the classes reached by those properties, by self, by the
 * parameters and by the return value, and builds a classifier factory over them. Next it registers
 * each property as an attribute or an association, frozen unless it is listed as variable, and
 * creates constants for self and the inputs and a variable for the return value. Last it adds the
 * translated constraints, queries and objective to a new Problem; each call replaces the state of
 * the previous one.
 */
package cyvavik.ocltransl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.oclruntime.PropertyID;
import cyvavik.oclsolve.ClassTranslatorBase;
import cyvavik.oclsolve.ClassTypeExpression;
import cyvavik.oclsolve.Classifier;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.IntegerExpression;
import cyvavik.oclsolve.Multiplicity;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.TypeHierarchy;
import cyvavik.oclsolve.Variable;

/**
 * Base class holding common state for translation of operation bodies and query
 * evaluations.
 */
abstract class Translator<C, P, PM, CT, Q>
{
	private final int bitWidth;
	private final OperationContext<C, P, PM, CT, Q> operationContext;

	private Set<C> classesToTranslate;
	private Set<C> volatileClasses;

	private ClassifierFactory<String> classifierFactory;
	private PropertyContainer<PropertyID, String> properties;

	/**
	 * Null for a static operation, since it has no receiver.
	 */
	private Constant<?> selfVar;
	/**
	 * Null when the operation's return type is null.
	 */
	private Variable<? extends Expression> returnVar;
	private List<Constant<? extends Expression>> inParams;
	/**
	 * Keyed by query object; filled by translate and read through getQueryTranslation.
	 */
	private Map<Q, Expression> queryTranslations;
	private Problem problem;

	protected Translator(OperationContext<C, P, PM, CT, Q> operationContext, int bitWidth)
	{
		this.operationContext = operationContext;
		this.bitWidth = bitWidth;
	}

	public void translate(Set<CT> constraintsToTranslate, Collection<Q> queriesToTranslate, Set<C> volatileClasses, Set<P> variableProperties, Q objectiveFunction, Integer timeout)
	{
		// Determine all properties used in constraints and queries
		Set<P> propertiesToTranslate = new LinkedHashSet<P>(operationContext.getConstraintProperties(constraintsToTranslate));
		// The LinkedHashSet keeps first-seen order and drops a property used by several
		// constraints or queries.
		propertiesToTranslate.addAll(operationContext.getQueryProperties(queriesToTranslate));

		// In addition to the properties used in constraints and queries,
		// we always need all properties of classes to be created/destroyed
		propertiesToTranslate.addAll(operationContext.getClassProperties(volatileClasses));

		if (objectiveFunction != null)
			propertiesToTranslate.addAll(operationContext.getQueryProperties(objectiveFunction));

		// Determine all classes those properties are connected to
		classesToTranslate = new LinkedHashSet<C>();

		// The owner class is needed only when there is a self object; parameter, return and
		// property types are added only when isClassType holds for them.
		if (!operationContext.isStatic())
			classesToTranslate.add(operationContext.getOwner());

		for (PM pm : operationContext.getInParameters()) {
			C t = operationContext.getParameterType(pm);

			if (operationContext.isClassType(t))
				classesToTranslate.add(t);
		}

		if (operationContext.getReturnType() != null && operationContext.isClassType(operationContext.getReturnType()))
			classesToTranslate.add(operationContext.getReturnType());

		for (P p : propertiesToTranslate) {
			C t = operationContext.getPropertyType(p);

			if (operationContext.isClassType(t))
				classesToTranslate.add(t);
		}

		// ClassTranslator reads this field and classesToTranslate, so both are assigned before the
		// factory is created from it.
		this.volatileClasses = volatileClasses;

		ClassTranslator classTranslator = new ClassTranslator();
		classifierFactory = classTranslator.createClassifierFactory(bitWidth);
		properties = new PropertyContainer<PropertyID, String>(classifierFactory);

		// An association is registered once for each of its ends found in propertiesToTranslate,
		// and the frozen flag comes from p alone, so the two ends can differ.
		for (P p : propertiesToTranslate) {
			P otherEnd = operationContext.getOtherAssociationEnd(p);

			String pClass = operationContext.getClassHierarchy().getName(operationContext.getClass(p));

			if (otherEnd == null) {
				// No other end -> this is an attribute
				Classifier<?> pType = operationContext.translateType(getClassifierFactory(), operationContext.getPropertyType(p), operationContext.getPropertyMultiplicity(p));

				// Frozen only if property not part of variableProperties
				properties.addAttribute(operationContext.getPropertyID(p), pClass, pType, !variableProperties.contains(p));
			} else {
				// Classes at the other end of the association
				String otherClass = operationContext.getClassHierarchy().getName(operationContext.getClass(otherEnd));

				// Frozen only if property not part of variableProperties
				properties.addAssociation(operationContext.getPropertyID(p), operationContext.getPropertyID(otherEnd), pClass, operationContext.getPropertyMultiplicity(p), otherClass, operationContext.getPropertyMultiplicity(otherEnd), !variableProperties.contains(p));
			}
		}

		if (!operationContext.isStatic()) {
			// Self always uses Multiplicity.DEFAULT, while parameters and the return value use
			// their declared multiplicities.
			Classifier<?> selfType = operationContext.translateType(getClassifierFactory(), operationContext.getOwner(), Multiplicity.DEFAULT);
			selfVar = selfType.newConstant();
		}

		Map<PM, Expression> parameters = new LinkedHashMap<PM, Expression>();
		// inParams keeps the order of getInParameters, while parameters maps each PM to its
		// constant's expression for the expression translator.
		inParams = new ArrayList<Constant<? extends Expression>>(operationContext.getInParameters().size());

		for (PM param : operationContext.getInParameters()) {
			Classifier<?> paramType = operationContext.translateType(getClassifierFactory(), operationContext.getParameterType(param), operationContext.getParameterMultiplicity(param));
			Constant<? extends Expression> var = paramType.newConstant();
			parameters.put(param, var.getExpression());
			inParams.add(var);
		}

		if (operationContext.getReturnType() != null) {
			Classifier<?> returnType = operationContext.translateType(getClassifierFactory(), operationContext.getReturnType(), operationContext.getOperationMultiplicity());
			// Unlike self and the parameters, the return value is made with newVariable.
			returnVar = returnType.newVariable();
		}

		// The cast takes the owner's translated type to be a ClassTypeExpression.
		ClassTypeExpression selfExpr = (selfVar == null) ? null : (ClassTypeExpression)selfVar.getExpression();
		Expression returnExpr = (returnVar == null) ? null : returnVar.getExpression();

		// Add constraints and the objective function
		ExpressionTranslator<CT, Q> expressionTranslator = operationContext.newExpressionTranslator(classifierFactory, properties, selfExpr, parameters, returnExpr);
		// Constraints, then queries, then the objective are added to this fresh Problem.
		problem = new Problem();

		for (CT ct : constraintsToTranslate)
			problem.addConstraint(expressionTranslator.translateConstraint(ct));

		queryTranslations = new LinkedHashMap<Q, Expression>();

		// Each query is both recorded for getQueryTranslation and added to the problem, so the
		// problem's query order follows queriesToTranslate.
		for (Q q : queriesToTranslate) {
			Expression translation = expressionTranslator.translateQuery(q);
			queryTranslations.put(q, translation);
			problem.addQuery(translation);
		}

		if (objectiveFunction != null) {
			Expression translation = expressionTranslator.translateQuery(objectiveFunction);

			// A Boolean-valued objective, for example, raises ParseException here, before minimize
			// is reached.
			if (!(translation instanceof IntegerExpression))
				throw new ParseException("Objective function must be of type Integer.");

			problem.minimize((IntegerExpression)translation);
		}

		// QueryTranslator passes null, so its problems never get setTimeout called.
		if (timeout != null)
			problem.setTimeout(timeout);
	}

	/**
	 * This getter and the others through getProblem return null before translate has run;
	 * getQueryTranslation throws NullPointerException then, because queryTranslations is still
	 * null.
	 */
	protected final ClassifierFactory<String> getClassifierFactory()
	{
		return classifierFactory;
	}

	protected final List<Constant<? extends Expression>> getInParameters()
	{
		return inParams;
	}

	protected final PropertyContainer<PropertyID, String> getTranslatedProperties()
	{
		return properties;
	}

	protected final Constant<?> getSelfVar()
	{
		return selfVar;
	}

	protected final Variable<? extends Expression> getReturnVar()
	{
		return returnVar;
	}

	protected final Problem getProblem()
	{
		return problem;
	}

	protected final Expression getQueryTranslation(Q query)
	{
		return queryTranslations.get(query);
	}

	protected final OperationContext<C, P, PM, CT, Q> getOperationContext()
	{
		return operationContext;
	}

	protected final int getBitWidth()
	{
		return bitWidth;
	}

	/**
	 * Gives ClassTranslatorBase the classes and the volatile set from the latest translate call,
	 * and the context's type hierarchy; as an inner class it reads the outer fields at call time.
	 */
	private class ClassTranslator extends ClassTranslatorBase<C, String>
	{
		public boolean isVolatile(C c)
		{
			return volatileClasses.contains(c);
		}

		public Set<C> getClasses()
		{
			return classesToTranslate;
		}

		public TypeHierarchy<C, String> getClassHierarchy()
		{
			return operationContext.getClassHierarchy();
		}
	}
}
