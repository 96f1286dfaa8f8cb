/*
 * Translates Eclipse OCL constraints and queries over a UML model into the solver's Expression
 * objects. translateConstraint branches on the constraint's stereotype: an invariant becomes a
 * forAll over all instances of its context classifier, and a postcondition is translated directly.
 * The inner visitor walks the OCL tree bottom-up. Literals become solver constants, and property
 * calls become solver properties. Operations and iterators are invoked reflectively by method name
 * through Util.callMethod. Variables resolve from the visitor's binding map first, then the
 * operation's parameters, `result` and `self`. Each let or iterator scope gets a new visitor with
 * a copied map. Constructs with no translation throw NotImplementedException.
 */
package cyvavik.ocltransleclipse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import cyvavik.Util;
import cyvavik.oclruntime.PropertyID;
import cyvavik.oclsolve.BooleanExpression;
import cyvavik.oclsolve.ClassTypeExpression;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.ExpressionFactory;
import cyvavik.oclsolve.IntegerExpression;
import cyvavik.oclsolve.IteratorBody;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.SequenceExpression;
import cyvavik.ocltransl.ExpressionTranslator;
import cyvavik.ocltransl.NotImplementedException;

import org.eclipse.ocl.expressions.AssociationClassCallExp;
import org.eclipse.ocl.expressions.BooleanLiteralExp;
import org.eclipse.ocl.expressions.CollectionItem;
import org.eclipse.ocl.expressions.CollectionLiteralExp;
import org.eclipse.ocl.expressions.CollectionRange;
import org.eclipse.ocl.expressions.EnumLiteralExp;
import org.eclipse.ocl.expressions.IfExp;
import org.eclipse.ocl.expressions.IntegerLiteralExp;
import org.eclipse.ocl.expressions.InvalidLiteralExp;
import org.eclipse.ocl.expressions.IterateExp;
import org.eclipse.ocl.expressions.IteratorExp;
import org.eclipse.ocl.expressions.LetExp;
import org.eclipse.ocl.expressions.MessageExp;
import org.eclipse.ocl.expressions.NullLiteralExp;
import org.eclipse.ocl.expressions.OperationCallExp;
import org.eclipse.ocl.expressions.PropertyCallExp;
import org.eclipse.ocl.expressions.RealLiteralExp;
import org.eclipse.ocl.expressions.StateExp;
import org.eclipse.ocl.expressions.StringLiteralExp;
import org.eclipse.ocl.expressions.TupleLiteralExp;
import org.eclipse.ocl.expressions.TupleLiteralPart;
import org.eclipse.ocl.expressions.TypeExp;
import org.eclipse.ocl.expressions.UnlimitedNaturalLiteralExp;
import org.eclipse.ocl.expressions.UnspecifiedValueExp;
import org.eclipse.ocl.expressions.Variable;
import org.eclipse.ocl.expressions.VariableExp;
import org.eclipse.ocl.uml.ExpressionInOCL;
import org.eclipse.ocl.uml.OCLExpression;
import org.eclipse.ocl.util.OCLStandardLibraryUtil;
import org.eclipse.ocl.utilities.AbstractVisitor;
import org.eclipse.ocl.utilities.Visitable;
import org.eclipse.uml2.uml.CallOperationAction;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.SendSignalAction;
import org.eclipse.uml2.uml.State;

class EclipseUMLExpressionTranslator extends
		ExpressionTranslator<Constraint, OCLExpression> {

	EclipseUMLOperationContext operationContext;
	ClassifierFactory<String> classifierFactory;
	PropertyContainer<PropertyID, String> properties;
	/**
	 * Used for `self` only when no binding exists, as in postconditions and queries; invariants
	 * bind their context variable instead.
	 */
	ClassTypeExpression selfExpr;
	/**
	 * Looked up by the UML parameter a variable represents.
	 */
	Map<Parameter, Expression> parameters;
	/**
	 * Returned for the variable named `result`.
	 */
	Expression returnExpr;
	
	
	private class ExpressionTranslationVisitor
	extends
	AbstractVisitor<Expression, Classifier, Operation, Property, EnumerationLiteral, Parameter, State, CallOperationAction, SendSignalAction, Constraint> {

		/**
		 * Bindings visible in the current scope; a scope that adds bindings copies this map into a
		 * new visitor, so outer scopes never see inner variables.
		 */
		private final Map<Variable<Classifier, Parameter>, Expression> varMap;
		
		public ExpressionTranslationVisitor(
				Map<Variable<Classifier, Parameter>, Expression> varMap) {
			super();
			this.varMap = varMap;
		}
		
		@Override
		protected Expression handleOperationCallExp(
				OperationCallExp<Classifier, Operation> callExp,
				Expression sourceResult, List<Expression> argumentResults) {
			final String opName = callExp.getReferredOperation().getName();
			Classifier type = callExp.getSource().getType(); 
			
			// Calls are allowed when the source type is a DataType or the name is a standard
			// OclAny operation (nonzero code); other operations defined in the model are rejected.
			if(!(	type instanceof DataType || 
					OCLStandardLibraryUtil.getOclAnyOperationCode(opName) != 0)) {
				//The builtin Type of the UML package is no DataType and the
				//operation is user-defined.
				throw new NotImplementedException("calling operations from the UML model");
			}
			
			// Operator symbols are renamed first, then the method is called on the source's
			// expression with the argument expressions. For example, `a + b` calls plus on a's
			// expression with b's. A null result means no matching method was found.
			Object ret = Util.callMethod(EclipseUMLExpressionTranslator.mapOperationName(opName), sourceResult, argumentResults.toArray());
			if(ret == null) {
				String message = new StringBuilder("Operation ").append(opName).
					append(" for type ").append(type.getName()).toString();
				throw new NotImplementedException(message);
			}
			return (Expression)ret;
		}

		@Override
		public Expression visitVariableExp(VariableExp<Classifier, Parameter> v) {
			Variable<Classifier,Parameter> var = v.getReferredVariable();
			// Let and iterator bindings take priority over parameters, `result` and `self`.
			Expression ret = varMap.get(var);
			if(ret != null) {
				return ret;
			}
			if(var.getRepresentedParameter() != null) {
				return parameters.get(var.getRepresentedParameter());
			}
			if(var.getName().equals("result")) {
				return returnExpr;
			}
			// With assertions disabled, any other unbound variable also yields selfExpr.
			assert var.getName().equals("self");
			return selfExpr;
		}

		@Override
		protected Expression handlePropertyCallExp(
				PropertyCallExp<Classifier, Property> callExp,
				Expression sourceResult, List<Expression> qualifierResults) {
			if(qualifierResults.size() != 0) {
				throw new NotImplementedException("Properties with qualifiers");
			}
			// The UML property maps to a solver property ID through the operation context.
			// isMarkedPre (`@pre`) selects the pre-state value instead of the current one.
			PropertyID id = operationContext.getPropertyID(callExp.getReferredProperty());
			cyvavik.oclsolve.Property oclsolveProperty = properties.getProperty(id, callExp.isMarkedPre());
			// The source must already be a class-typed expression; a value of any other type fails
			// the cast.
			ClassTypeExpression castedSource = (ClassTypeExpression)sourceResult;
			return oclsolveProperty.getValue(castedSource);
		}

		@Override
		protected Expression handleAssociationClassCallExp(
				AssociationClassCallExp<Classifier, Property> callExp,
				Expression sourceResult, List<Expression> qualifierResults) {
			throw new NotImplementedException("AssociationClassCallExp");
		}

		@Override
		protected Expression handleIfExp(IfExp<Classifier> ifExp,
				Expression conditionResult, Expression thenResult,
				Expression elseResult) {
			// The condition must translate to a BooleanExpression; the solver then builds the
			// conditional from the two branch results.
			return ((BooleanExpression)conditionResult).ifThenElse(thenResult, elseResult);
		}

		@Override
		public Expression visitTypeExp(TypeExp<Classifier> t) {
			throw new NotImplementedException("TypeExp");
		}

		@Override
		protected Expression handleMessageExp(
				MessageExp<Classifier, CallOperationAction, SendSignalAction> messageExp,
				Expression targetResult, List<Expression> argumentResults) {
			throw new NotImplementedException("MessageExp");
		}

		@Override
		public Expression visitUnspecifiedValueExp(
				UnspecifiedValueExp<Classifier> unspecExp) {
			throw new NotImplementedException("UnspecifiedValueExp");
		}

		@Override
		public Expression visitStateExp(StateExp<Classifier, State> stateExp) {
			throw new NotImplementedException("StateExp");
		}

		@Override
		public Expression visitIntegerLiteralExp(
				IntegerLiteralExp<Classifier> literalExp) {
			// The literal's integer symbol reaches the solver as a Java int via intValue.
			return ExpressionFactory.getIntegerConstant(literalExp.getIntegerSymbol().intValue());
		}

		@Override
		public Expression visitUnlimitedNaturalLiteralExp(
				UnlimitedNaturalLiteralExp<Classifier> literalExp) {
			throw new NotImplementedException("UnlimitedNaturalLiteralExp");
		}

		@Override
		public Expression visitRealLiteralExp(RealLiteralExp<Classifier> literalExp) {
			throw new NotImplementedException("Type Real");
		}
		
		@Override
		public Expression visitStringLiteralExp(
				StringLiteralExp<Classifier> literalExp) {
			return ExpressionFactory.getStringConstant(literalExp.getStringSymbol());
		}

		@Override
		public Expression visitBooleanLiteralExp(
				BooleanLiteralExp<Classifier> literalExp) {
			return literalExp.getBooleanSymbol() ?
					ExpressionFactory.TRUE :
					ExpressionFactory.FALSE;
		}

		@Override
		public Expression visitNullLiteralExp(
				NullLiteralExp<Classifier> literalExp) {
			return ExpressionFactory.NULL;
		}

		@Override
		public Expression visitInvalidLiteralExp(
				InvalidLiteralExp<Classifier> literalExp) {
			return ExpressionFactory.INVALID;
		}

		@Override
		protected Expression handleTupleLiteralExp(
				TupleLiteralExp<Classifier, Property> literalExp,
				List<Expression> partResults) {
			throw new NotImplementedException("Tuple Type");
		}

		@Override
		protected Expression handleTupleLiteralPart(
				TupleLiteralPart<Classifier, Property> part, Expression valueResult) {
			throw new NotImplementedException("Tuple Type");
		}

		@Override
		public Expression visitLetExp(LetExp<Classifier, Parameter> letExp) {
			final Map<Variable<Classifier, Parameter>, Expression> newVarMap
				= new LinkedHashMap<Variable<Classifier, Parameter>, Expression>(varMap);
			// The init expression is translated with the outer visitor, so it cannot see the
			// variable being defined. The body is translated with the extended map.
			newVarMap.put(letExp.getVariable(), letExp.getVariable().getInitExpression().accept(this));
			
			ExpressionTranslationVisitor newVisitor = new ExpressionTranslationVisitor(newVarMap);
			return letExp.getIn().accept(newVisitor);
		}

		@Override
		public Expression visitEnumLiteralExp(
				EnumLiteralExp<Classifier, EnumerationLiteral> literalExp) {
			throw new NotImplementedException("Enumerations");
		}

		@Override
		protected Expression handleCollectionLiteralExp(
				CollectionLiteralExp<Classifier> literalExp,
				List<Expression> partResults) {
			// Each part arrives as a sequence: one element from handleCollectionItem or an integer
			// range from handleCollectionRange. The parts are joined with union starting from the
			// empty sequence, and the literal kind then picks the conversion. For example, `Set{1,
			// 3..4}` unions [1] with the range 3..4 and then calls asSet.
			SequenceExpression collection = ExpressionFactory.EMPTYSEQUENCE;
			for(Expression part : partResults) {
				collection = collection.union((SequenceExpression)part);
			}
			switch(literalExp.getKind()) {
			case SET_LITERAL:
				return collection.asSet();
			case ORDERED_SET_LITERAL:
				throw new NotImplementedException("OrderedSet literals");
			case BAG_LITERAL:
				return collection.asBag();
			case SEQUENCE_LITERAL:
				return collection;
			case COLLECTION_LITERAL:
				return collection;
			}
			// Reached for any literal kind the switch does not return for.
			throw new NotImplementedException(literalExp.getKind().toString());
		}

		@Override
		protected Expression handleCollectionItem(
				CollectionItem<Classifier> item, Expression itemResult) {
			// A single item is wrapped as a one-element sequence so handleCollectionLiteralExp can
			// union it with the other parts.
			return ExpressionFactory.EMPTYSEQUENCE.append(itemResult);
		}

		@Override
		protected Expression handleCollectionRange(
				CollectionRange<Classifier> range, Expression firstResult,
				Expression lastResult) {
			// Both bounds must have translated to integer expressions.
			return ExpressionFactory.getIntegerRange((IntegerExpression)firstResult, (IntegerExpression)lastResult);
		}

		// Several iterator variables are handled as nested iterator calls, one per variable.
		private Expression translateIteratorExp(final String iteratorName,
				final List<Variable<Classifier, Parameter>> variables,
				final Expression sourceResult,
				final Visitable body) {
			// The solver calls evaluate once per element x. The first iterator variable is bound
			// to x in a copied map. When further variables remain, the rest are handled by
			// iterating the same source again inside the body, so `forAll(a, b | p)` becomes
			// `forAll(a | forAll(b | p))`.
			IteratorBody<Expression> bodyResult = new IteratorBody<Expression>() {
				@Override
				public Expression evaluate(final Expression x) {
					final Map<Variable<Classifier, Parameter>, Expression> newVarMap
					= new LinkedHashMap<Variable<Classifier, Parameter>, Expression>(varMap);
					newVarMap.put(variables.get(0), x);
					ExpressionTranslationVisitor newVisitor = new ExpressionTranslationVisitor(newVarMap);
					if(variables.size() == 1) {
						return body.accept(newVisitor);
					}
					LinkedList<Variable<Classifier, Parameter>> newList = new LinkedList<Variable<Classifier, Parameter>>(variables);
					newList.removeFirst();
					return newVisitor.
							translateIteratorExp(iteratorName, newList, sourceResult, body);
				}
			};
			// The OCL iterator name, such as forAll or select, is used unchanged as the method
			// name on the source expression. A null result means the method is missing.
			final Object ret = Util.callMethod(iteratorName, sourceResult, bodyResult);
			return (Expression)ret;
		}
		
		@Override
		public Expression visitIteratorExp(final IteratorExp<Classifier, Parameter> callExp) {
			// The source is translated with the current bindings before any iterator variable is
			// bound.
			Expression sourceResult = callExp.getSource().accept(this);
			Expression ret = translateIteratorExp(callExp.getName(), callExp.getIterator(), sourceResult,
					callExp.getBody());
			if(ret == null) {
				String message = new StringBuilder("Iterator ").append(callExp.getName()).
						append(" for type ").append(callExp.getSource().getType().getName()).toString();
				throw new NotImplementedException(message);
			}
			return ret;
		}

		@Override
		protected Expression handleIterateExp(
				IterateExp<Classifier, Parameter> callExp, Expression sourceResult,
				List<Expression> variableResults, Expression resultResult, Expression bodyResult) {
			throw new NotImplementedException("IterateExp");
		}
	
	}
	
	public EclipseUMLExpressionTranslator(
			EclipseUMLOperationContext operationContext,
			ClassifierFactory<String> classifierFactory,
			PropertyContainer<PropertyID, String> properties,
			ClassTypeExpression selfExpr,
			Map<Parameter, Expression> parameters,
			Expression returnExpr) {
		super();
		this.operationContext = operationContext;
		this.classifierFactory = classifierFactory;
		this.properties = properties;
		this.selfExpr = selfExpr;
		this.parameters = parameters;
		this.returnExpr = returnExpr;
	}

	@Override
	public BooleanExpression translateConstraint(final Constraint constraint) {
		final ExpressionInOCL expr =
				(ExpressionInOCL)constraint.getSpecification();

		// The stereotype string reported by the environment's UML reflection selects between the
		// invariant branch and the postcondition branch.
		final String stereotype = operationContext.getParentEnv().getUMLReflection().getStereotype(constraint);
		final String invariantStereotype = operationContext.getParentEnv().getUMLReflection().INVARIANT;
		if(stereotype == invariantStereotype) {
			final Variable<Classifier,Parameter> contextVar =
					expr.getContextVariable();
			final Classifier contextClassifier = contextVar.getType();
			
			// Instances are fetched by the converted name of the context classifier. The body is
			// translated once per instance, with the context variable bound to that instance. As a
			// result, `self` inside an invariant means the iterated object, not the selfExpr
			// field.
			return
					classifierFactory.allInstances(operationContext.getClassHierarchy().getName(contextClassifier)).forAll(
							new IteratorBody<BooleanExpression>() {

						public BooleanExpression evaluate(final Expression selfExpr) {
							final Map<Variable<Classifier, Parameter>, Expression> varMap =
									Collections.singletonMap(contextVar, selfExpr);
							
							ExpressionTranslationVisitor visitor =
									new ExpressionTranslationVisitor(varMap);
							return (BooleanExpression)expr.getBodyExpression().accept(visitor);	
							}
					});
		} else {
			final String constraintStereotype = operationContext.getParentEnv().getUMLReflection().getStereotype(constraint);
			final String postconditionStereotype = operationContext.getParentEnv().getUMLReflection().POSTCONDITION;
			// Any constraint that is not an invariant is expected to be a postcondition. Its body
			// starts with no bindings, so `self`, `result` and parameters come from the
			// translator's fields.
			assert(constraintStereotype == postconditionStereotype);

			ExpressionTranslationVisitor visitor = new ExpressionTranslationVisitor(Collections.<Variable<Classifier,Parameter>,Expression>emptyMap());
			return (BooleanExpression)expr.getBodyExpression().accept(visitor);
		}
	}

	/**
	 * Maps OCL operation names to the names of the solver's methods; other names stay as they are.
	 */
	static String mapOperationName(String name) {
		// For example, `<=` becomes lessThanOrEqual; names such as `and` or `size` are passed
		// through unchanged and must match solver methods directly.
		switch(name) {
		case "=": return "equalTo";
		case "<>": return "notEqualTo";
		case "<": return "lessThan";
		case "<=": return "lessThanOrEqual";
		case ">": return "greaterThan";
		case ">=": return "greaterThanOrEqual";
		case "+": return "plus";
		case "-": return "minus";
		case "*": return "times";
		case "/": return "divide";
		default: return name;
		}
	}

	@Override
	public Expression translateQuery(OCLExpression query) {
		// Queries start with no local bindings, so free variables resolve through the translator's
		// fields.
		ExpressionTranslationVisitor visitor = new ExpressionTranslationVisitor(Collections.<Variable<Classifier,Parameter>,Expression>emptyMap());
		return query.accept(visitor);
	}
	
	
}
