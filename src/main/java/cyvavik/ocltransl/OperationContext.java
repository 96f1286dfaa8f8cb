package cyvavik.ocltransl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.oclruntime.PropertyID;
import cyvavik.oclsolve.ClassTypeExpression;
import cyvavik.oclsolve.Classifier;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.Multiplicity;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.TypeHierarchy;

/**
 * What the translator needs to know of one operation and its model: C is a class, P a property,
 * PM a parameter, CT a constraint and Q a query of the model.
 */
public abstract class OperationContext<C, P, PM, CT, Q>
{
	/**
	 * With alsoMarkedPre false, properties read only in the state before the call are left out.
	 */
	public abstract Collection<P> getConstraintProperties(CT constraint, boolean alsoMarkedPre);

	public abstract Collection<P> getQueryProperties(Q query);

	/**
	 * The properties the operation may modify, in the order of their modifies clauses.
	 */
	public abstract List<P> getVolatileProperties();

	public abstract Q getModifiesClause(P property);

	public abstract Q getObjectiveFunction();

	public abstract Integer getTimeout();

	public abstract C getOwner();

	public abstract String getOperationName();

	public abstract Collection<P> getClassProperties(C classifier);

	public abstract Collection<CT> getInvariants(C classifier);

	public abstract C getPropertyType(P property);

	public abstract String getName(P property);

	public abstract C getClass(P property);

	/**
	 * Null for an attribute.
	 */
	public abstract P getOtherAssociationEnd(P property);

	public abstract Multiplicity getPropertyMultiplicity(P property);

	public abstract PropertyID getPropertyID(P property);

	public abstract Multiplicity getParameterMultiplicity(PM parameter);

	public abstract Multiplicity getOperationMultiplicity();

	public abstract Collection<CT> getPostconditions();

	public abstract Collection<PM> getInParameters();

	public abstract boolean isQuery();

	public abstract boolean isStatic();

	public abstract C getParameterType(PM parameter);

	/**
	 * Null for a void operation.
	 */
	public abstract C getReturnType();

	public abstract boolean isClassType(C type);

	public abstract TypeHierarchy<C, String> getClassHierarchy();

	public abstract Classifier<?> translateType(ClassifierFactory<String> classifierFactory, C type, Multiplicity mult);

	public abstract ExpressionTranslator<CT, Q> newExpressionTranslator(ClassifierFactory<String> classifierFactory, PropertyContainer<PropertyID, String> properties, ClassTypeExpression selfExpr, Map<PM, Expression> parameters, Expression returnExpr);

	/**
	 * Includes properties read only in the state before the call.
	 */
	public Collection<P> getConstraintProperties(CT constraint)
	{
		return getConstraintProperties(constraint, true);
	}

	public Collection<P> getConstraintProperties(Collection<CT> constraints)
	{
		return getConstraintProperties(constraints, true);
	}

	/**
	 * The union in first-seen order; a property read by several constraints appears once, as the
	 * LinkedHashSet drops duplicates. No constraints give an empty set.
	 */
	public Collection<P> getConstraintProperties(Collection<CT> constraints, boolean alsoMarkedPre)
	{
		Set<P> ret = new LinkedHashSet<P>();

		for (CT constraint : constraints)
			ret.addAll(getConstraintProperties(constraint, alsoMarkedPre));

		return ret;
	}

	/**
	 * Same union as for constraints: first-seen order, no duplicates.
	 */
	public Collection<P> getQueryProperties(Collection<Q> queries)
	{
		Set<P> ret = new LinkedHashSet<P>();

		for (Q query : queries)
			ret.addAll(getQueryProperties(query));

		return ret;
	}

	/**
	 * Same union: first-seen order, no duplicates, empty for no classes.
	 */
	public Collection<P> getClassProperties(Collection<C> classifiers)
	{
		Set<P> ret = new LinkedHashSet<P>();

		for (C classifier : classifiers)
			ret.addAll(getClassProperties(classifier));

		return ret;
	}

	/**
	 * Every property of every class of the model, through which the run time finds the objects
	 * of a call.
	 */
	public Collection<PropertyID> getAllProperties()
	{
		// Unlike the unions above, duplicates are kept: a property returned for several classes is
		// listed once per class.
		List<PropertyID> ret = new ArrayList<PropertyID>();

		for (C c : getClassHierarchy().getAllTypes()) {
			for (P p : getClassProperties(c))
				ret.add(getPropertyID(p));
		}

		return ret;
	}
}
