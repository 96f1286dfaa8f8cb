/*
 * Builds the nodes for collection operations. Queries yield Boolean or Integer nodes with this
 * collection as first argument, and conversions keep the element type while switching the
 * collection kind. Iterators pass a fresh bound variable to the body once and store that variable
 * and the body's result as the second and third arguments.
 */
package cyvavik.oclsolve;

/**
 * The operations and iterators that Sets, Bags and Sequences share.
 */
public abstract class CollectionExpression extends Expression
{
	public IntegerExpression size()
	{
		return integer("size");
	}

	public BooleanExpression isEmpty()
	{
		return bool("isEmpty");
	}

	public BooleanExpression notEmpty()
	{
		return bool("notEmpty");
	}

	public BooleanExpression includes(Expression element)
	{
		return bool("includes", element);
	}

	public BooleanExpression excludes(Expression element)
	{
		return bool("excludes", element);
	}

	public BooleanExpression includesAll(CollectionExpression other)
	{
		return bool("includesAll", other);
	}

	public BooleanExpression excludesAll(CollectionExpression other)
	{
		return bool("excludesAll", other);
	}

	public IntegerExpression sum()
	{
		return integer("sum");
	}

	public IntegerExpression min()
	{
		return integer("min");
	}

	public IntegerExpression max()
	{
		return integer("max");
	}

	public SetExpression asSet()
	{
		return (SetExpression)ExpressionFactory.create(kind, className, SET, "asSet", null, this);
	}

	public SequenceExpression asBag()
	{
		// The result is a SequenceExpression, because create makes that class for every collection
		// kind other than Set, Bag included.
		return (SequenceExpression)ExpressionFactory.create(kind, className, BAG, "asBag", null, this);
	}

	public BooleanExpression forAll(IteratorBody<? extends Expression> body)
	{
		// The body is built once over a symbolic variable, not run per element; the translator
		// quantifies over that variable later.
		Expression x = element();
		return bool("forAll", x, body.evaluate(x));
	}

	public BooleanExpression exists(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		return bool("exists", x, body.evaluate(x));
	}

	/**
	 * A new bound variable typed by the elements.
	 */
	Expression element()
	{
		// Typed like one element: same kind and class name, with no collection.
		return ExpressionFactory.create(kind, className, null, "bound", null);
	}

	private IntegerExpression integer(String operation)
	{
		// Integer results carry no class name or collection, whatever the element type.
		return (IntegerExpression)ExpressionFactory.create(INTEGER, null, null, operation, null, this);
	}
}
