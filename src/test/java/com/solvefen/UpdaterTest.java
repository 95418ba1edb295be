/*
 * Tests the updater end to end by building a fake Yellow installation in a temporary folder and
 * running Launcher or UpdateDialog in a child JVM whose working directory is that folder. The
 * helpers work in order: yellow() lays out the folder, start() launches the process, read() polls
 * for output files, and assertUpdated() or error() check the result. Success means the package
 * files are copied, tmp/ is removed and yellow.sh runs once. Two more tests run in this JVM: one
 * checks the error dialog shown when tmp/ is missing, the other checks how zip extraction handles
 * paths.
 */
package com.solvefen;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pushingpixels.substance.api.skin.SubstanceGeminiLookAndFeel;

/**
 * Tests de l'updater : les mises à jour tournent dans une JVM fille, dans un dossier Yellow temporaire
 */
public class UpdaterTest {

	/**
	 * Gives each test a new empty root folder, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The %s takes the core value. a.txt has two destinations, and p.txt, marked version "plus",
	 * is expected only when core is "plus". Files are listed only in the linux section.
	 */
	private static final String UPDATE = "<update><core>%s</core><files><windows/><mac/><linux>"
			+ "<file><name>a.txt</name><destination>docs/</destination><destination>lib/</destination></file>"
			+ "<file version=\"plus\"><name>p.txt</name><destination>plugins/</destination></file>"
			+ "</linux></files></update>";

	/**
	 * Dossier Yellow avec yellow.sh et, si demandé, tmp/ contenant update.xml et ses fichiers
	 */
	private File yellow(String updateXml) throws Exception {
		// The package files hold "new" and "plus", so the assertions can tell copied files from
		// the "old" ones the tests write first.
		File dir = folder.getRoot();
		File sh = new File(dir, "yellow.sh");
		// Each run of the script adds one "started" line to yellow.log, so the log shows how many
		// times Yellow was restarted.
		FileUtils.writeStringToFile(sh, "#!/bin/sh\necho started >> yellow.log\n", "UTF-8");
		sh.setExecutable(true);
		new File(dir, "tmp").mkdir();
		FileUtils.writeStringToFile(new File(dir, "tmp/a.txt"), "new", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "tmp/p.txt"), "plus", "UTF-8");
		// A null argument leaves tmp/ without update.xml, which is the no-update case.
		if (updateXml != null)
			FileUtils.writeStringToFile(new File(dir, "tmp/update.xml"), updateXml, "UTF-8");
		return dir;
	}

	private Process start(Class<?> main, File dir) throws Exception {
		// The child uses the same java and classpath as the tests. Its working directory is dir,
		// and stdout and stderr go together into run.log, which error() searches.
		String java = System.getProperty("java.home") + "/bin/java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "run.log")).start();
	}

	private String read(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// Waits at most 50 × 100 ms = 5 s for the file and returns null if it still does not
		// exist.
		for (int i = 0; i < 50 && !f.exists(); i++)
			Thread.sleep(100);
		return f.exists() ? FileUtils.readFileToString(f, "UTF-8") : null;
	}

	private void assertUpdated(Process p, File dir, boolean plus) throws Exception {
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("new", read(dir, "docs/a.txt"));
		assertEquals("new", read(dir, "lib/a.txt"));
		// plugins/p.txt must exist exactly when plus is true.
		assertEquals(plus, new File(dir, "plugins/p.txt").exists());
		assertFalse(new File(dir, "tmp").exists());
		// Exactly one line means Yellow was restarted once.
		assertEquals("started\n", read(dir, "yellow.log"));
	}

	@Test
	public void launcherAppliesStandardUpdateAndRestartsYellow() throws Exception {
		File dir = yellow(String.format(UPDATE, "standard"));
		// The "old" content checks that the update overwrites an installed file.
		FileUtils.writeStringToFile(new File(dir, "docs/a.txt"), "old", "UTF-8");
		assertUpdated(start(Launcher.class, dir), dir, false);
	}

	@Test
	public void updateDialogMainCopiesPlusFileForCorePlus() throws Exception {
		File dir = yellow(String.format(UPDATE, "plus"));
		assertUpdated(start(UpdateDialog.class, dir), dir, true);
	}

	@Test
	public void noUpdateXmlEndsWithoutCopyOrRestart() throws Exception {
		// Neither docs/ nor yellow.log may appear, so nothing was copied and nothing was
		// restarted.
		File dir = yellow(null);
		Process p = start(Launcher.class, dir);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertFalse(new File(dir, "docs").exists());
		assertFalse(new File(dir, "yellow.log").exists());
	}

	private String error(File dir) throws Exception {
		Process p = start(Launcher.class, dir);
		try {
			// Polls for up to 100 × 100 ms = 10 s until run.log contains ERROR and tmp/ is gone.
			for (int i = 0; i < 100 && (!read(dir, "run.log").contains("ERROR") || new File(dir, "tmp").exists()); i++)
				Thread.sleep(100);
			assertFalse(new File(dir, "tmp").exists());
			// The child has to still be running after the error, so it is killed in the finally
			// block.
			assertTrue(p.isAlive());
			return read(dir, "run.log");
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void brokenPackageDeletesTempAndReportsError() throws Exception {
		// "<update><core>" is cut off, so parsing fails, and ThreadUpdater logs the exception.
		assertTrue(error(yellow("<update><core>")).contains("ERROR ThreadUpdater - org.jdom.input.JDOMParseException"));
	}

	@Test
	public void missingPackageFileKeepsInstalledFile() throws Exception {
		File dir = yellow(String.format(UPDATE, "standard"));
		FileUtils.writeStringToFile(new File(dir, "docs/a.txt"), "old", "UTF-8");
		// The package now lacks a file that update.xml lists. docs/a.txt must keep "old".
		new File(dir, "tmp/a.txt").delete();
		assertTrue(error(dir).contains("ERROR ThreadUpdater - java.io.FileNotFoundException"));
		assertEquals("old", read(dir, "docs/a.txt"));
	}

	/**
	 * Dans le dossier de travail des tests il n'y a pas de tmp/ : la boîte d'erreur s'affiche sur le dialogue, qui se ferme avec elle
	 */
	@Test
	public void launcherShowsGeminiDialogAndMissingTempError() throws Exception {
		// This test runs in the tests' own working directory, which must not contain tmp/.
		assertFalse(new File("tmp").exists());
		Launcher.main(new String[0]);
		JOptionPane pane = null;
		// Searches all windows for up to 10 s for a visible JDialog whose first content component
		// is a JOptionPane.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
		assertNotNull(pane);
		assertEquals("Temp folder doesn't exists", pane.getMessage());
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		final Window box = SwingUtilities.getWindowAncestor(pane);
		// The error box is owned by the UpdateDialog, which the next lines check for its title, a
		// 16‑pixel icon, a visible progress bar and the Gemini look and feel.
		UpdateDialog dialog = (UpdateDialog) box.getOwner();
		assertEquals("Yellow update", dialog.getTitle());
		assertEquals(16, new ImageIcon(dialog.getIconImages().get(0)).getIconWidth());
		assertTrue(dialog.getBar().isShowing());
		assertTrue(UIManager.getLookAndFeel() instanceof SubstanceGeminiLookAndFeel);
		// Closes the box on the Swing thread, then waits up to 5 s for the dialog to close as
		// well.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				box.dispose();
			}
		});
		for (int i = 0; i < 50 && dialog.isDisplayable(); i++)
			Thread.sleep(100);
		assertFalse(dialog.isDisplayable());
	}

	@Test
	public void unzipFileExtractsInCurrentFolderAndRefusesEscape() throws Exception {
		File zip = folder.newFile("u.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The valid entry comes before the "../" entry, so extraction must have written it before
		// refusing the second one.
		out.putNextEntry(new ZipEntry("target/unzipped.txt"));
		out.write("zipped".getBytes());
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.close();
		try {
			new ThreadUpdater(null).unzipFile(zip);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid zip entry: ../escaped.txt", e.getMessage());
		}
		// The path is relative to the current working directory, not to the zip's folder.
		assertEquals("zipped", new String(Files.readAllBytes(new File("target/unzipped.txt").toPath())));
		assertFalse(new File("../escaped.txt").exists());
	}
}
