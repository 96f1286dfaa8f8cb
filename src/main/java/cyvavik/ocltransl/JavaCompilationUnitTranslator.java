package cyvavik.ocltransl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;

/**
 * Rewrites the methods of Java source files whose operations the model marks for execution. The
 * rewritten sources and the serialized method bodies are only gathered in the output map.
 */
public abstract class JavaCompilationUnitTranslator<C, P, PM, CT, Q>
{
	/**
	 * Output files mapped to their bytes. The rewritten sources and each method's serialized body
	 * go here, and a later entry for the same file replaces an earlier one.
	 */
	private final Map<File, ByteArrayOutputStream> toWrite;
	private final File sourceDir;
	/**
	 * Passed on unchanged to every OperationTranslator.
	 */
	private final int bitWidth;

	public JavaCompilationUnitTranslator(Map<File, ByteArrayOutputStream> toWrite, File sourceDir, int bitWidth)
	{
		this.toWrite = toWrite;
		this.sourceDir = sourceDir;
		this.bitWidth = bitWidth;
	}

	protected abstract void addClassifierMembersToScope(Map<String, C> scope, C classifier);

	/**
	 * Package names are Java names, "" for the default package.
	 */
	protected abstract void addPackageMembersToScope(Map<String, C> scope, String packageName);

	protected abstract C getBoolean();

	protected abstract C getInteger();

	/**
	 * Null unless the operation is marked for execution.
	 */
	protected abstract OperationContext<C, P, PM, CT, Q> getOperationContext(C owner, String operationName, List<C> argTypes);

	/**
	 * Each method of a top-level class of the file whose owner, name and parameter types match an
	 * operation marked for execution gets a body that calls MethodBody; a file with no such method
	 * is not written.
	 */
	public void translate(File sourceFile) throws IOException
	{
		Document document = new Document(new String(Files.readAllBytes(sourceFile.toPath()), StandardCharsets.UTF_8));
		// JLS4 parses Java up to version 7, matching the compliance level set before rewriting.
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setSource(document.get().toCharArray());
		// No bindings are requested, so parameter types are resolved only by name through the
		// scope built below.
		CompilationUnit unit = (CompilationUnit)parser.createAST(null);
		ASTRewrite rewrite = ASTRewrite.create(unit.getAST());

		// On-demand imports first, then the own package, then single imports: later entries hide
		// earlier ones as in Java.
		Map<String, C> scope = new HashMap<String, C>();

		for (Object i : unit.imports()) {
			ImportDeclaration declaration = (ImportDeclaration)i;

			if (declaration.isOnDemand())
				addPackageMembersToScope(scope, declaration.getName().getFullyQualifiedName());
		}

		// A file without a package declaration reads the default package, named "".
		addPackageMembersToScope(scope, (unit.getPackage() == null) ? "" : unit.getPackage().getName().getFullyQualifiedName());

		for (Object i : unit.imports()) {
			ImportDeclaration declaration = (ImportDeclaration)i;
			Name name = declaration.getName();

			// Static imports and imports of a bare simple name add nothing. An imported name
			// enters the scope only when its package has a member of that name.
			if (!declaration.isOnDemand() && !declaration.isStatic() && name.isQualifiedName()) {
				Map<String, C> members = new HashMap<String, C>();
				addPackageMembersToScope(members, ((QualifiedName)name).getQualifier().getFullyQualifiedName());
				String simpleName = ((QualifiedName)name).getName().getIdentifier();

				if (members.containsKey(simpleName))
					scope.put(simpleName, members.get(simpleName));
			}
		}

		boolean changed = false;

		for (Object t : unit.types()) {
			// Only top-level class or interface declarations whose simple name is in scope are
			// rewritten. Enums and annotation types are skipped.
			if (!(t instanceof TypeDeclaration) || !scope.containsKey(((TypeDeclaration)t).getName().getIdentifier()))
				continue;

			TypeDeclaration type = (TypeDeclaration)t;
			C owner = scope.get(type.getName().getIdentifier());
			// A copy, so the members of one class do not leak into the scope of the next.
			Map<String, C> typeScope = new HashMap<String, C>(scope);
			addClassifierMembersToScope(typeScope, owner);

			for (MethodDeclaration method : type.getMethods()) {
				// Constructors and methods without a body, such as abstract ones, are left alone.
				if (method.isConstructor() || method.getBody() == null)
					continue;

				List<C> argTypes = new ArrayList<C>();

				for (Object parameter : method.parameters())
					argTypes.add(resolve(typeScope, ((SingleVariableDeclaration)parameter).getType()));

				// One parameter type the model does not know leaves the whole method unchanged.
				if (argTypes.contains(null))
					continue;

				OperationContext<C, P, PM, CT, Q> context = getOperationContext(owner, method.getName().getIdentifier(), argTypes);

				if (context == null)
					continue;

				OperationTranslator<C, P, PM, CT, Q> translator = new OperationTranslator<C, P, PM, CT, Q>(context, bitWidth);
				// The new body is built on the rewrite's own AST, because replace takes nodes of
				// the same AST.
				Block body = rewrite.getAST().newBlock();
				body.statements().addAll(translator.getMethodBodyStatements(rewrite, method.parameters(), method.getReturnType2()));
				rewrite.replace(method.getBody(), body, null);

				ByteArrayOutputStream resource = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(resource);
				out.writeObject(translator.getMethodBody());
				out.close();
				// Keyed by the translator's resource file. If two methods give the same file, only
				// the later body is kept.
				toWrite.put(translator.getResourceFile(sourceDir), resource);
				changed = true;
			}
		}

		// A file with no rewritten method is neither reformatted nor put in the output.
		if (!changed)
			return;

		// The formatter of the rewrite reads generics only from Java 5 on.
		Map<String, String> options = JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.VERSION_1_7, options);

		try {
			rewrite.rewriteAST(document, options).apply(document);
		} catch (BadLocationException e) {
			// Rethrown unchecked, since translate declares only IOException.
			throw new IllegalStateException(e);
		}

		ByteArrayOutputStream source = new ByteArrayOutputStream();
		// Written as UTF-8, the same encoding the file was read with.
		source.write(document.get().getBytes(StandardCharsets.UTF_8));
		toWrite.put(sourceFile, source);
	}

	/**
	 * Null for a type that is not in the model, so that the method is left alone.
	 */
	private C resolve(Map<String, C> scope, Type type)
	{
		// Only int and boolean map to model types. Other primitives, arrays and parameterized
		// types give null.
		if (type.isPrimitiveType()) {
			PrimitiveType.Code code = ((PrimitiveType)type).getPrimitiveTypeCode();

			if (code == PrimitiveType.INT)
				return getInteger();

			return (code == PrimitiveType.BOOLEAN) ? getBoolean() : null;
		}

		return type.isSimpleType() ? scope.get(((SimpleType)type).getName().getFullyQualifiedName()) : null;
	}
}
