/*
 * Adapts a collection of UML classifiers to the solver's type hierarchy. Subtypes are found by
 * scanning every class's ancestors, and names and package paths pass through
 * ModelTranslator.convertName. Nested classifiers are rejected. Invariant constraints of a
 * classifier are parsed with Eclipse OCL in the parent environment and cached per classifier, so
 * each classifier is parsed at most once per hierarchy instance.
 */
package cyvavik.ocltransleclipse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.oclsolve.TypeHierarchy;
import cyvavik.ocltransl.NotImplementedException;
import cyvavik.ocltransl.ParseException;

import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.ocl.uml.UMLEnvironment;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Stereotype;

class EclipseUMLClassHierarchy extends TypeHierarchy<Classifier, String> {
	private Collection<Classifier> allClasses;
	/**
	 * Filled by getInvariants; once a classifier has an entry, later calls return that same
	 * collection without reparsing.
	 */
	private Map<Classifier, Collection<Constraint>> invariantCache;
	private UMLEnvironment parentEnv;
	public EclipseUMLClassHierarchy(Collection<Classifier> allClasses,
			UMLEnvironment parentEnv) {
		super();
		this.allClasses = allClasses;
		this.parentEnv = parentEnv;
		this.invariantCache = new LinkedHashMap<Classifier, Collection<Constraint>>();
	}
	@Override
	public Collection<Classifier> getAllTypes() {
		return allClasses;
	}

	@Override
	public Set<Classifier> getSubtypes(Classifier type) {
		// The type itself is always included, followed by each class that has it among its
		// ancestors; the set keeps allClasses order and drops duplicates.
		Set<Classifier> ret = new LinkedHashSet<Classifier>();
		ret.add(type);
		for(Classifier c : allClasses) {
			if(c.allParents().contains(type)) {
				ret.add(c);
			}
		}
		return ret;
	}
	@Override
	public boolean isAbstract(Classifier type) {
		return type. isAbstract();
	}
	@Override
	public String getName(Classifier type) {
		// A classifier whose namespace is another classifier is nested; only classifiers owned by
		// packages are named.
		if(type.getNamespace() instanceof Classifier) {
			throw new NotImplementedException("Nested Classes.");
		}
		return ModelTranslator.convertName(type.getQualifiedName());
	}
	@Override
	public String getPath(Classifier type) {
		if(type.getNamespace() instanceof Classifier) {
			throw new NotImplementedException("Nested Classes.");
		}
		String p = ModelTranslator.convertName(type.getNamespace().getQualifiedName());
		// Package separators "." become file separators, so a package "a.b" maps to the
		// directory "a/b" on Unix.
		return p.replace(".", File.separator);
	}
	public Collection<Constraint> getInvariants(Classifier type) {
		Collection<Constraint> ret = invariantCache.get(type);
		if(ret != null) {
			return ret;
		} else {
			ret = new ArrayList<Constraint>();
		}
		// The helper's context is the classifier, so `self` in each invariant text parses against
		// this type.
		final OCL ocl = OCL.newInstance(parentEnv);
		OCL.Helper helper = ocl.createOCLHelper();
		helper.setContext(type);
		for(Constraint constraint : type.getOwnedRules()) {
			boolean add = false;
			for(final Stereotype stereotype : constraint.getAppliedStereotypes()) {
				// Only owned rules carrying a stereotype named exactly "invariant" are parsed; all
				// other rules are skipped.
				if(stereotype.getName().equals("invariant")) {
					add = true;
					break;
				}
			}
			
			if(!add) {
				continue;
			}
			String str = constraint.getSpecification().stringValue();
			try {
				ret.add(helper.createInvariant(str));
			} catch (ParserException e) {
				// The failure is rethrown with the same message; the cache entry is written only
				// after the loop, so a failed type is parsed again on the next call.
				throw new ParseException(e.getMessage());
			}
			
		}
		invariantCache.put(type, ret);
		
		return ret;
	}
}
