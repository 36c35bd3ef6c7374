/*
 * Adds view fields to an Android activity class, together with the code that assigns them from its
 * layout. The command runs on each selected compilation unit in turn. It takes the first type
 * whose qualified name contains "Activity" and reads the layout name from the setContentView call
 * in onCreate. It then collects each element carrying an id from the matching XML files under res
 * and turns the ids into fields through the Java model. Last, it rewrites the AST so that a
 * findChildren method assigns each field with findViewById. Fields are created before the unit is
 * parsed, so the AST and its text edits are computed against source that already holds them.
 */
package com.milefen.plugin.androiduiutil.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.handlers.HandlerUtil;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PrivateMemberHandler extends AbstractHandler {

	public PrivateMemberHandler() {
	}

	/**
	 * Items in the menu selection that are not compilation units are skipped. A unit with no
	 * activity type or no layout call is left unchanged. An empty id map still leads to
	 * findChildren being created when it is absent.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil
				.getActiveMenuSelection(event);

		// The returned window is discarded, so this call only acts as a check: it throws
		// ExecutionException when no workbench window is active.
		HandlerUtil.getActiveWorkbenchWindowChecked(event);

		Iterator iterator = selection.iterator();

		Object sel = null;

		while (iterator.hasNext()) {
			sel = iterator.next();

			if (sel instanceof ICompilationUnit) {
				ICompilationUnit item = (ICompilationUnit) sel;

				/* Find the Activity type */
				IType activityType = findActivityType(item);

				if (activityType == null) {
					continue;
				}

				/* Find the layout set in onCreate */
				String xmlFile = findXmlFile(activityType);

				if (xmlFile == null) {
					continue;
				}

				IFolder resourceFolder = item.getJavaProject().getProject()
						.getFolder(Path.fromOSString("res/"));

				Map<String, String> idsAndTypes = analyzeLayoutFile(
						resourceFolder, xmlFile);

				if (idsAndTypes == null) {
					continue;
				}

				ensureVariablesDeclared(activityType, idsAndTypes);

				ensureFindChildren(item, activityType, idsAndTypes);
			}
		}

		return null;
	}

	private IType findActivityType(ICompilationUnit item) {
		IType activityType = null;

		try {
			IType[] types = item.getAllTypes();

			if (types == null) {
				return null;
			}

			// getAllTypes includes nested types. The first match wins, and "Activity" may appear
			// anywhere in the qualified name, package segments included.
			for (IType type : types) {
				if (type.getFullyQualifiedName().contains("Activity")) {
					activityType = type;
					break;
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
			activityType = null;
		}

		return activityType;
	}

	private static IMethod findMethod(IType type, String methodName) {
		IMethod result = null;

		try {
			// Only the first method with the name is returned, so later overloads are ignored.
			for (IMethod method : type.getMethods()) {
				if (method.getElementName().equals(methodName)) {
					result = method;
					break;
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	private String findXmlFile(IType activityType) {
		String result = null;

		try {
			if (activityType != null) {
				IMethod onCreate = findMethod(activityType, CREATE_METHOD_NAME);

				if (onCreate != null) {
					String source = onCreate.getSource();

					// The dots in "R.layout." are unescaped, so each one matches any character.
					// The group takes everything up to the first ")":
					// "setContentView(R.layout.main);" yields "main". Only the first call in
					// onCreate counts.
					Pattern setContentViewCall = Pattern
							.compile("setContentView\\(R.layout.([^)]*)\\);");

					Matcher matcher = setContentViewCall.matcher(source);

					if (matcher.find()) {
						result = matcher.group(1);

						System.out
								.println("Looking for resource matching:"
										+ result);
					}
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * FIND_METHOD_NAME names both the generated method and the call to it. CREATE_METHOD_NAME is
	 * used both by findMethod in the Java model and by MethodVisitor in the AST.
	 */
	private static final String[] LAYOUT_PATHS = { "layout", "layout-land" };
	private static final String FIND_METHOD_NAME = "findChildren";
	private static final String CREATE_METHOD_NAME = "onCreate";

	private Map<String, String> analyzeLayoutFile(IFolder resourceFolder,
			final String xmlFile) {

		// The map is returned even when scanning fails, and then holds whatever ids were gathered
		// before the exception.
		final HashMap<String, String> result = new HashMap<String, String>();

		try {
			final List<IResource> resources = new ArrayList<IResource>();

			IResourceVisitor layoutFileFinder = new IResourceVisitor() {

				@Override
				public boolean visit(IResource resource) throws CoreException {

					// Layout "main" matches the file "main.xml" alone, and matching layout files
					// from every visited folder are all collected.
					if (resource.getName().equals(xmlFile + ".xml")) {
						resources.add(resource);
						return true;

					}

					// The visitor descends only into resources whose names contain "res" or
					// "layout". That covers the res folder itself and folders such as
					// "layout-land", while "values" and similar folders are not entered.
					return resource.getName().contains("res")
							|| resource.getName().contains("layout");
				}
			};

			resourceFolder.accept(layoutFileFinder);

			// Every matching file is parsed into the same map. When an id appears in more than one
			// folder, the element type from the file parsed last replaces the earlier one.
			for (IResource matchingResource : resources) {
				System.out.println("Resource Matches:"
						+ matchingResource.getName());

				String fileName = matchingResource.getRawLocation()
						.toOSString();

				File file = new File(fileName);

				if (file.exists()) {
					System.out.println("Found layout file:"
							+ file.getAbsolutePath());

					addIdFromXmlToMap(fileName, result);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Resolves the "android" and "xml" prefixes to their namespace URIs. Any other prefix gets the
	 * empty string, and a null prefix throws. Reverse lookups are not supported.
	 */
	private class AndroidNamespaceContext implements NamespaceContext {

		@Override
		public String getNamespaceURI(String prefix) {
			if (prefix == null)
				throw new NullPointerException("Null prefix");
			else if ("android".equals(prefix))
				return "http://schemas.android.com/apk/res/android";
			else if ("xml".equals(prefix))
				return "http://www.w3.org/XML/1998/namespace";
			return "";
		}

		@Override
		public String getPrefix(String uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator getPrefixes(String uri) {
			throw new UnsupportedOperationException();
		}

	}

	private void addIdFromXmlToMap(String fileName,
			HashMap<String, String> result) {

		try {
			// The factory is left at its default setting, so the DOM is not namespace-aware and
			// the attribute is looked up below by its literal name "android:id".
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();

			/* Layout files never need external entities or DTDs */
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory.setExpandEntityReferences(false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(fileName);

			XPathFactory xPathFactory = XPathFactory.newInstance();

			XPath xpath = xPathFactory.newXPath();

			XPathExpression expr = xpath.compile("//*[@id]");

			// Element names come back exactly as written in the layout, so a custom view gives its
			// full class name, which later becomes the field and cast type.
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			System.out.println("Nodes Found:" + nodes.getLength());

			// Any exception in this loop is printed and ends the scan of this file, for example
			// when getNamedItem returns null. Ids already put stay in the map.
			for (int i = 0; i < nodes.getLength(); i++) {
				String elementType = nodes.item(i).getNodeName();

				String id = nodes.item(i).getAttributes()
						.getNamedItem("android:id").getNodeValue();

				// "@+id/title" becomes "title", and the framework id "@android:id/list" becomes
				// "android:list". Without a slash indexOf returns -1, so the whole value is kept.
				int slash = id.indexOf("/");
				int colon = id.indexOf(":");

				// For "@android:id/list", colon is 8 and slash is 11, so substring(1, 9) gives
				// "android:" and substring(12) gives "list".
				id = (colon < 0 ? "" : id.substring(1, colon + 1)) + id.substring(slash + 1);

				System.out.println(elementType + ":" + id);

				result.put(id, elementType);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	protected CompilationUnit parseCompilationUnit(ICompilationUnit unit) {
		// Bindings are requested from the JLS3 parser. The AST is built straight from the
		// compilation unit's current contents.
		ASTParser parser = ASTParser.newParser(AST.JLS3);

		parser.setKind(ASTParser.K_COMPILATION_UNIT);

		parser.setSource(unit);

		parser.setResolveBindings(true);

		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * visit returns true only for a method with the wanted name, so the bodies of other methods
	 * are never searched. If several methods match, the last one visited is kept.
	 */
	private class MethodVisitor extends ASTVisitor {
		private String _methodName;
		private MethodDeclaration _method = null;

		public MethodVisitor(String methodName) {
			_methodName = methodName;
		}

		public boolean visit(MethodDeclaration node) {
			if (node.getName().toString().equals(_methodName)) {
				System.out.println("Found method for item: " + _methodName);
				_method = node;

				return true;
			}

			return false;
		}

		public MethodDeclaration getMethod() {
			return _method;
		}
	}

	/**
	 * The match compares the whole left-hand side as text: "_title = ..." matches, but
	 * "this._title = ..." does not. Non-matching assignments return false, so assignments nested
	 * inside them are not searched.
	 */
	private class AssignmentVisitor extends ASTVisitor {
		private String _fieldName;
		private boolean _found = false;

		public AssignmentVisitor(String fieldName) {
			_fieldName = fieldName;
		}

		public boolean visit(Assignment node) {
			if (node.getLeftHandSide().toString().equals(_fieldName)) {
				System.out.println("Found assignemnt for item: " + _fieldName);
				_found = true;
				return true;
			}

			return false;
		}

		public boolean isFound() {
			return _found;
		}
	}

	private void ensureFindChildren(ICompilationUnit iCompilationUnit,
			IType activityType, Map<String, String> idsAndTypes) {

		CompilationUnit compilationUnit = parseCompilationUnit(iCompilationUnit);

		AST ast = compilationUnit.getAST();

		// Modification recording must be turned on before the tree is changed, because
		// rewrite(document, ...) below builds its edits only from the changes recorded after this
		// call.
		compilationUnit.recordModifications();

		MethodVisitor methodVisitor = new MethodVisitor(FIND_METHOD_NAME);

		compilationUnit.accept(methodVisitor);

		MethodDeclaration findChildrenMethod = methodVisitor.getMethod();

		if (findChildrenMethod == null) {
			MethodVisitor createVisitor = new MethodVisitor(CREATE_METHOD_NAME);

			compilationUnit.accept(createVisitor);

			// The new method goes into the first top-level type declaration of the unit, which is
			// not necessarily the activityType passed in.
			TypeDeclaration parentNode = (TypeDeclaration) compilationUnit
					.types().get(0);

			System.out.println("Creating the find children method");

			findChildrenMethod = ast.newMethodDeclaration();

			findChildrenMethod.setName(ast.newSimpleName(FIND_METHOD_NAME));
			List<?> newModifiers = ast.newModifiers(Modifier.PRIVATE);
			findChildrenMethod.modifiers().add(newModifiers.get(0));
			findChildrenMethod.setConstructor(false);

			Block body = ast.newBlock();

			findChildrenMethod.setBody(body);

			findChildrenMethod.setReturnType2(ast
					.newPrimitiveType(PrimitiveType.VOID));

			parentNode.bodyDeclarations().add(findChildrenMethod);

			// The new method is called at the end of onCreate, after the content view is set, so
			// the fields are assigned when the activity is created.
			MethodInvocation findChildrenCall = ast.newMethodInvocation();

			findChildrenCall.setName(ast.newSimpleName(FIND_METHOD_NAME));

			// The call is appended as the last statement of onCreate, after the setContentView
			// call the layout name was read from.
			createVisitor.getMethod().getBody().statements()
					.add(ast.newExpressionStatement(findChildrenCall));
		}

		/* Start attaching nodes under findChildrenMethod */
		Block body = findChildrenMethod.getBody();

		// The map is a HashMap, so the generated assignments follow its iteration order, not the
		// order in the layout. For "android:list" with type ListView, the statement added is
		// "_list = (ListView) findViewById(android.R.id.list);".
		for (String itemId : idsAndTypes.keySet()) {
			String fieldName = makeFieldName(itemId);
			String itemType = idsAndTypes.get(itemId);

			AssignmentVisitor assignmentVisitor = new AssignmentVisitor(
					fieldName);

			body.accept(assignmentVisitor);

			// An assignment is added only when findChildren has none whose left side is exactly
			// the field name, so running the command again does not duplicate the lines already
			// present.
			if (!assignmentVisitor.isFound()) {
				SimpleName fieldSimpleName = ast.newSimpleName(fieldName);

				Assignment assignment = ast.newAssignment();

				assignment.setLeftHandSide(fieldSimpleName);
				assignment.setFlags(0);

				FieldAccess fieldAccess = ast.newFieldAccess();
				fieldAccess.setExpression(getIdType(ast, itemId));
				fieldAccess.setName(ast.newSimpleName(makeIdName(itemId)));

				MethodInvocation methodInvocation = ast.newMethodInvocation();

				methodInvocation.setName(ast.newSimpleName("findViewById"));
				methodInvocation.arguments().add(fieldAccess);

				CastExpression castExpression = ast.newCastExpression();

				castExpression.setExpression(methodInvocation);

				SimpleType type = ast.newSimpleType(ast
						.newName(itemType));
				castExpression.setType(type);

				assignment.setRightHandSide(castExpression);

				ExpressionStatement expressionStatement = ast
						.newExpressionStatement(assignment);

				body.statements().add(expressionStatement);
			}
		}

		ITextFileBufferManager bufferManager = FileBuffers
				.getTextFileBufferManager();

		IPath path = compilationUnit.getJavaElement().getPath();

		try {
			System.out.println("Writing changes down to " + path.toString());

			// The buffer must be connected before getTextFileBuffer returns it. The disconnect in
			// the finally block releases the connection.
			bufferManager.connect(path, LocationKind.NORMALIZE, null);

			ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(
					path, LocationKind.NORMALIZE);

			IDocument document = textFileBuffer.getDocument();

			// The edits come from the recorded AST changes and apply to the document's current
			// text. commit with overwrite true then writes the buffer back to the file.
			TextEdit edits = compilationUnit.rewrite(document, null);

			edits.apply(document);

			textFileBuffer.commit(null, true);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (MalformedTreeException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferManager.disconnect(path, null, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For "title", indexOf returns -1, so substring(0, 0) is empty and the qualifier is "R". For
	 * "android:list", substring(0, 8) is "android:", which becomes "android." and then
	 * "android.R". Both get ".id" appended.
	 */
	private Expression getIdType(AST ast, String itemId) {
		// The app's ids are in R, and "android:list" is in android.R.
		Name resourceType = ast.newName(itemId.substring(0, itemId.indexOf(":") + 1)
				.replace(':', '.') + "R");
		FieldAccess fieldAccess = ast.newFieldAccess();

		fieldAccess.setExpression(resourceType);
		fieldAccess.setName(ast.newSimpleName("id"));

		return fieldAccess;
	}

	private void ensureVariablesDeclared(IType activityType,
			Map<String, String> idsAndTypes) {
		try {
			// The fields array is read once, before the loop, so fields created during the loop
			// are not in it when later ids are checked.
			IField[] fields = activityType.getFields();

			if (fields == null) {
				return;
			}

			// New fields go before the first existing field, or before the first child of the type
			// when it has no fields. When the type is empty, the sibling stays null and the Java
			// model picks the position.
			IJavaElement insertBefore = null;

			if (fields.length > 0) {
				insertBefore = fields[0];
			} else {
				IJavaElement[] children = activityType.getChildren();

				if (children != null && children.length > 0) {
					insertBefore = children[0];
				}
			}

			for (String itemId : idsAndTypes.keySet()) {
				String type = idsAndTypes.get(itemId);

				String fieldName = makeFieldName(itemId);
				String fieldDeclaration = makeFieldDeclaration(itemId, type);

				IField currentField = null;

				for (IField field : fields) {
					if (field.getElementName().equals(fieldName)) {
						currentField = field;
						break;
					}
				}

				// A field is created only when no field of that name exists. Its declared type is
				// not compared, so an existing field with another type is kept as it is.
				if (currentField == null) {
					activityType.createField(fieldDeclaration,
							insertBefore, true, null);
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For id "title" and type "TextView", these produce "_title" and "private TextView _title;".
	 * The framework id "android:list" gives the name "list" and the field "_list".
	 */
	private static final String FIELD_NAME_FMT = "_%s";
	private static final String FIELD_DECLARATION_FMT = "private %s %s;";

	/**
	 * Drops everything up to and including the first ":". When there is no colon, indexOf returns
	 * -1, the start index is 0, and the whole id is kept.
	 */
	private static final String makeIdName(String itemId) {
		return itemId.substring(itemId.indexOf(":") + 1);
	}

	private static final String makeFieldName(String itemId) {
		return String.format(FIELD_NAME_FMT, makeIdName(itemId));
	}

	private static final String makeFieldDeclaration(String itemId, String type) {
		return String.format(FIELD_DECLARATION_FMT, type, makeFieldName(itemId));
	}

}
