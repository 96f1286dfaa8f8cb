/*
 * Immutable bounds and flags for how many values an element holds, with one shared default of
 * exactly one unique, unordered value.
 */
package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * Bounds of a multi-valued element; an upper bound of -1 is unbounded.
 */
public class Multiplicity implements Serializable
{
	/**
	 * Lower and upper are both 1, so Property.getValue reads a property of this type as a single
	 * value rather than as a Set.
	 */
	public static final Multiplicity DEFAULT = new Multiplicity(1, 1, false, true);

	private final int lower;
	private final int upper;
	private final boolean ordered;
	private final boolean unique;

	public Multiplicity(int lower, int upper, boolean ordered, boolean unique)
	{
		this.lower = lower;
		this.upper = upper;
		this.ordered = ordered;
		this.unique = unique;
	}

	public int getLower()
	{
		return lower;
	}

	public int getUpper()
	{
		return upper;
	}

	boolean isOrdered()
	{
		return ordered;
	}

	boolean isUnique()
	{
		return unique;
	}
}
