package com.priralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import my.App;

/**
 * Runs JarStarter on the built classes in a child java process, as a user does.
 */
public class JarStarterTest {
	private static final String CLASSES = new File("target/classes").getAbsolutePath();
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Runs java in the test folder with its own temp directory.
	 * @param iExit expected exit code
	 * @param sClasspath class path
	 * @param arrArgs main class and arguments
	 * @return standard and error output
	 * @throws Exception if the process fails
	 */
	private String run(int iExit, String sClasspath, String... arrArgs) throws Exception{
		File fileTemp = new File(_folder.getRoot(), "tmp");
		fileTemp.mkdirs();
		List<String> lstCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-Djava.io.tmpdir="+fileTemp, "-cp", sClasspath));
		lstCommand.addAll(Arrays.asList(arrArgs));
		File fileOutput = new File(_folder.getRoot(), "output.txt");
		Process process = new ProcessBuilder(lstCommand).directory(_folder.getRoot()).redirectErrorStream(true).redirectOutput(fileOutput).start();
		assertEquals(iExit, process.waitFor());
		return new String(Files.readAllBytes(fileOutput.toPath()));
	}

	/**
	 * Writes a jar in the test folder, holding my.App unless a manifest class path is given.
	 * @param sPath path of the jar in the test folder
	 * @param sHeader bytes before the jar, CAR for a CAR file
	 * @param sClassPath manifest class path or null
	 * @return the written file
	 * @throws Exception if the jar cannot be written
	 */
	private File makeJar(String sPath, String sHeader, String sClassPath) throws Exception{
		File file = new File(_folder.getRoot(), sPath);
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if(sClassPath!=null)manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, sClassPath);
		OutputStream out = new FileOutputStream(file);
		out.write(sHeader.getBytes());
		JarOutputStream jar = new JarOutputStream(out, manifest);
		if(sClassPath==null){
			jar.putNextEntry(new JarEntry("my/App.class"));
			Files.copy(new File(App.class.getResource("App.class").toURI()).toPath(), jar);
		}
		jar.close();
		return file;
	}

	@Test
	public void testVersion() throws Exception{
		String sOutput = run(0, CLASSES, "com.priralor.JarStarter", "-version");
		assertTrue(sOutput, sOutput.matches("OS version: .*\nJava version: .*\nJarStarter version: 1.0.3\n"));
	}

	@Test
	public void testHelpAndNoArgument() throws Exception{
		String sOutput = run(0, CLASSES, "com.priralor.JarStarter", "-help");
		assertTrue(sOutput, sOutput.contains("Usage: java -cp ") && sOutput.contains("Example: "));
		assertEquals(sOutput, run(0, CLASSES, "com.priralor.JarStarter"));
	}

	@Test
	public void testJar() throws Exception{
		makeJar("app.jar", "", null);
		assertTrue(run(0, "app.jar:"+CLASSES, "com.priralor.JarStarter", "my.App", "a", "b").startsWith("App a b"));
	}

	@Test
	public void testCar() throws Exception{
		makeJar("app.car", "CAR", null);
		assertTrue(run(0, "app.car:"+CLASSES, "com.priralor.JarStarter", "my.App", "a", "b").startsWith("App a b"));
	}

	@Test
	public void testDebugListsOnlyCarFiles() throws Exception{
		makeJar("one.car", "CAR", null);
		makeJar("two.car", "CAR", null);
		makeJar("plain.jar", "", null);
		String sOutput = run(0, "one.car:plain.jar:tmp:two.car:"+CLASSES, "com.priralor.JarStarter", "-dmy.App", "a");
		assertTrue(sOutput, sOutput.startsWith("CAR file: one.car\nCAR file: two.car\nApp a "));
	}

	@Test
	public void testLibraryExtractedToTempAndDeleted() throws Exception{
		makeJar("app.jar", "", null);
		String sOutput = run(0, "app.jar:"+CLASSES, "com.priralor.JarStarter", "my.App", "x");
		assertTrue(sOutput, sOutput.matches("App x \\[[-0-9a-f]+\\.so\\]\n"));
		File fileTemp = new File(_folder.getRoot(), "tmp");
		for(int i=0;i<100 && fileTemp.list().length>0;i++)Thread.sleep(100);
		assertEquals(0, fileTemp.list().length);
	}

	@Test
	public void testShutdownDeletesNamedFiles() throws Exception{
		File file1 = _folder.newFile("f1");
		File file2 = _folder.newFile("f2");
		run(0, CLASSES, "com.priralor.lib.Shutdown", file1.getPath(), file2.getPath());
		assertFalse(file1.exists() || file2.exists());
	}

	@Test
	public void testUnknownClass() throws Exception{
		assertTrue(run(1, CLASSES, "com.priralor.JarStarter", "my.Nope").startsWith("java.lang.ClassNotFoundException: my.Nope"));
	}

	@Test
	public void testCarInManifestClassPath() throws Exception{
		File fileJar = makeJar("lib/main.jar", "", "lib.car");
		makeJar("lib/lib.car", "CAR", null);
		String sOutput = run(0, fileJar.getPath()+":"+CLASSES, "com.priralor.JarStarter", "-dmy.App", "x");
		assertTrue(sOutput, sOutput.startsWith("CAR file: "+fileJar.getParent()+"/lib.car\nApp x "));
		assertFalse(sOutput, sOutput.contains("Exception"));
	}
}
