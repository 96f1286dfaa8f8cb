/*
 * Supplies the UML-specific pieces of the generic Java compilation-unit translator. Name scopes
 * are built from the classifiers in UML namespaces and packages, and the boolean and integer types
 * come from ModelTranslator. Operation contexts are created only for operations stereotyped
 * `oclexec::oclExec`. An operation is looked up on its owner by name and by the ordered types of
 * its in and inout parameters.
 */
package cyvavik.ocltransleclipse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import cyvavik.ocltransl.JavaCompilationUnitTranslator;

import org.eclipse.ocl.uml.OCLExpression;
import org.eclipse.ocl.uml.UMLEnvironment;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

class EclipseUMLJavaCompilationUnitTranslator extends
		JavaCompilationUnitTranslator<Classifier, Property, Parameter, Constraint, OCLExpression> {

	private UMLEnvironment parentEnv;
	private EclipseUMLClassHierarchy classHierarchy;
	private Collection<org.eclipse.uml2.uml.Package> allPackages;
	
	public EclipseUMLJavaCompilationUnitTranslator(
			Map<File, ByteArrayOutputStream> toWrite, File sourceDir,
			int bitWidth, UMLEnvironment parentEnv,
			EclipseUMLClassHierarchy classHierarchy,
			Collection<org.eclipse.uml2.uml.Package> allPackages) {
		super(toWrite, sourceDir, bitWidth);
		this.parentEnv = parentEnv;
		this.allPackages = allPackages;
		this.classHierarchy = classHierarchy;
	}

	@Override
	protected void addClassifierMembersToScope(
			Map<String, Classifier> scope, Classifier classifier) {
		addNamespaceMembersToScope(scope, classifier);
	}

	@Override
	protected void addPackageMembersToScope(
			Map<String, Classifier> scope, String packageName) {
		// Every package whose converted qualified name matches is added. When several match, a
		// classifier name found later overwrites an earlier one in the scope.
		for(org.eclipse.uml2.uml.Package p : allPackages) {
			String convertedName = ModelTranslator.convertName(p.getQualifiedName());
			if(convertedName.equals(packageName)) {
				addNamespaceMembersToScope(scope, p);
			}
		}
	}

	@Override
	protected Classifier getBoolean() {
		return ModelTranslator.BOOLEAN_TYPE;
	}


	@Override
	protected Classifier getInteger() {
		return ModelTranslator.INTEGER_TYPE;
	}

	@Override
	protected EclipseUMLOperationContext getOperationContext(
			final Classifier owner, final String operationName,
			final List<Classifier> argTypes) {
		final Operation op = EclipseUMLJavaCompilationUnitTranslator.findOperation(owner, operationName, argTypes);
		if(op != null) {
			// Null is returned both when no operation matches and when the matching operation
			// lacks this stereotype.
			if(op.getAppliedStereotype("oclexec::oclExec") != null) {
				return new EclipseUMLOperationContext(parentEnv, classHierarchy, op);
			}
		}
		return null;
	}

	private static void addNamespaceMembersToScope(
			Map<String, Classifier> scope, Namespace ns) {
		for(final NamedElement member : ns.getMembers()) {
			if(member instanceof Classifier) {
				// Keys are simple names, so a later member with the same name replaces an earlier
				// one.
				scope.put(member.getName(), (Classifier)member);
			}
		}
	}
	
	private static Operation findOperation(final Classifier owner, final String name, final List<Classifier> argTypes) {
		// The first feature that matches by name and input types is returned; any later overloads
		// with identical signatures are never reached.
		for(final Feature feature : owner.getFeatures()) {
			if(!(feature instanceof Operation)) {
				continue;
			}
			final Operation candidate = (Operation)feature;
			if(!name.equals(candidate.getName())) {
				continue;
			}
			// List equality compares types element-wise in order. For example, `op(in x: Integer,
			// out y: Boolean)` yields [Integer] and matches argTypes [Integer].
			if(!argTypes.equals(EclipseUMLJavaCompilationUnitTranslator.getTypes(candidate.getOwnedParameters()))) {
				continue;
			}
			return candidate;
		}
		return null;
	}
	private static List<Type> getTypes(List<Parameter> params) {
		List<Type> ret = new ArrayList<Type>(params.size());
		for(Parameter param : params) {
			// Only in and inout parameters are counted; out and return parameters are dropped, so
			// they never affect matching.
			if(param.getDirection().equals(ParameterDirectionKind.IN_LITERAL) ||
					param.getDirection().equals(ParameterDirectionKind.INOUT_LITERAL)) {
				ret.add(param.getType());
			}
		}
		return ret;
	}
}
