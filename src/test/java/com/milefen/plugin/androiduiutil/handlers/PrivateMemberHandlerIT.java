/*
 * Integration test that builds a fresh Java project named "app" with a portrait and a landscape
 * layout, writes activity sources under src, and runs the command through the workbench handler
 * service with those compilation units as the menu selection. It then reads the files back and
 * checks the text. Each test gets a new project from the setup method, and the teardown method
 * deletes it, so the tests share no workspace state. The first test checks the generated fields
 * and findChildren code. The second checks that files needing no change come out byte-identical.
 */
package com.milefen.plugin.androiduiutil.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the command the way the Package Explorer's context menu does, on an Android-like Java
 * project in the workspace.
 */
public class PrivateMemberHandlerIT {

	private static final String COMMAND_ID = "com.milefen.plugin.androiduiutil.privateMembers";

	private IProject project;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature lets JavaCore treat the project as a Java project, so the classpath can
		// be set and files under src become compilation units.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")) }, null);
		// Mixes platform widgets, a fully qualified custom view and a framework id written as
		// @android:id, which the first test expects to be referenced through android.R.
		write("res/layout/main.xml", layout("<TextView android:id=\"@+id/title\"/>"
				+ "<Button android:id=\"@+id/ok\"/>"
				+ "<com.example.widget.Chart android:id=\"@+id/chart\"/>"
				+ "<ListView android:id=\"@android:id/list\"/>"));
		// The landscape variant adds an id found only here and repeats ok, so the expected fields
		// come from both layout folders together.
		write("res/layout-land/main.xml", layout("<EditText android:id=\"@+id/name\"/>"
				+ "<Button android:id=\"@+id/ok\"/>"));
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, null);
	}

	@Test
	public void addsFieldsAndFindChildrenForEveryLayoutId() throws Exception {
		IFile activity = write("src/com/example/MainActivity.java", activity("MainActivity",
				"setContentView(R.layout.main);"));

		run(activity);

		String source = read(activity);
		// Each row holds the view type, the id and the R class. For example,
		// {"ListView","list","android.R"} expects "private ListView _list;" and "_list =
		// (ListView) findViewById(android.R.id.list);".
		for (String[] view : new String[][] { { "TextView", "title", "R" }, { "Button", "ok", "R" },
				{ "EditText", "name", "R" }, { "com.example.widget.Chart", "chart", "R" },
				{ "ListView", "list", "android.R" } }) {
			assertTrue(source, source.contains("private " + view[0] + " _" + view[1] + ";"));
			assertTrue(source, source.contains("_" + view[1] + " = (" + view[0]
					+ ") findViewById(" + view[2] + ".id." + view[1] + ");"));
		}
		// (?s) lets .* cross newlines; only whitespace may sit between setContentView and the
		// findChildren() call.
		assertTrue(source, source.matches(
				"(?s).*setContentView\\(R\\.layout\\.main\\);\\s*findChildren\\(\\);.*"));
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the exact
		// number of declarations, which must be one.
		assertEquals(source, 1, source.split("private void findChildren\\(\\)", -1).length - 1);
	}

	@Test
	public void leavesFilesWithNothingToAddAsTheyWere() throws Exception {
		IFile done = write("src/com/example/MainActivity.java", activity("MainActivity",
				"setContentView(R.layout.main);"));
		// The first run fills this file, so the second run must leave it as it is.
		run(done);
		// The source is the same as MainActivity's except for the class name.
		IFile noActivity = write("src/com/example/Helper.java", activity("Helper",
				"setContentView(R.layout.main);"));
		// This onCreate never calls setContentView, so it names no layout.
		IFile noLayout = write("src/com/example/OtherActivity.java", activity("OtherActivity",
				"super.onCreate(state);"));
		IFile[] files = { noActivity, noLayout, done };
		String[] before = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			before[i] = read(files[i]);
		}

		run(files);

		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i].getName(), before[i], read(files[i]));
		}
	}

	private void run(IFile... files) throws Exception {
		Object[] units = new Object[files.length];
		for (int i = 0; i < files.length; i++) {
			units[i] = JavaCore.createCompilationUnitFrom(files[i]);
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		IHandlerService handlers = workbench.getService(IHandlerService.class);
		// Passing false leaves the current selection out of the snapshot; the menu selection added
		// next is the only one the handler sees.
		IEvaluationContext context = handlers.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(units));
		// Assumes at least one workbench window is open.
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME,
				workbench.getWorkbenchWindows()[0]);
		ParameterizedCommand command = ParameterizedCommand.generateCommand(
				workbench.getService(ICommandService.class).getCommand(COMMAND_ID), null);
		handlers.executeCommandInContext(command, null, context);
	}

	private static String activity(String name, String onCreateBody) {
		return "package com.example;\n\npublic class " + name + " extends Activity {\n"
				+ "\tprotected void onCreate(Bundle state) {\n\t\t" + onCreateBody + "\n\t}\n}\n";
	}

	private static String layout(String views) {
		return "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\">"
				+ views + "</LinearLayout>";
	}

	private IFile write(String path, String content) throws Exception {
		IFile file = project.getFile(path);
		// Creates each missing parent folder from the top down and stops before the file segment;
		// "res/layout-land/main.xml" has three segments and gets res, then res/layout-land.
		for (int i = 1; i < file.getProjectRelativePath().segmentCount(); i++) {
			IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
				true, null);
		return file;
	}

	private static String read(IFile file) throws Exception {
		// Try-with-resources closes the stream, and UTF-8 matches the encoding used by write.
		try (InputStream in = file.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
