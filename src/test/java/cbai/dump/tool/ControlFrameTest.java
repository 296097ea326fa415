package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.find;
import static cbai.dump.tool.TestSupport.open;
import static cbai.dump.tool.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cbai.dump.tool.ui.ControlFrame;
import cbai.dump.tool.ui.ImageManager;
import cbai.dump.tool.ui.MacroManager;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window; run under an X display (test.sh uses xvfb-run). */
public class ControlFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dumpButtonDumpsTheMarkedTables() throws Exception {
		CommandManagerTest.createEmp();
		File xlsx = CommandManagerTest.markedWorkbook(folder.getRoot());
		ControlFrame frame = new ControlFrame(xlsx.getCanonicalPath());
		try {
			frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "DBダンプ取得"));
		} finally {
			frame.dispose();
		}

		Sheet dump = open(xlsx).getSheet("DUMP");
		int table = find(dump, "PhysicalTableName=cm_emp", 0);
		assertEquals("二郎", text(dump, table + 6, 1));
	}

	@Test
	public void macrosNeedTheScriptsBesideTheWorkbook() throws Exception {
		String xlsx = new File(folder.getRoot(), "DUMP.xlsm").getPath();
		try {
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

	@Test
	public void imageManagerHandsOnEachNewScreenDumpOnce() throws Exception {
		File img = new File(folder.getRoot(), "wb\\img");
		img.mkdir();
		File before = new File(img, "before.jpg");
		before.createNewFile();
		ImageManager imageManager = new ImageManager(new File(folder.getRoot(), "wb/DUMP.xlsm").getPath());
		assertFalse(before.exists());

		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(img, "shot1.png"));
		new File(img, "memo.txt").createNewFile();
		assertEquals(Arrays.asList(new File(img, "shot1.jpg").getCanonicalPath()), imageManager.getImageFiles());
		assertFalse(new File(img, "shot1.png").exists());

		new File(img, "shot2.gif").createNewFile();
		assertEquals(Arrays.asList(new File(img, "shot2.gif").getCanonicalPath()), imageManager.getImageFiles());
	}
}
