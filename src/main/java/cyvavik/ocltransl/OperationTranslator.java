package cyvavik.ocltransl;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.oclruntime.MethodBody;
import cyvavik.oclruntime.PropertyID;
import cyvavik.oclruntime.QueryEvaluator;
import cyvavik.oclsolve.Multiplicity;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Translates one operation: builds a delegating Java method body and the serialized MethodBody
 * problem that body loads at runtime.
 */
class OperationTranslator<C, P, PM, CT, Q> extends Translator<C, P, PM, CT, Q>
{
	public OperationTranslator(OperationContext<C, P, PM, CT, Q> context, int bitWidth)
	{
		super(context, bitWidth);
	}

	/**
	 * Produces exactly one statement: MethodBody.call(resource, owner-or-this, returnType.class,
	 * params...), wrapped in a cast and return unless the operation is void.
	 */
	public List<? extends Statement> getMethodBodyStatements(ASTRewrite rewrite, List parameters, Type returnType)
	{
		AST ast = rewrite.getAST();

		/* Statement calls the static method MethodBody.call() */
		MethodInvocation callExpr = ast.newMethodInvocation();

		// Type of expression
		Name className = ast.newSimpleName("cyvavik");
		// Fully qualified so the generated code needs no import of MethodBody.
		className = ast.newQualifiedName(className, ast.newSimpleName("oclruntime"));
		className = ast.newQualifiedName(className, ast.newSimpleName("MethodBody"));
		callExpr.setExpression(className);

		// Name of method called
		callExpr.setName(ast.newSimpleName("call"));

		// First parameter: resource file name
		StringLiteral resourceName = ast.newStringLiteral();
		resourceName.setLiteralValue(getResourceName());
		callExpr.arguments().add(resourceName);

		// Second parameter: Class object of owner class for static methods
		// or this-expression for non-static methods
		if (getOperationContext().isStatic()) {
			TypeLiteral typeLiteral = ast.newTypeLiteral();
			typeLiteral.setType(ast.newSimpleType(getOwnerName(ast)));
			callExpr.arguments().add(typeLiteral);
		} else {
			callExpr.arguments().add(ast.newThisExpression());
		}

		// Third parameter: return type
		TypeLiteral returnTypeLiteral = ast.newTypeLiteral();
		returnTypeLiteral.setType(getClassLiteralType(returnType, rewrite));
		callExpr.arguments().add(returnTypeLiteral);

		// Further parameters: operation parameters
		for (Object elem : parameters) {
			SingleVariableDeclaration decl = (SingleVariableDeclaration) elem;
			// Copy targets keep the parameter names bound to the declarations being rewritten; the
			// order follows the declared parameter order.
			callExpr.arguments().add(rewrite.createCopyTarget(decl.getName()));
		}

		// Wrap expression in return statement for non-void methods
		Statement statement;

		// Void is decided from the operation context, not from the returnType AST node, so both
		// must agree.
		if (getOperationContext().getReturnType() == null) {
			statement = ast.newExpressionStatement(callExpr);
		} else {
			CastExpression castExpr = ast.newCastExpression();
			castExpr.setExpression(callExpr);
			// The cast needs the wrapper type for a primitive return because call() returns an
			// object; unboxing does the rest.
			castExpr.setType(getCastType(returnType, rewrite));
			ReturnStatement ret = ast.newReturnStatement();
			ret.setExpression(castExpr);
			statement = ret;
		}

		return Collections.singletonList(statement);
	}

	public File getResourceFile(File sourceDir)
	{
		// The resource sits in the owner's package directory under sourceDir, next to the
		// generated call that names it by the same hash.
		String resourceDirName = getOperationContext().getClassHierarchy().getPath(getOperationContext().getOwner());
		File resourceDir = new File(sourceDir, resourceDirName);
		return new File(resourceDir, getResourceName());
	}

	/**
	 * A class literal cannot be parameterized, so List<String> becomes List.class; the cast in
	 * getCastType keeps the full type.
	 */
	private static Type getClassLiteralType(Type type, ASTRewrite rewrite)
	{
		if (type.isParameterizedType()) {
			// parameterized types are not allowed in Class literals
			return (Type)rewrite.createCopyTarget(((ParameterizedType)type).getType());
		} else
			return (Type)rewrite.createCopyTarget(type);
	}

	/**
	 * Keeps an array type as declared, since an object casts to int[] as it does to Integer[]; only
	 * a primitive type itself becomes its wrapper.
	 */
	private static Type getCastType(Type type, ASTRewrite rewrite)
	{
		if (type.isPrimitiveType())
			return getWrapperType((PrimitiveType)type, rewrite.getAST());
		else
			return (Type)rewrite.createCopyTarget(type);
	}

	/**
	 * Void is not handled here; any other code throws, but void methods never reach this because
	 * of the return-type check.
	 */
	private static Type getWrapperType(PrimitiveType pt, AST ast)
	{
		if (pt.getPrimitiveTypeCode().equals(PrimitiveType.BYTE))
			return createWrapperType("Byte", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.SHORT))
			return createWrapperType("Short", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.CHAR))
			return createWrapperType("Character", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.INT))
			return createWrapperType("Integer", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.LONG))
			return createWrapperType("Long", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.FLOAT))
			return createWrapperType("Float", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.DOUBLE))
			return createWrapperType("Double", ast);
		else if (pt.getPrimitiveTypeCode().equals(PrimitiveType.BOOLEAN))
			return createWrapperType("Boolean", ast);
		else
			throw new RuntimeException("Unsupported Java primitive type");
	}

	private static SimpleType createWrapperType(String name, AST ast)
	{
		Name typeName = ast.newSimpleName("java");
		typeName = ast.newQualifiedName(typeName, ast.newSimpleName("lang"));
		typeName = ast.newQualifiedName(typeName, ast.newSimpleName(name));
		return ast.newSimpleType(typeName);
	}

	/**
	 * The name depends only on owner name, operation name and in-parameter type names, so
	 * overloads with different parameter types get different files, while a change to the return
	 * type or parameter names keeps the same file.
	 */
	private String getResourceName()
	{
		// Calculate MD5-Hash from owner name and operation signature to obtain a name
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Should never occur, MD5 is required to be supported on all platforms
			throw new RuntimeException(e);
		}

		// getBytes() uses the platform default charset, so non-ASCII names can hash differently on
		// machines with different defaults.
		md.update(getOwnerName().getBytes());
		md.update(getOperationContext().getOperationName().getBytes());

		for (PM param : getOperationContext().getInParameters()) {
			md.update(getOperationContext().getClassHierarchy().getName(getOperationContext().getParameterType(param)).getBytes());
		}

		// Convert MD5 hash to a base-36 string
		BigInteger bigi = new BigInteger(1, md.digest());
		// Character.MAX_RADIX is 36; a positive 128-bit digest gives at most 25 digits and drops
		// leading zeros, so names can differ in length.
		String hashString = bigi.toString(Character.MAX_RADIX);

		return "METHOD_BODY_"+hashString+".ser";
	}

	private String getOwnerName()
	{
		return getOperationContext().getClassHierarchy().getName(getOperationContext().getOwner());
	}

	private Name getOwnerName(AST ast)
	{
		return convertName(getOwnerName(), ast);
	}

	/**
	 * Splits on the last dot recursively, e.g. "a.b.C" gives QualifiedName(QualifiedName(a, b),
	 * C).
	 */
	private Name convertName(String name, AST ast)
	{
		int index = name.lastIndexOf('.');

		if (index == -1)
			return ast.newSimpleName(name);
		else {
			Name qualifier = convertName(name.substring(0, index), ast);
			return ast.newQualifiedName(qualifier, ast.newSimpleName(name.substring(index + 1)));
		}
	}

	/**
	 * Modifies clauses are evaluated by a separate QueryTranslator, so they get their own problem
	 * and classifier factory rather than sharing this one.
	 */
	public MethodBody getMethodBody()
	{
		Map<PropertyID, Q> modifiesClauses = new LinkedHashMap<PropertyID, Q>();

		for (P p : getOperationContext().getVolatileProperties()) {
			modifiesClauses.put(getOperationContext().getPropertyID(p), getOperationContext().getModifiesClause(p));
		}

		// We translate modifies clauses for all volatile properties
		QueryTranslator<PropertyID, C, P, PM, CT, Q> queryTranslator = new QueryTranslator<PropertyID, C, P, PM, CT, Q>(getOperationContext(), getBitWidth());
		QueryEvaluator<PropertyID> queryEvaluator = queryTranslator.getEvaluator(modifiesClauses);

		Set<CT> constraintsToTranslate = new LinkedHashSet<CT>(getOperationContext().getPostconditions());
		Set<P> variableProperties = new LinkedHashSet<P>();
		Set<C> volatileClasses = new LinkedHashSet<C>();

		// Queries have no side effects, so nothing needs to be made variable for them
		if (!getOperationContext().isQuery()) {
			// Find properties called in pre-conditions, which
			// need to be simulated if not or indirectly used in post-conditions.
			// Add objective function if variables are needed
			Set<P> calledInPreConditions = new LinkedHashSet<P>(getOperationContext().getConstraintProperties(getOperationContext().getPostconditions(), false));

			if (getOperationContext().getObjectiveFunction() != null)
				calledInPreConditions.addAll(getOperationContext().getQueryProperties(getOperationContext().getObjectiveFunction()));

			// Loop through all invariants. For each invariant which
			// has any dependency on a volatile property, add it to
			// constraintsToTranslate and its dependencies to calledInPreConditions.
			for (C c : getOperationContext().getClassHierarchy().getAllTypes()) {
				for (CT ct : getOperationContext().getInvariants(c)) {
					Collection<P> ctprops = getOperationContext().getConstraintProperties(ct);

					// Any invariant touching a volatile property may be violated by the change, so
					// it joins the constraints and its properties count as read.
					if (!Collections.disjoint(ctprops, getOperationContext().getVolatileProperties())) {
						constraintsToTranslate.add(ct);
						calledInPreConditions.addAll(ctprops);
					}
				}
			}

			// Indirect dependencies are added to variableProperties here
			// this dependencies are now queued by added to the toDo list

			// We need all other volatile ends
			LinkedList<P> toDo = new LinkedList<P>(getOperationContext().getVolatileProperties());

			// Worklist closure: variableProperties.add returning false skips already seen
			// properties, so cycles through opposite ends or invariants terminate.
			while (!toDo.isEmpty()) {
				P p = toDo.removeLast();

				if (!variableProperties.add(p))
					continue;

				P other = getOperationContext().getOtherAssociationEnd(p);

				// An association is changed from both ends, so the opposite end must be variable
				// too.
				if (other != null)
					toDo.add(other);

				C c = getOperationContext().getPropertyType(p);

				if (getOperationContext().isClassType(c)) {
					// c is a model class, add it to volatileClasses
					// c is being created/destroyed -> translate invariants
					// calledInPreConditions
					volatileClasses.add(c);

					for (CT ct : getOperationContext().getInvariants(c)) {
						toDo.addAll(getOperationContext().getConstraintProperties(ct));

						constraintsToTranslate.add(ct);
						calledInPreConditions.addAll(getOperationContext().getConstraintProperties(ct));
					}

					for (P classProperty : getOperationContext().getClassProperties(c)) {
						// Don't need to simulate properties with a default
						// value unless they have already been evaluated in one
						// of the pre-conditions
						if (!hasDefaultValue(classProperty) || calledInPreConditions.contains(classProperty))
							toDo.add(classProperty);
					}
				}
			}
		}

		// No queries here; only constraints, the objective function and the optional timeout feed
		// this problem.
		translate(constraintsToTranslate, Collections.<Q>emptySet(), volatileClasses, variableProperties, getOperationContext().getObjectiveFunction(), getOperationContext().getTimeout());

		return new MethodBody(getClassifierFactory(), getTranslatedProperties(), getOperationContext().getAllProperties(), getSelfVar(), getInParameters(), getReturnVar(), getProblem(), queryEvaluator);
	}

	/**
	 * True for optional properties (lower bound 0) and for single-valued non-class attributes,
	 * which presumably have a type default; mandatory class-typed ends have none.
	 */
	private boolean hasDefaultValue(P property)
	{
		Multiplicity mult = getOperationContext().getPropertyMultiplicity(property);
		if (mult.getLower() == 0 || (mult.getLower() == 1 && mult.getUpper() == 1 && !getOperationContext().isClassType(getOperationContext().getPropertyType(property)))) {
			return true;
		} else {
			return false;
		}
	}
}
