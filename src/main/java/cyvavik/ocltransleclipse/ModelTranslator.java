package cyvavik.ocltransleclipse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cyvavik.ocltransl.NotImplementedException;
import cyvavik.ocltransl.ParseException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.ocl.Environment;
import org.eclipse.ocl.uml.OCL;
import org.eclipse.ocl.uml.UMLEnvironment;
import org.eclipse.ocl.uml.UMLEnvironmentFactory;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * The translate command: rewrites the Java methods in a source folder whose operations in a UML
 * model carry the stereotype oclexec::oclExec, and writes their problems beside them.
 */
public class ModelTranslator {
	/**
	 * The primitive types of the UML library in the model's resource set, which the model's
	 * parameters refer to.
	 */
	public static PrimitiveType INTEGER_TYPE;
	/**
	 * Both are set by translate and stay null until it has run.
	 */
	public static PrimitiveType BOOLEAN_TYPE;

	public static void main(String[] args) throws IOException {
		// Exit status 2 means wrong usage and 1 a model that does not translate.
		if(args.length != 3) {
			System.err.println("Usage: ModelTranslator <model.uml> <sourceDir> <bitWidth>");
			System.exit(2);
		}
		try {
			// A bit width that is not a number ends in an uncaught NumberFormatException.
			translate(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		} catch (ParseException | NotImplementedException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Writes nothing unless every file translates.
	 */
	public static void translate(File modelFile, File sourceDir, int bitWidth) throws IOException {
		// Without the OCL UML package in the registry the standard library loads empty.
		EPackage.Registry.INSTANCE.put(org.eclipse.ocl.uml.UMLPackage.eNS_URI, org.eclipse.ocl.uml.UMLPackage.eINSTANCE);
		ResourceSet rs = new ResourceSetImpl();
		// Must come before the primitive types library is loaded, as it maps the pathmap URI that
		// library is read through.
		UMLResourcesUtil.init(rs);
		OCL.initialize(rs);
		Package primitiveTypes = (Package) rs.getResource(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true).getContents().get(0);
		INTEGER_TYPE = (PrimitiveType) primitiveTypes.getOwnedType("Integer");
		BOOLEAN_TYPE = (PrimitiveType) primitiveTypes.getOwnedType("Boolean");
		Resource model = rs.getResource(URI.createFileURI(modelFile.getAbsolutePath()), true);
		UMLEnvironment env = new UMLEnvironmentFactory(rs).createEnvironment();
		// Without a registered environment collection literals do not parse.
		Environment.Registry.INSTANCE.registerEnvironment(env);

		List<Classifier> classes = new ArrayList<Classifier>();
		List<Package> packages = new ArrayList<Package>();
		// getAllContents walks the whole tree, so nested packages and classes are found. Other
		// classifiers, such as data types, are not collected.
		for(Iterator<EObject> i = model.getAllContents(); i.hasNext();) {
			EObject o = i.next();
			if(o instanceof Package) {
				packages.add((Package) o);
			} else if(o instanceof org.eclipse.uml2.uml.Class) {
				classes.add((Classifier) o);
			}
		}

		// Output stays in memory until every file has translated, so a ParseException or
		// NotImplementedException from any file leaves the disk unchanged. Files are written in
		// the order they were added.
		Map<File, ByteArrayOutputStream> toWrite = new LinkedHashMap<File, ByteArrayOutputStream>();
		EclipseUMLJavaCompilationUnitTranslator translator = new EclipseUMLJavaCompilationUnitTranslator(toWrite, sourceDir, bitWidth, env, new EclipseUMLClassHierarchy(classes, env), packages);
		for(File file : javaFiles(sourceDir, new ArrayList<File>())) {
			translator.translate(file);
		}
		for(Map.Entry<File, ByteArrayOutputStream> entry : toWrite.entrySet()) {
			// The folder of a newly created file may not exist yet.
			entry.getKey().getParentFile().mkdirs();
			try(OutputStream out = new FileOutputStream(entry.getKey())) {
				entry.getValue().writeTo(out);
			}
		}
	}

	/**
	 * Drops the first segment, which names the model itself: "Shop::shop::Item" gives
	 * "shop.Item" and "Shop" the default package "".
	 */
	public static String convertName(String qualifiedName) {
		int index = qualifiedName.indexOf("::");
		return index == -1 ? "" : qualifiedName.substring(index + 2).replace("::", ".");
	}

	private static Collection<File> javaFiles(File dir, Collection<File> files) {
		// listFiles gives null for a path that is not a readable directory, so a missing source
		// folder yields no files and nothing is written.
		File[] children = dir.listFiles();
		if(children != null) {
			for(File child : children) {
				if(child.isDirectory()) {
					javaFiles(child, files);
				} else if(child.getName().endsWith(".java")) {
					files.add(child);
				}
			}
		}
		return files;
	}
}
