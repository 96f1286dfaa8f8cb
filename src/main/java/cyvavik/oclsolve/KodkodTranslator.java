/*
 * Turns a problem on live objects into a bounded Kodkod problem and reads the answer back. The
 * universe holds the reachable objects, up to NEW_OBJECTS fresh atoms per growing class, both
 * Booleans, every integer of the bit width and the strings that occur. Callers must call bind,
 * then solve, and only after a true result getValue and writeBack, because solve builds the
 * bounds, relations and constraints the later steps read. translate caches one Kodkod node per
 * tree node by identity, and parts and set turn Bags and Sequences into unions of parts.
 */
package cyvavik.oclsolve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodkod.ast.Decl;
import kodkod.ast.Formula;
import kodkod.ast.IntConstant;
import kodkod.ast.IntExpression;
import kodkod.ast.Node;
import kodkod.ast.Relation;
import kodkod.engine.Evaluator;
import kodkod.engine.Solver;
import kodkod.engine.config.Options;
import kodkod.engine.satlab.SATFactory;
import kodkod.engine.satlab.SATSolver;
import kodkod.instance.Bounds;
import kodkod.instance.Instance;
import kodkod.instance.Tuple;
import kodkod.instance.TupleFactory;
import kodkod.instance.TupleSet;
import kodkod.instance.Universe;
import kodkod.solvers.SAT4J;

import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ISolver;

/**
 * Translates a problem on the objects of a running program to Kodkod, solves it and reads the
 * post-state. Objects are their own atoms, as are the integers of the bit width, the Booleans and
 * the strings in use; undefined is the empty value. Subclasses read, write and make the objects.
 */
public abstract class KodkodTranslator
{
	/**
	 * How many new objects each class that may grow can gain.
	 */
	private static final int NEW_OBJECTS = 2;

	private final ClassifierFactory<?> classifierFactory;
	private final Collection<Property> properties;
	/**
	 * For each property id, the existing objects that may change it; mayChange reads it.
	 */
	private final Map<?, ? extends Collection<?>> modifiable;

	/**
	 * Every object atom, existing or new, with its class.
	 */
	private final Map<Object, String> objects = new LinkedHashMap<Object, String>();
	/**
	 * Atoms bound to each self or parameter leaf, filled by bind and read by the constant case of
	 * translate.
	 */
	private final Map<Expression, Collection<?>> constants = new HashMap<Expression, Collection<?>>();

	/**
	 * Set by solve; every helper that makes tuples or bounds depends on these two.
	 */
	private TupleFactory tuples;
	private Bounds bounds;
	/**
	 * Shared by every solver run and Evaluator, so the bit width and overflow setting apply
	 * throughout.
	 */
	private final Options options = new Options();
	private Relation trueRelation;
	private Relation falseRelation;
	private Relation integers;
	private Relation strings;
	/**
	 * One map for two kinds of key: a class name gives its unary relation, a Property its binary
	 * relation.
	 */
	private final Map<Object, Relation> relations = new HashMap<Object, Relation>();
	private final Map<Property, TupleSet> preTuples = new HashMap<Property, TupleSet>();
	private final Map<Property, Relation> preRelations = new HashMap<Property, Relation>();
	/**
	 * Keyed by identity so that equal-looking nodes stay distinct, while one node shared by
	 * several parents, such as a bound variable, always gives the same Kodkod node.
	 */
	private final Map<Object, Node> translations = new IdentityHashMap<Object, Node>();

	/**
	 * Multiplicities, types and the choices of any, which the post-state must satisfy too.
	 */
	private final List<Formula> constraints = new ArrayList<Formula>();
	/**
	 * The best post-state found; null until solve succeeds.
	 */
	private Instance instance;
	/**
	 * The Java object made for each new atom, so one atom never gives two objects.
	 */
	private final Map<Object, Object> created = new HashMap<Object, Object>();
	/**
	 * Atoms whose properties writeBack still has to write; toJava appends each newly made object.
	 */
	private final LinkedList<Object> toWrite = new LinkedList<Object>();

	/**
	 * An object of reachable counts as one of the nearest class the factory knows; objects of no
	 * known class are left out. Objects in the value of a key of modifiable may change that
	 * property.
	 */
	protected KodkodTranslator(ClassifierFactory<?> classifierFactory, PropertyContainer<?, ?> properties, Collection<?> reachable, Map<?, ? extends Collection<?>> modifiable)
	{
		this.classifierFactory = classifierFactory;
		this.properties = properties.properties.values();
		this.modifiable = modifiable;

		// Walks up from the runtime class to the first name the factory knows, so an object of an
		// unknown subclass counts as its nearest known class. An object with no known class is
		// left out of the universe entirely.
		for (Object object : reachable) {
			for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
				if (classifierFactory.subtypes.containsKey(c.getName())) {
					objects.put(object, c.getName());
					break;
				}
			}
		}

		// Each growing class gets NEW_OBJECTS atoms of its own, so two growing classes give four
		// NewObject atoms.
		for (String className : classifierFactory.growingClasses) {
			for (int i = 0; i < NEW_OBJECTS; i++)
				objects.put(new NewObject(className, i), className);
		}

		options.setBitwidth(classifierFactory.bitWidth);
		// With no overflow, an arithmetic result outside the bit width makes a formula false
		// rather than wrapping around.
		options.setNoOverflow(true);
	}

	/**
	 * Values of the property in the object; a missing value is the empty collection.
	 */
	protected abstract Collection<?> read(Object object, Object propertyId);

	protected abstract void write(Object object, Object propertyId, List<Object> values);

	protected abstract Object create(String className);

	/**
	 * A collection gives the elements of a Set and null the empty value.
	 */
	public void bind(Constant<?> selfVar, List<? extends Constant<?>> inParams, Object self, Object[] params)
	{
		// A null selfVar means the problem has no self, and the self argument is ignored.
		if (selfVar != null)
			constants.put(selfVar.getExpression(), values(self));

		// Parameters are matched by position, so params needs at least as many entries as
		// inParams.
		for (int i = 0; i < inParams.size(); i++)
			constants.put(inParams.get(i).getExpression(), values(params[i]));
	}

	/**
	 * False when no post-state satisfies the problem. With an objective, asks for a smaller value
	 * until there is none or the timeout is over, and keeps the best post-state found.
	 */
	public boolean solve(Problem problem, Expression result)
	{
		Set<Object> atoms = new LinkedHashSet<Object>(objects.keySet());
		Map<Property, Map<Object, Collection<?>>> preValues = new HashMap<Property, Map<Object, Collection<?>>>();
		Set<Object> stringAtoms = new LinkedHashSet<Object>();

		// Only forward properties are read; a reversed end later reads its partner's relation
		// transposed.
		for (Property p : properties) {
			if (p.reversed != null)
				continue;

			Map<Object, Collection<?>> values = new HashMap<Object, Collection<?>>();
			preValues.put(p, values);

			for (Object owner : atoms(p.ownerClass)) {
				// New atoms have no pre-state, so they get no entry and start empty.
				if (!(owner instanceof NewObject))
					values.put(owner, addStrings(read(owner, p.id), stringAtoms));
			}
		}

		// Strings from the pre-state, the bound values and the literals all become atoms, since
		// Kodkod needs every value in the universe up front.
		for (Collection<?> values : constants.values())
			addStrings(values, stringAtoms);

		// An identity set, so a subtree shared by several parents is visited only once.
		Set<Expression> seen = Collections.newSetFromMap(new IdentityHashMap<Expression, Boolean>());

		for (Expression e : problem.constraints)
			addLiterals(e, stringAtoms, seen);

		for (Expression e : problem.queries)
			addLiterals(e, stringAtoms, seen);

		addLiterals(problem.objective, stringAtoms, seen);

		// Integer atoms span the two's complement range: a bit width of 4 gives min -8 and the
		// atoms -8 through 7.
		int min = -(1 << (classifierFactory.bitWidth - 1));
		List<Object> integerAtoms = new ArrayList<Object>();

		for (int i = min; i < -min; i++)
			integerAtoms.add(i);

		atoms.add(Boolean.TRUE);
		atoms.add(Boolean.FALSE);
		atoms.addAll(integerAtoms);
		atoms.addAll(stringAtoms);
		tuples = new Universe(atoms).factory();
		bounds = new Bounds(tuples.universe());

		// Each integer atom is bound as the integer it stands for, so the sum over a set of them
		// gives their value.
		for (Object i : integerAtoms)
			bounds.boundExactly((Integer)i, tuples.setOf(i));

		// These relations are exact: their contents are fixed and the solver cannot vary them.
		trueRelation = exact("true", Collections.singleton(Boolean.TRUE));
		falseRelation = exact("false", Collections.singleton(Boolean.FALSE));
		integers = exact("Integer", integerAtoms);
		strings = exact("String", stringAtoms);

		// Objects are never removed; new ones may join their class.
		for (String className : classifierFactory.subtypes.keySet()) {
			Relation r = Relation.unary(className);
			TupleSet lower = tuples.noneOf(1);
			TupleSet upper = tuples.noneOf(1);

			for (Map.Entry<Object, String> object : objects.entrySet()) {
				if (object.getValue().equals(className)) {
					upper.add(tuples.tuple(object.getKey()));

					// Existing objects are in the lower bound and so always remain; new atoms are
					// only in the upper bound and exist only if the solver picks them.
					if (!(object.getKey() instanceof NewObject))
						lower.add(tuples.tuple(object.getKey()));
				}
			}

			bounds.bound(r, lower, upper);
			relations.put(className, r);
		}

		// A value may differ from before only where the owner, or for an association either end,
		// may change: it is new or selected by the modifies clause of its property.
		for (Property p : properties) {
			if (p.reversed != null)
				continue;

			Relation r = Relation.binary(String.valueOf(p.id));
			TupleSet lower = tuples.noneOf(2);
			TupleSet upper = tuples.noneOf(2);
			TupleSet pre = tuples.noneOf(2);

			for (Object owner : atoms(p.ownerClass)) {
				// An owner with no pre-state values, such as a new atom, starts empty.
				Collection<?> before = preValues.get(p).containsKey(owner) ? preValues.get(p).get(owner) : Collections.emptySet();

				for (Tuple value : upper(p.type.kind, p.type.className)) {
					Tuple t = tuples.tuple(owner, value.atom(0));
					// A tuple may vary only for a non-frozen property whose owner may change, or,
					// where otherId is set, whose value object may change that other property.
					boolean variable = !p.frozen && (mayChange(p.id, owner) || (p.otherId != null && mayChange(p.otherId, value.atom(0))));

					// A fixed pre-state value is in both bounds and stays; a variable one is only
					// in the upper bound. A value absent before can appear only where variable. So
					// an owner that may change has every value of the type allowed, and one that
					// may not keeps exactly its old values.
					if (before.contains(value.atom(0))) {
						pre.add(t);
						upper.add(t);

						if (!variable)
							lower.add(t);
					} else if (variable)
						upper.add(t);
				}
			}

			bounds.bound(r, lower, upper);
			relations.put(p, r);
			preTuples.put(p, pre);
		}

		for (Property p : properties) {
			if (p.frozen)
				continue;

			// A reversed end is checked too, through the transposed relation, so the types and
			// multiplicities of both ends hold in the post-state.
			kodkod.ast.Expression r = propertyRelation(p, false);
			kodkod.ast.Expression owners = domain(Expression.CLASS, p.ownerClass);
			kodkod.ast.Variable owner = kodkod.ast.Variable.unary("owner");
			constraints.add(r.in(owners.product(domain(p.type.kind, p.type.className))));
			// The multiplicity is checked for each owner in the post-state, including any new
			// atoms the solver adds.
			constraints.add(multiplicity(owner.join(r), p.type.multiplicity).forAll(owner.oneOf(owners)));
		}

		for (BooleanExpression constraint : problem.constraints)
			constraints.add(formula(constraint));

		// Queries and the result are translated before the formula is built, because translating a
		// variable or an any adds constraints that would otherwise be missed.
		for (Expression query : problem.queries)
			relation(query);

		if (result != null)
			relation(result);

		IntExpression objective = (problem.objective == null) ? null : integer(problem.objective);
		// Formula.and takes every constraint collected so far: types, multiplicities, the choices
		// made by any, and the problem's own constraints.
		Formula formula = Formula.and(constraints);
		// The timeout is in seconds; -1 stands for no deadline.
		long deadline = (problem.timeout == null) ? -1 : System.currentTimeMillis() + 1000L * problem.timeout;
		Instance found = solve(formula, deadline);

		// Each round keeps the instance it found and asks for one with a strictly smaller
		// objective. With objective values 9, then 6, then no instance, the instance giving 6 is
		// kept.
		while (found != null) {
			instance = found;

			if (objective == null)
				break;

			int value = new Evaluator(found, options).evaluate(objective);
			// All rounds share one deadline, so later rounds get only the time that is left.
			found = solve(formula.and(objective.lt(IntConstant.constant(value))), deadline);
		}

		return instance != null;
	}

	/**
	 * The value of an expression of the problem or of the result in the post-state; a new object
	 * is made when it first occurs.
	 */
	public List<Object> getValue(Expression e)
	{
		List<Object> values = new ArrayList<Object>();

		// Values are unary, so only the first atom of each tuple is read; a new atom becomes a
		// Java object here.
		for (Tuple t : new Evaluator(instance, options).evaluate(relation(e)))
			values.add(toJava(t.atom(0)));

		return values;
	}

	/**
	 * Writes every changed value of a variable property. A new object is made only when a value
	 * refers to it, and all its variable properties are written then.
	 */
	public void writeBack()
	{
		Evaluator evaluator = new Evaluator(instance, options);
		Map<Property, TupleSet> values = new HashMap<Property, TupleSet>();

		// Evaluates every non-frozen property, reversed ends included, so a change made on either
		// end is written.
		for (Property p : properties) {
			if (!p.frozen)
				values.put(p, evaluator.evaluate(propertyRelation(p, false)));
		}

		// Existing objects are queued first; new objects join the queue through toJava when a
		// value refers to them, and the loop writes them as well.
		for (Object atom : objects.keySet()) {
			if (!(atom instanceof NewObject))
				toWrite.add(atom);
		}

		while (!toWrite.isEmpty()) {
			Object atom = toWrite.removeFirst();
			Object object = toJava(atom);

			for (Map.Entry<Property, TupleSet> entry : values.entrySet()) {
				Property p = entry.getKey();

				// Skips properties whose owner class, with its subtypes, does not cover the atom's
				// class.
				if (!subtypes(p.ownerClass).contains(objects.get(atom)))
					continue;

				List<Object> value = new ArrayList<Object>();

				for (Tuple t : entry.getValue()) {
					if (t.atom(0).equals(atom))
						value.add(toJava(t.atom(1)));
				}

				// Existing objects are compared as sets, so the same values in another order are
				// not rewritten; new objects are always written.
				if (atom instanceof NewObject || !new HashSet<Object>(value).equals(new HashSet<Object>(read(object, p.id))))
					write(object, p.id, value);
			}
		}
	}

	private Instance solve(Formula formula, long deadline)
	{
		// Each call gets only the milliseconds left before the shared deadline.
		final long remaining = deadline - System.currentTimeMillis();

		if (deadline != -1 && remaining <= 0)
			return null;

		if (deadline != -1) {
			// With a deadline, every solve uses a fresh SAT4J solver limited to the remaining
			// time.
			options.setSolver(new SATFactory()
			{
				public String id()
				{
					return "sat4j-timeout";
				}

				public String type()
				{
					return "internal";
				}

				protected SATSolver createSolver()
				{
					ISolver solver = SolverFactory.newDefault();
					solver.setTimeoutMs(remaining);
					return new SAT4J(solver);
				}
			});
		}

		try {
			return new Solver(options).solve(formula, bounds).instance();
		} catch (RuntimeException e) {
			// A search that runs out of time is aborted; any other failure is passed on.
			if (deadline == -1 || System.currentTimeMillis() < deadline)
				throw e;

			return null;
		}
	}

	/**
	 * The one switch over the node kinds of the tree. Bags and Sequences are translated part by
	 * part in parts, and never reach it.
	 */
	private Node translate(Expression e)
	{
		// A cached node is returned as it is, so an any used in several places is a single choice.
		Node node = translations.get(e);

		if (node != null)
			return node;

		Expression[] a = e.arguments;

		switch (e.operation) {
		case "constant":
			// A constant that was never bound is the empty value.
			node = exact("self or parameter", constants.containsKey(e) ? constants.get(e) : Collections.emptySet());
			break;
		case "variable":
		case "any":
			// A fresh relation bounded by every atom of the type; the solver chooses its value.
			Relation r = Relation.unary(e.operation);
			bounds.bound(r, upper(e.kind, e.className));
			node = r;

			if (e.operation.equals("variable")) {
				constraints.add(r.in(domain(e.kind, e.className)));
				// The multiplicity comes from the classifier kept in the leaf.
				constraints.add(multiplicity(r, ((Classifier<?>)e.value).multiplicity));
			} else {
				// An element that satisfies the body, if there is one.
				kodkod.ast.Expression selected = formula(a[2]).comprehension(variable(a[1]).oneOf(set(a[0])));
				// An empty selection leaves the result empty, which is undefined; otherwise it is
				// exactly one selected element.
				constraints.add(selected.some().implies(r.one().and(r.in(selected))).and(selected.no().implies(r.no())));
			}

			break;
		case "bound":
			// The iterator and its body share this bound node, so through the cache they share one
			// Kodkod variable.
			node = kodkod.ast.Variable.unary("x");
			break;
		case "allInstances":
			node = domain(Expression.CLASS, e.className);
			break;
		case "navigate":
		case "navigatePre":
			// navigatePre reads the pre-state relation; a frozen property has one relation for
			// both states.
			node = relation(a[0]).join(propertyRelation((Property)e.value, e.operation.equals("navigatePre")));
			break;
		case "integer":
			node = IntConstant.constant((Integer)e.value);
			break;
		case "string":
			node = exact((String)e.value, Collections.singleton(e.value));
			break;
		case "true":
			node = Formula.TRUE;
			break;
		case "false":
			node = Formula.FALSE;
			break;
		case "null":
			node = kodkod.ast.Expression.NONE;
			break;
		case "and":
			node = formula(a[0]).and(formula(a[1]));
			break;
		case "or":
			node = formula(a[0]).or(formula(a[1]));
			break;
		case "xor":
			// xor is the negation of iff, so it holds when exactly one side holds.
			node = formula(a[0]).iff(formula(a[1])).not();
			break;
		case "implies":
			node = formula(a[0]).implies(formula(a[1]));
			break;
		case "not":
			node = formula(a[0]).not();
			break;
		case "equalTo":
			// Compared as sets of atoms, so two undefined values are equal.
			node = relation(a[0]).eq(relation(a[1]));
			break;
		case "notEqualTo":
			node = relation(a[0]).eq(relation(a[1])).not();
			break;
		case "ifThenElse":
			Formula condition = formula(a[0]);

			// A Boolean result stays a formula, (c implies then) and (not c implies else); other
			// types choose between two relations.
			if (e.kind == Expression.BOOLEAN && e.collection == null)
				node = condition.implies(formula(a[1])).and(condition.not().implies(formula(a[2])));
			else
				node = condition.thenElse(relation(a[1]), relation(a[2]));

			break;
		case "oclIsUndefined":
			// A formula is never undefined; any other value is undefined when it is empty.
			node = (translate(a[0]) instanceof Formula) ? Formula.FALSE : relation(a[0]).no();
			break;
		case "plus":
			node = integer(a[0]).plus(integer(a[1]));
			break;
		case "minus":
			node = (a.length == 1) ? integer(a[0]).negate() : integer(a[0]).minus(integer(a[1]));
			break;
		case "times":
			node = integer(a[0]).multiply(integer(a[1]));
			break;
		case "div":
			node = integer(a[0]).divide(integer(a[1]));
			break;
		case "mod":
			node = integer(a[0]).modulo(integer(a[1]));
			break;
		case "abs":
			node = integer(a[0]).abs();
			break;
		case "max":
		case "min":
			if (a.length == 2) {
				Formula greater = integer(a[0]).gt(integer(a[1]));
				// max takes a[0] when it is greater, else a[1]: max(4, 9) gives 9. min inverts the
				// test: not (4 > 9) holds, so min(4, 9) gives 4.
				node = (e.operation.equals("max") ? greater : greater.not()).thenElse(integer(a[0]), integer(a[1]));
			} else {
				// The element that no other element lies beyond.
				kodkod.ast.Expression values = set(a[0]);
				kodkod.ast.Variable m = kodkod.ast.Variable.unary("m");
				kodkod.ast.Variable y = kodkod.ast.Variable.unary("y");
				Formula beyond = e.operation.equals("max") ? y.sum().gt(m.sum()) : y.sum().lt(m.sum());
				// Summing the set of elements with nothing beyond them gives the value: max of {3,
				// 5, 8} is the set {8}, so 8; an empty collection sums to 0.
				node = beyond.forSome(y.oneOf(values)).not().comprehension(m.oneOf(values)).sum();
			}

			break;
		case "lessThan":
			node = integer(a[0]).lt(integer(a[1]));
			break;
		case "lessThanOrEqual":
			node = integer(a[0]).lte(integer(a[1]));
			break;
		case "greaterThan":
			node = integer(a[0]).gt(integer(a[1]));
			break;
		case "greaterThanOrEqual":
			node = integer(a[0]).gte(integer(a[1]));
			break;
		case "size":
		case "sum":
			// Each part adds its count or sum, once per binding of its declaration. A Bag of the
			// parts {2} and {2} has size 2 and sum 4, where a Set would have 1 and 2.
			IntExpression total = IntConstant.constant(0);

			for (Part part : parts(a[0])) {
				IntExpression value = e.operation.equals("size") ? part.value.count() : part.value.sum();
				total = total.plus((part.decl == null) ? value : value.sum(part.decl));
			}

			node = total;
			break;
		case "isEmpty":
			node = set(a[0]).no();
			break;
		case "notEmpty":
			node = set(a[0]).some();
			break;
		case "includes":
			// An undefined element is never included, since the element must be non-empty.
			node = relation(a[1]).some().and(relation(a[1]).in(set(a[0])));
			break;
		case "excludes":
			// As the negation of includes, an undefined element counts as excluded.
			node = relation(a[1]).some().and(relation(a[1]).in(set(a[0]))).not();
			break;
		case "includesAll":
			node = set(a[1]).in(set(a[0]));
			break;
		case "excludesAll":
			node = set(a[1]).intersection(set(a[0])).no();
			break;
		case "asSet":
			node = set(a[0]);
			break;
		case "including":
			node = set(a[0]).union(relation(a[1]));
			break;
		case "excluding":
			node = set(a[0]).difference(relation(a[1]));
			break;
		case "union":
			node = set(a[0]).union(set(a[1]));
			break;
		case "intersection":
			node = set(a[0]).intersection(set(a[1]));
			break;
		case "forAll":
		case "exists":
			boolean forAll = e.operation.equals("forAll");
			List<Formula> formulas = new ArrayList<Formula>();

			// A Bag quantifies over each part in turn; a part with its own declaration wraps that
			// quantifier around the outside.
			for (Part part : parts(a[0])) {
				Decl x = variable(a[1]).oneOf(part.value);
				Formula f = forAll ? formula(a[2]).forAll(x) : formula(a[2]).forSome(x);

				if (part.decl != null)
					f = forAll ? f.forAll(part.decl) : f.forSome(part.decl);

				formulas.add(f);
			}

			node = forAll ? Formula.and(formulas) : Formula.or(formulas);
			break;
		case "select":
			node = formula(a[2]).comprehension(variable(a[1]).oneOf(set(a[0])));
			break;
		case "reject":
			node = formula(a[2]).not().comprehension(variable(a[1]).oneOf(set(a[0])));
			break;
		case "one":
			// one holds when exactly one element satisfies the body.
			node = formula(a[2]).comprehension(variable(a[1]).oneOf(set(a[0]))).one();
			break;
		default:
			throw new IllegalStateException("Unknown operation " + e.operation);
		}

		// Cached only after a successful translation; an unknown operation throws before anything
		// is stored.
		translations.put(e, node);
		return node;
	}

	/**
	 * A Set gives one part, its elements; a Bag or Sequence the parts it was made of, so that
	 * size and sum count equal values of different parts.
	 */
	private List<Part> parts(Expression e)
	{
		List<Part> parts = new ArrayList<Part>();

		// A Set, or a single value, is one part with no declaration.
		if (!isBag(e)) {
			parts.add(new Part(null, relation(e)));
			return parts;
		}

		Expression[] a = e.arguments;

		switch (e.operation) {
		case "union":
			parts.addAll(parts(a[0]));
			parts.addAll(parts(a[1]));
			break;
		case "append":
			parts.addAll(parts(a[0]));
			parts.add(new Part(null, relation(a[1])));
			break;
		case "collect":
			// collect gives the body's value once for each element of the source.
			parts.add(new Part(variable(a[1]).oneOf(set(a[0])), relation(a[2])));
			break;
		case "asBag":
			if (isBag(a[0])) {
				parts.addAll(parts(a[0]));
				break;
			}
			// A Set as a Bag: every element once.
			kodkod.ast.Variable element = kodkod.ast.Variable.unary("e");
			// Each element of the Set is its own part's value, so it counts once.
			parts.add(new Part(element.oneOf(set(a[0])), element));
			break;
		case "range":
			kodkod.ast.Variable i = kodkod.ast.Variable.unary("i");
			// The range 2..4 becomes the integer atoms 2, 3 and 4, each counted once, so its size
			// is 3 and its sum 9.
			Formula inRange = i.sum().gte(integer(a[0])).and(i.sum().lte(integer(a[1])));
			parts.add(new Part(i.oneOf(inRange.comprehension(i.oneOf(integers))), i));
			break;
		}

		return parts;
	}

	/**
	 * The values of a collection without repetition.
	 */
	private kodkod.ast.Expression set(Expression e)
	{
		if (!isBag(e))
			return relation(e);

		List<kodkod.ast.Expression> sets = new ArrayList<kodkod.ast.Expression>();

		// A part without a declaration is its own value; one whose value is its declared variable
		// is that variable's range; otherwise it is every atom the value reaches for some binding.
		for (Part part : parts(e)) {
			if (part.decl == null)
				sets.add(part.value);
			else if (part.value == part.decl.variable())
				sets.add(part.decl.expression());
			else {
				kodkod.ast.Variable y = kodkod.ast.Variable.unary("y");
				sets.add(y.in(part.value).forSome(part.decl).comprehension(y.oneOf(kodkod.ast.Expression.UNIV)));
			}
		}

		// A collection with no parts is the empty set.
		return sets.isEmpty() ? kodkod.ast.Expression.NONE : kodkod.ast.Expression.union(sets);
	}

	private Formula formula(Expression e)
	{
		Node node = translate(e);
		// A value that is not a formula, such as a Boolean property, holds when it contains the
		// TRUE atom; empty, or undefined, counts as false.
		return (node instanceof Formula) ? (Formula)node : trueRelation.in(relation(e));
	}

	private kodkod.ast.Expression relation(Expression e)
	{
		if (isBag(e))
			return set(e);

		Node node = translate(e);

		// A formula becomes the TRUE or FALSE atom so that it can be compared or stored.
		if (node instanceof Formula)
			return ((Formula)node).thenElse(trueRelation, falseRelation);

		if (node instanceof IntExpression)
			return ((IntExpression)node).toExpression();

		return (kodkod.ast.Expression)node;
	}

	private IntExpression integer(Expression e)
	{
		Node node = translate(e);
		// A relation of integer atoms is summed, so an empty one gives 0.
		return (node instanceof IntExpression) ? (IntExpression)node : ((kodkod.ast.Expression)node).sum();
	}

	private kodkod.ast.Variable variable(Expression bound)
	{
		return (kodkod.ast.Variable)translate(bound);
	}

	private static boolean isBag(Expression e)
	{
		return e.collection != null && !e.collection.equals(Expression.SET);
	}

	/**
	 * The other end of an association reads its relation reversed; a frozen property has one
	 * state for before and after the call.
	 */
	private kodkod.ast.Expression propertyRelation(Property p, boolean pre)
	{
		if (p.reversed != null)
			return propertyRelation(p.reversed, pre).transpose();

		if (!pre || p.frozen)
			return relations.get(p);

		if (!preRelations.containsKey(p)) {
			// Made only when first needed and bounded exactly by the pre-state tuples.
			Relation r = Relation.binary(p.id + "@pre");
			bounds.boundExactly(r, preTuples.get(p));
			preRelations.put(p, r);
		}

		return preRelations.get(p);
	}

	private Formula multiplicity(kodkod.ast.Expression values, Multiplicity multiplicity)
	{
		// An upper bound of 1 gives one when the lower bound is 1 and lone otherwise; an upper
		// bound of -1 adds no upper check, so 2..-1 only requires a count of at least 2.
		if (multiplicity.getUpper() == 1)
			return (multiplicity.getLower() == 1) ? values.one() : values.lone();

		Formula f = values.count().gte(IntConstant.constant(multiplicity.getLower()));
		return (multiplicity.getUpper() == -1) ? f : f.and(values.count().lte(IntConstant.constant(multiplicity.getUpper())));
	}

	/**
	 * The relations whose union holds every value of a type after the call.
	 */
	private List<Relation> domainRelations(int kind, String className)
	{
		List<Relation> domain = new ArrayList<Relation>();

		// A class covers the relations of its known subtypes; an unknown class gives none, and
		// domain then returns NONE.
		if (kind == Expression.CLASS) {
			for (String subtype : subtypes(className))
				domain.add(relations.get(subtype));
		} else if (kind == Expression.BOOLEAN) {
			domain.add(trueRelation);
			domain.add(falseRelation);
		} else if (kind == Expression.INTEGER)
			domain.add(integers);
		else if (kind == Expression.STRING)
			domain.add(strings);

		return domain;
	}

	private kodkod.ast.Expression domain(int kind, String className)
	{
		List<Relation> domain = domainRelations(kind, className);
		return domain.isEmpty() ? kodkod.ast.Expression.NONE : kodkod.ast.Expression.union(domain);
	}

	private TupleSet upper(int kind, String className)
	{
		TupleSet upper = tuples.noneOf(1);

		// The upper bound of a type is the union of the upper bounds of its domain relations, so
		// new atoms are included.
		for (Relation r : domainRelations(kind, className))
			upper.addAll(bounds.upperBound(r));

		return upper;
	}

	private Set<String> subtypes(String className)
	{
		Set<String> subtypes = classifierFactory.subtypes.get(className);
		return (subtypes == null) ? Collections.<String>emptySet() : subtypes;
	}

	private List<Object> atoms(String className)
	{
		List<Object> atoms = new ArrayList<Object>();

		for (Map.Entry<Object, String> object : objects.entrySet()) {
			// Atoms of the class or of any known subtype, existing and new alike.
			if (subtypes(className).contains(object.getValue()))
				atoms.add(object.getKey());
		}

		return atoms;
	}

	private boolean mayChange(Object propertyId, Object object)
	{
		// A new atom may always change; an existing object only when it is listed for that
		// property.
		return object instanceof NewObject || (modifiable.containsKey(propertyId) && modifiable.get(propertyId).contains(object));
	}

	private Relation exact(String name, Collection<?> atoms)
	{
		Relation r = Relation.unary(name);
		TupleSet set = tuples.noneOf(1);

		for (Object atom : atoms)
			set.add(tuples.tuple(atom));

		// The relation has exactly these atoms in every instance.
		bounds.boundExactly(r, set);
		return r;
	}

	private Object toJava(Object atom)
	{
		if (!(atom instanceof NewObject))
			return atom;

		// A new atom is made on first use and queued for writeBack, so that its properties get
		// written.
		if (!created.containsKey(atom)) {
			created.put(atom, create(((NewObject)atom).className));
			toWrite.add(atom);
		}

		return created.get(atom);
	}

	private static Collection<?> values(Object value)
	{
		// null is the empty value, a collection gives its elements, and anything else is a single
		// element.
		if (value == null)
			return Collections.emptySet();

		return (value instanceof Collection) ? (Collection<?>)value : Collections.singleton(value);
	}

	private static Collection<?> addStrings(Collection<?> values, Set<Object> stringAtoms)
	{
		for (Object value : values) {
			if (value instanceof String)
				stringAtoms.add(value);
		}

		return values;
	}

	private static void addLiterals(Expression e, Set<Object> stringAtoms, Set<Expression> seen)
	{
		// A null expression covers a missing objective; seen stops revisits of shared subtrees.
		if (e == null || !seen.add(e))
			return;

		if (e.operation.equals("string"))
			stringAtoms.add(e.value);

		for (Expression argument : e.arguments)
			addLiterals(argument, stringAtoms, seen);
	}

	/**
	 * One element (no declaration) or each value that value takes for every binding of decl.
	 */
	private static class Part
	{
		final Decl decl;
		final kodkod.ast.Expression value;

		Part(Decl decl, kodkod.ast.Expression value)
		{
			this.decl = decl;
			this.value = value;
		}
	}

	/**
	 * The atom of an object that the call may create.
	 */
	private static class NewObject
	{
		/**
		 * NewObject keeps Object's equals, so each atom is distinct even when its class and index
		 * match another's.
		 */
		final String className;
		final int index;

		NewObject(String className, int index)
		{
			this.className = className;
			this.index = index;
		}

		public String toString()
		{
			return "new " + className + " " + index;
		}
	}
}
