/*
 * Drives the Swing ControlFrame and its helpers against real files. One test checks that the dump
 * button waits for a workbook lock to go away. Others check that MacroManager needs the VBS
 * scripts beside the workbook and passes paths with spaces whole, and that ImageManager hands on
 * new screen dumps from the workbook's img folder. The tests build backslash-separated paths and
 * reuse CommandManagerTest's table and workbook.
 */
package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.find;
import static cbai.dump.tool.TestSupport.open;
import static cbai.dump.tool.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cbai.dump.tool.ui.ControlFrame;
import cbai.dump.tool.ui.ImageManager;
import cbai.dump.tool.ui.MacroManager;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window; run under an X display (test.sh uses xvfb-run). */
public class ControlFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void dumpButtonDumpsTheMarkedTablesOnceExcelLetsGoWithoutHoldingTheWindow() throws Exception {
		CommandManagerTest.createEmp();
		File xlsx = CommandManagerTest.markedWorkbook(folder.getRoot()).getCanonicalFile();
		// A ~$ file beside the workbook is the owner file Excel keeps while the workbook is open;
		// its presence makes the frame hold back the dump.
		File lock = new File(xlsx.getParent() + "\\~$" + xlsx.getName());
		lock.createNewFile();
		ControlFrame frame = new ControlFrame(xlsx.getPath());
		// The status label is looked up as the first component of the second panel in the content
		// pane, so a layout change in ControlFrame breaks this lookup.
		JLabel label = (JLabel) ((JPanel) frame.getContentPane().getComponent(1)).getComponent(0);
		try {
			frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "DBダンプ取得"));
			// While the lock exists, actionPerformed has already returned and the label shows a
			// waiting message ending in 実行できます.
			assertTrue(label.getText().endsWith("実行できます"));
			lock.delete();
			// Deleting the lock lets the dump go ahead. The loop polls the label every 100 ms, and
			// the 30-second timeout fails the test if the label never reports completion.
			while (!label.getText().endsWith("DBダンプを取得しました")) {
				Thread.sleep(100);
			}
		} finally {
			frame.dispose();
		}

		Sheet dump = open(xlsx).getSheet("DUMP");
		int table = find(dump, "PhysicalTableName=cm_emp", 0);
		// 二郎 in the second data row shows that the dump read the table as createEmp left it.
		assertEquals("二郎", text(dump, table + 6, 1));
	}

	@Test
	public void macrosNeedTheScriptsBesideTheWorkbook() throws Exception {
		String xlsx = new File(folder.getRoot(), "DUMP.xlsm").getPath();
		try {
			// Without conf\CallMacroArg0.vbs beside the workbook, clearSheet throws
			// FileNotFoundException naming that script; exportDump needs CallMacroArg1.vbs in the
			// same way.
			new MacroManager(xlsx).clearSheet();
			fail();
		} catch (FileNotFoundException expected) {
			assertEquals("VBSファイルが見つかりません。FilePath=" + folder.getRoot() + "\\conf\\CallMacroArg0.vbs", expected.getMessage());
		}
		try {
			new MacroManager(xlsx).exportDump("out");
			fail();
		} catch (FileNotFoundException expected) {
			assertEquals("VBSファイルが見つかりません。FilePath=" + folder.getRoot() + "\\conf\\CallMacroArg1.vbs", expected.getMessage());
		}
	}

	/** Needs stubs/wscript on the PATH, as test.sh puts it; the stub logs each call to ./wscript.log. */
	@Test(timeout = 10000)
	public void macrosGetPathsAndNamesWithSpacesWhole() throws Exception {
		// A folder name with a space checks that the workbook path reaches the script as one
		// argument.
		File dir = folder.newFolder("my book");
		new File(dir + "\\conf\\CallMacroArg0.vbs").createNewFile();
		new File(dir + "\\conf\\CallMacroArg1.vbs").createNewFile();
		String xlsx = new File(dir, "DUMP.xlsm").getPath();
		File log = new File("wscript.log");
		log.delete();
		new MacroManager(xlsx).clearSheet();
		new MacroManager(xlsx).exportDump("my export");
		List<String> lines;
		// The calls may finish after they return, so the log is polled until it holds two lines,
		// and the 10-second timeout stops a stub that never writes.
		while ((lines = log.exists() ? Files.readAllLines(log.toPath()) : Arrays.<String>asList()).size() < 2) {
			Thread.sleep(100);
		}
		log.delete();
		String calls = String.join("\n", lines) + "\n";
		// Each check matches the tail of a whole log line, so a path or argument cut at its space
		// would not match.
		assertTrue(calls, calls.contains(" workbook=" + xlsx + " macro=clearDumpSheet arg=\n"));
		assertTrue(calls, calls.contains(" workbook=" + xlsx + " macro=exportDUMP arg=my export\n"));
	}

	@Test
	public void imageManagerHandsOnEachNewScreenDumpOnce() throws Exception {
		File img = new File(folder.getRoot(), "wb\\img");
		img.mkdir();
		File before = new File(img, "before.jpg");
		before.createNewFile();
		// Creating the manager removes the files already in img, as before.jpg shows, so only
		// images added afterwards count as new.
		ImageManager imageManager = new ImageManager(new File(folder.getRoot(), "wb/DUMP.xlsm").getPath());
		assertFalse(before.exists());

		// An opaque PNG is converted to a JPG of the same name and the PNG is removed; the text
		// file is ignored, so only the image is listed.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(img, "shot1.png"));
		new File(img, "memo.txt").createNewFile();
		assertEquals(Arrays.asList(new File(img, "shot1.jpg").getCanonicalPath()), imageManager.getImageFiles());
		assertFalse(new File(img, "shot1.png").exists());

		new File(img, "shot2.gif").createNewFile();
		// A GIF is handed on unconverted, and shot1.jpg from the earlier call is not listed again.
		assertEquals(Arrays.asList(new File(img, "shot2.gif").getCanonicalPath()), imageManager.getImageFiles());

		// a PNG that gives no JPG (with an alpha channel, or no image at all) is handed on as it is
		File alpha = new File(img, "alpha.png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", alpha);
		assertEquals(Arrays.asList(alpha.getCanonicalPath()), imageManager.getImageFiles());
		assertTrue(alpha.exists());
		File broken = new File(img, "broken.png");
		Files.write(broken.toPath(), "not an image".getBytes());
		assertEquals(Arrays.asList(broken.getCanonicalPath()), imageManager.getImageFiles());
		assertTrue(broken.exists());
	}
}
