/*
 * Adapts one UML operation, marked with the oclexec::oclExec stereotype, to the OperationContext
 * interface by reading its model elements and parsing its OCL texts with Eclipse OCL. All parsing
 * happens once in the constructor: postconditions in the given environment, modifies queries in a
 * child environment that adds min and max to collections, and the optional objective in a further
 * child that behaves as a postcondition and defines result. Later calls read these stored results
 * or query the UML model directly. PropertyCollector walks parsed expressions to list the
 * properties they use.
 */
package cyvavik.ocltransleclipse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.oclruntime.PropertyID;
import cyvavik.oclsolve.ClassTypeExpression;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.Multiplicity;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.TypeHierarchy;
import cyvavik.ocltransl.NotImplementedException;
import cyvavik.ocltransl.OperationContext;
import cyvavik.ocltransl.ParseException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.ocl.Environment;
import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.expressions.PropertyCallExp;
import org.eclipse.ocl.expressions.Variable;
import org.eclipse.ocl.uml.ExpressionInOCL;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.ocl.uml.OCLExpression;
import org.eclipse.ocl.uml.UMLEnvironment;
import org.eclipse.ocl.uml.UMLEnvironmentFactory;
import org.eclipse.ocl.utilities.AbstractVisitor;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.CallOperationAction;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.SendSignalAction;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;

class EclipseUMLOperationContext extends OperationContext<Classifier, Property, Parameter, Constraint, OCLExpression> {
	/**
	 * Base environment for parsing, also handed to expression translators through getParentEnv.
	 */
	UMLEnvironment parentEnv;
	Operation op;
	EclipseUMLClassHierarchy classHierarchy;
	/**
	 * Stereotype application whose tagged values (objectsModified, propertiesModified, minimize,
	 * timeout) supply the extra settings read below.
	 */
	Stereotype stereotype;

	List<Constraint> postconditions;
	/**
	 * One parsed query per objectsModified entry, kept in that tag's order; getModifiesClause
	 * pairs them by position with propertiesModified.
	 */
	List<OCLExpression> modifiesClauses;
	/**
	 * Stays null when the operation has no minimize value.
	 */
	OCLExpression objectiveFunction;
	
	public EclipseUMLOperationContext(UMLEnvironment parentEnv, EclipseUMLClassHierarchy classHierarchy, Operation op) {
		this.parentEnv = parentEnv;
		this.op = op;
		this.classHierarchy = classHierarchy;
		
		stereotype = op.getAppliedStereotype("oclexec::oclExec");
		
		// Any ParserException from the three parsing phases is rethrown as ParseException carrying
		// only its message.
		try {
			OCL ocl = OCL.newInstance((Environment) parentEnv);

			OCL.Helper helper = ocl.createOCLHelper();
			helper.setOperationContext(op.getClass_(), op);

			postconditions = new ArrayList<Constraint>();
			for (Constraint postcondition : op.getPostconditions()) {
				String postconditionText = postcondition.getSpecification().stringValue();
				postconditions.add(helper.createPostcondition(postconditionText));
			}

			// Postconditions above are parsed without this environment, so only the modifies
			// queries and the objective may call min or max.
			ProprietaryEnvironment propEnv = new ProprietaryEnvironment(parentEnv);
			
			ocl = OCL.newInstance(propEnv);
						
			helper = ocl.createOCLHelper();
			helper.setOperationContext(op.getClass_(), op);

			Collection<?> queries = (Collection<?>) op.getValue(stereotype, "objectsModified");
			modifiesClauses = new ArrayList<OCLExpression>();
			for (Object query : queries) {
				String queryText = (String) query;
				modifiesClauses.add(helper.createQuery(queryText));
			}
			
			String objectiveString = (String) op.getValue(stereotype, "minimize");
			if (objectiveString != null) {
				// The postcondition environment is a child of propEnv, so the objective can also
				// use min and max.
				PostconditionEnvironment postEnv = (new PostconditionEnvironmentFactory()).createEnvironment(propEnv);
				// The objective refers to the operation's return value, so a result variable typed
				// by the operation's OCL type is added before parsing.
				Variable<Classifier, Parameter> resultVar = postEnv.getOCLFactory().createVariable();
				resultVar.setName("result");
				resultVar.setType((Classifier) postEnv.getUMLReflection().getOCLType(op));
				postEnv.addElement(resultVar.getName(), resultVar, true);
				ocl = OCL.newInstance(postEnv);
				helper = ocl.createOCLHelper();
				helper.setOperationContext(op.getClass_(), op);
				objectiveFunction = helper.createQuery(objectiveString);
			}
		} catch (ParserException e) {
			throw new ParseException(e.getMessage());
		}
	}

	@Override
	public Collection<Property> getConstraintProperties(Constraint constraint,
			boolean alsoMarkedPre) {
		PropertyCollector collector = new PropertyCollector(alsoMarkedPre);		
		// With alsoMarkedPre false, properties read only through @pre are left out of the result.
		return collector.visitExpressionInOCL((ExpressionInOCL) constraint.getSpecification());
	}

	@Override
	public Collection<Property> getQueryProperties(OCLExpression query) {
		// Queries always report @pre accesses too.
		PropertyCollector collector = new PropertyCollector(true);
		return query.accept(collector);
	}
	
	@Override
	public List<Property> getVolatileProperties() {
		List<Property> ret = new ArrayList<Property>();
		Collection<?> volatileProperties = (Collection<?>) op.getValue(stereotype, "propertiesModified");
		for (Object prop : volatileProperties) {
			ret.add((Property) prop);
		}
		return ret;
	}
	
	@Override
	public OCLExpression getModifiesClause(Property property) {
		// The property's position in propertiesModified selects the query at the same position; a
		// property not listed gives index -1 and get throws IndexOutOfBoundsException.
		List<Property> volatileProperties = getVolatileProperties();
		int index = volatileProperties.indexOf(property);
		return modifiesClauses.get(index);
	}

	@Override
	public OCLExpression getObjectiveFunction() {
		return objectiveFunction;
	}

	@Override
	public Integer getTimeout() {
		return (Integer) op.getValue(stereotype, "timeout");
	}
	
	@Override
	public Classifier getOwner() {
		return op.getClass_();
	}

	@Override
	public String getOperationName() {
		return op.getName();
	}

	@Override
	public Collection<Property> getClassProperties(Classifier classifier) {
		// Only properties owned directly by the classifier are returned, not inherited ones.
		List<Property> ret = new ArrayList<Property>();
		for (Element member : classifier.getOwnedMembers()) {
			if (member instanceof Property) {
				ret.add((Property) member);
			}
		}
		return ret;
	}

	@Override
	public Collection<Constraint> getInvariants(Classifier classifier) {
		return classHierarchy.getInvariants(classifier);
	}

	@Override
	public Classifier getPropertyType(Property property) {
		// A property with a default value is rejected before its type is read.
		if (property.getDefaultValue() != null) {
			throw new NotImplementedException("Properties with default values");
		}
		return (Classifier) property.getType();
	}

	@Override
	public String getName(Property property) {
		return property.getName();
	}

	@Override
	public Classifier getClass(Property property) {
		return (Classifier) property.getNamespace();
	}

	@Override
	public Property getOtherAssociationEnd(Property property) {
		Association assoc = property.getAssociation();
		if (assoc == null) {
			return null;
		}
		// The member ends are copied so remove does not change the association; for a binary
		// association the one end left is the opposite end.
		List<Property> memberEnds = new ArrayList<Property>(assoc.getMemberEnds());
		memberEnds.remove(property);
		return memberEnds.get(0);
	}
	
	@Override
	public Multiplicity getPropertyMultiplicity(Property property) {
		return getMultiplicity(property);
	}

	@Override
	public PropertyID getPropertyID(Property property) {
		// Identified by the hierarchy's name for the owning namespace plus the property name.
		return new PropertyID(classHierarchy.getName(getClass(property)), property.getName());
	}

	@Override
	public Multiplicity getParameterMultiplicity(Parameter parameter) {
		return getMultiplicity(parameter);
	}

	@Override
	public Multiplicity getOperationMultiplicity() {
		return getMultiplicity(op.getReturnResult());
	}

	private Multiplicity getMultiplicity(MultiplicityElement elem) {
		// Both branches yield getUpper(), so an unlimited upper bound is passed on as -1, which
		// Multiplicity reads as unbounded.
		int upper = elem.getUpper() == LiteralUnlimitedNatural.UNLIMITED ? -1 : elem.getUpper();
		return new Multiplicity(elem.getLower(), upper, elem.isOrdered(), elem.isUnique());
	}

	@Override
	public Collection<Constraint> getPostconditions() {
		return postconditions;
	}

	@Override
	public Collection<Parameter> getInParameters() {
		List<Parameter> ret = new ArrayList<Parameter>();
		for (Parameter parameter : op.getOwnedParameters()) {
			switch (parameter.getDirection()) {
			case IN_LITERAL:
				ret.add(parameter);
				break;
			case RETURN_LITERAL:
				break;
			default:
				throw new NotImplementedException("Out parameters");
			}
		}
		return ret;
	}
	
	@Override
	public boolean isQuery() {
		return op.isQuery();
	}

	@Override
	public boolean isStatic() {
		return op.isStatic();
	}
	
	@Override
	public Classifier getParameterType(Parameter parameter) {
		return (Classifier) parameter.getType();
	}

	@Override
	public Classifier getReturnType() {
		return (Classifier) op.getType();
	}

	@Override
	public boolean isClassType(Classifier type) {
		if (type instanceof DataType) {
			return false;
		}
		return true;
	}
	
	@Override
	public TypeHierarchy<Classifier, String> getClassHierarchy() {
		return classHierarchy;
	}

	@Override
	public cyvavik.oclsolve.Classifier<?> translateType(ClassifierFactory<String> classifierFactory, Classifier type, Multiplicity mult) {
		if (type instanceof PrimitiveType) {
			if (type.getName().equals("Boolean")) {
				return classifierFactory.getBooleanType(mult);
			}
			if (type.getName().equals("Integer")) {
				return classifierFactory.getIntegerType(mult);
			}
			if (type.getName().equals("String")) {
				return classifierFactory.getStringType(mult);
			}
			throw new NotImplementedException("Primitive Type " + type.getName());
		}
		if (type instanceof Enumeration) {
			throw new NotImplementedException("Enumerations");
		}
		
		return classifierFactory.getClassType(classHierarchy.getName(type), mult);
	}

	@Override
	public EclipseUMLExpressionTranslator newExpressionTranslator(
			ClassifierFactory<String> classifierFactory,
			PropertyContainer<PropertyID, String> properties,
			ClassTypeExpression selfExpr,
			Map<Parameter, Expression> parameters,
			Expression returnExpr) {
		return new EclipseUMLExpressionTranslator(this, classifierFactory, properties, selfExpr, parameters, returnExpr);
	}
	
	UMLEnvironment getParentEnv() {
		return parentEnv;
	}
	
	// internal classes
	
	private static class PropertyCollector extends AbstractVisitor<Set<Property>,Classifier,Operation,Property,EnumerationLiteral,Parameter,State,CallOperationAction,SendSignalAction,Constraint> {
		private final boolean alsoMarkedPre;
		
		public PropertyCollector(boolean alsoMarkedPre) {
			super(new LinkedHashSet<Property>());
			this.alsoMarkedPre = alsoMarkedPre;
		}
		
		@Override
		protected Set<Property> handlePropertyCallExp(
				PropertyCallExp<Classifier, Property> callExp,
				Set<Property> sourceResult,
				java.util.List<Set<Property>> qualifierResults) {
			// Example: for self.x@pre + self.y, a collector built with false returns only y, while
			// one built with true returns x and y.
			if (alsoMarkedPre || !callExp.isMarkedPre()) {
				result.add(callExp.getReferredProperty());
			}
			return result;
		};
	}
	
	/**
	 * Factory that produces PostconditionEnvironment instances and registers itself on each one,
	 * so environments created later through this factory are of the same kind.
	 */
	private class PostconditionEnvironmentFactory extends UMLEnvironmentFactory {
		@Override
		public PostconditionEnvironment createEnvironment(
				Environment<org.eclipse.uml2.uml.Package, Classifier, Operation, Property, EnumerationLiteral, Parameter, State, CallOperationAction, SendSignalAction, Constraint, org.eclipse.uml2.uml.Class, EObject> parent) {
			// Parents of any other Environment type are refused with IllegalArgumentException.
			if (!(parent instanceof UMLEnvironment)) {
				throw new IllegalArgumentException("Parent environment must be a UML environment: "
						+ parent);
			}

			PostconditionEnvironment result = new PostconditionEnvironment((UMLEnvironment) parent);
			result.setFactory(this);
			return result;
		}

		@Override
		public PostconditionEnvironment createEnvironment() {
			PostconditionEnvironment result = new PostconditionEnvironment(super.createEnvironment());
			result.setFactory(this);
			return result;
		}
	}
	
	// Environment that treats every expression as part of a postcondition
	private static class PostconditionEnvironment extends UMLEnvironment {
		PostconditionEnvironment(UMLEnvironment parent) {
			super(parent);
		}
		
		/**
		 * Re-declared so the enclosing factory can call setFactory on the instances it creates.
		 */
		protected void setFactory(UMLEnvironmentFactory factory) {
			super.setFactory(factory);
		}
		
		public boolean isInPostcondition(org.eclipse.ocl.expressions.OCLExpression<Classifier> exp) {
			return true;
		}
	}
	
	// Environment adding min/max helper operations to collections
	private static class ProprietaryEnvironment extends UMLEnvironment {
		public ProprietaryEnvironment(UMLEnvironment parent) {
			super(parent);
			addMinMaxOperation("min");
			addMinMaxOperation("max");
		}
		
		private void addMinMaxOperation(String name) {
			// Builds a single-valued, non-static query operation returning the INTEGER_TYPE
			// constant and registers it as a helper on the OCL standard library's Collection type.
			Operation op = UMLFactory.eINSTANCE.createOperation();
			op.setIsQuery(true);
			op.setLower(1);
			op.setUpper(1);
			op.setType(ModelTranslator.INTEGER_TYPE);
			op.setName(name);
			op.setIsStatic(false);

			addHelperOperation((Classifier) getOCLStandardLibrary().getCollection(), op);
		}
	}
}
