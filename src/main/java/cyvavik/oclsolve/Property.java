package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * An attribute or an association end of a class. An association is one relation, kept by the
 * end added first; the other end reads it reversed.
 */
public class Property implements Serializable
{
	Object id;
	Object otherId;
	String ownerClass;
	Classifier<?> type;
	boolean frozen;
	/**
	 * The other end's property if that end was added first. It is null for attributes and for the
	 * end added first.
	 */
	Property reversed;

	/**
	 * Set for the view that reads the state before the call: the property it reads.
	 */
	private Property current;

	Property(Object id, Object otherId, String ownerClass, Classifier<?> type, boolean frozen)
	{
		this.id = id;
		this.otherId = otherId;
		this.ownerClass = ownerClass;
		this.type = type;
		this.frozen = frozen;
	}

	/**
	 * A view built here has only current set. getValue reads the type and the rest from current.
	 */
	Property(Property current)
	{
		this.current = current;
	}

	public Expression getValue(ClassTypeExpression source)
	{
		Property property = (current == null) ? this : current;
		// An upper bound of 1 gives a single value. Any other bound, including -1 for unbounded,
		// gives a Set.
		String collection = (property.type.multiplicity.getUpper() == 1) ? null : Expression.SET;
		return ExpressionFactory.create(property.type.kind, property.type.className, collection, (current == null) ? "navigate" : "navigatePre", property, source);
	}
}
