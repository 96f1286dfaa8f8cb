/*
 * Builds OCL Set operations as expression nodes rather than computing values, through the
 * inherited derive and bool or through ExpressionFactory, with this set and the arguments as
 * operands. The iterator methods take a fresh element from element(), evaluate the body on it, and
 * pass both the element and the body's result on, so the node keeps its bound variable.
 */
package cyvavik.oclsolve;

public class SetExpression extends CollectionExpression
{
	public SetExpression including(Expression element)
	{
		return (SetExpression)derive("including", element);
	}

	public SetExpression excluding(Expression element)
	{
		return (SetExpression)derive("excluding", element);
	}

	public SetExpression union(SetExpression other)
	{
		return (SetExpression)derive("union", other);
	}

	public SetExpression intersection(SetExpression other)
	{
		return (SetExpression)derive("intersection", other);
	}

	public BooleanExpression equalTo(Expression other)
	{
		return bool("equalTo", other);
	}

	public BooleanExpression notEqualTo(Expression other)
	{
		return bool("notEqualTo", other);
	}

	public SetExpression select(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		return (SetExpression)derive("select", x, body.evaluate(x));
	}

	public SetExpression reject(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		return (SetExpression)derive("reject", x, body.evaluate(x));
	}

	public BooleanExpression one(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		return bool("one", x, body.evaluate(x));
	}

	public Expression any(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		// The result has this set's kind and class name but no collection, since it is a single
		// element of the set.
		return ExpressionFactory.create(kind, className, null, "any", null, this, x, body.evaluate(x));
	}

	/**
	 * A Bag with one part: every x of this Set gives the body's value, so equal values count
	 * more than once.
	 */
	public SequenceExpression collect(IteratorBody<? extends Expression> body)
	{
		Expression x = element();
		Expression value = body.evaluate(x);
		// The result is typed by the body's value, not by this set. For example, collecting an
		// integer over a Set of objects gives a Bag of integers.
		return (SequenceExpression)ExpressionFactory.create(value.kind, value.className, BAG, "collect", null, this, x, value);
	}
}
