/*
 * Swing window that drives a macro-enabled workbook. Four buttons run a DumpManager dump, a sheet
 * clear, an export and an InsertManager insert, while main polls an image folder and has the macro
 * insert each new screenshot. Whether Excel has the workbook open is read from the "~$" lock file
 * beside it. Each step therefore waits for that file to vanish before it touches the workbook, and
 * after starting a macro it waits for the file to appear and vanish again. Button work runs on one
 * worker thread in click order, and closing the window queues the exit behind that work.
 */
package cbai.dump.tool.ui;

import cbai.dump.tool.core.DumpManager;
import cbai.dump.tool.core.InsertManager;
import cbai.dump.tool.core.util.LOGGER;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ControlFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "ダンプツール";

	/**
	 * Used when no argument is given; main turns it into a canonical path resolved from the
	 * file-system root.
	 */
	private static final String XLSX_PATH = "/DUMP.xlsm";

	private static final String DUMP_COMMAND = "DBダンプ取得";
	private static final String SHEET_CLEAR_COMMAND = "シートクリア";
	private static final String DUMP_EXPORT_COMMAND = "DUMPエクスポート";
	private static final String INSERT_TABLE_COMMAND = "インサート";

	/**
	 * Fallback export name: fourteen digits, from year to second.
	 */
	private static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss ");

	// マクロがエクセルファイルを開くまで待つ回数(500ミリ秒毎、1分)
	private static final int START_WAIT_COUNT = 120;

	private String xlsxPath;

	// Excelがファイルを開いている間だけ存在するロックファイル
	private File lockFile;

	private JLabel infoLabel;

	// ボタンの処理は画面を止めないよう、押された順にこのスレッドで実行する
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public ControlFrame(String xlsxPath) {
		this.xlsxPath = xlsxPath;
		File xlsx = new File(xlsxPath);
		// String.valueOf turns a null parent into the text "null" instead of throwing; the lock
		// file is the parent folder, then "\~$", then the workbook name, e.g. C:\work\DUMP.xlsm
		// gives C:\work\~$DUMP.xlsm.
		StringBuilder lockFilePath = new StringBuilder(String.valueOf(xlsx.getParent()));
		lockFilePath.append("\\~$").append(xlsx.getName());
		lockFile = new File(lockFilePath.toString());
		JButton dumpButton = new JButton(DUMP_COMMAND);
		JButton clearButton = new JButton(SHEET_CLEAR_COMMAND);
		JButton exportButton = new JButton(DUMP_EXPORT_COMMAND);
		JButton insertButton = new JButton(INSERT_TABLE_COMMAND);
		dumpButton.addActionListener(this);
		clearButton.addActionListener(this);
		exportButton.addActionListener(this);
		insertButton.addActionListener(this);
		JPanel mainPanel = new JPanel();
		mainPanel.add(dumpButton);
		mainPanel.add(clearButton);
		mainPanel.add(exportButton);
		mainPanel.add(insertButton);
		infoLabel = new JLabel(getTime() + "実行できます");
		JPanel infoPanel = new JPanel();
		infoPanel.add(infoLabel);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(infoPanel, BorderLayout.PAGE_END);
	}

	public static void main(String[] args) {
		try {
			String xlsxPath = null;
			if (args == null || args.length == 0) {
				xlsxPath = XLSX_PATH;
			} else {
				xlsxPath = args[0];
			}
			// The canonical form gives the constructor and the managers an absolute path whose
			// parent folder is known.
			xlsxPath = new File(xlsxPath).getCanonicalPath();

			LOGGER.infoLog("ツールを起動します。 エクセルファイルパス=" + xlsxPath);
			ControlFrame frame = new ControlFrame(xlsxPath);
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			// 実行中のボタンの処理が終わってから終了する
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					// Runs only after every task queued before it has finished, because the worker
					// runs one task at a time.
					frame.worker.execute(() -> System.exit(0));
				}
			});
			frame.setBounds(10, 10, 300, 150);
			frame.setTitle(TITLE);
			frame.setVisible(true);

			// Creating ImageManager deletes the files in the img folder, so images left from an
			// earlier run are never inserted.
			ImageManager imageManager = new ImageManager(xlsxPath);
			MacroManager macroManager = new MacroManager(xlsxPath);

			// Polls once a second with no end; only an exception or System.exit stops it.
			while (true) {
				List<String> imagePaths = imageManager.getImageFiles();
				for (String imagePath : imagePaths) {
					frame.infoLabel.setText(getTime() + "画面ダンプ取得_ロック解除待ち");
					// For each image: wait for Excel to close, start the insert macro, then wait
					// for Excel to open and close again, so the next image never starts while the
					// macro still holds the workbook.
					frame.waitEndForXlsx();
					frame.infoLabel.setText(getTime() + "画面ダンプ取得中");
					macroManager.insertImage(imagePath);
					LOGGER.infoLog("画面ダンプを取得。FilePath=" + imagePath);
					// If Excel does not open within a minute, the IOException reaches the catch
					// below and ends the tool.
					frame.waitStartForXlsx();
					frame.waitEndForXlsx();
				}
				if (!imagePaths.isEmpty()) {
					frame.infoLabel.setText(getTime() + "画面ダンプ取得完了");
				}
				sleep(1000);
			}
		} catch (Exception e) {
			// Any failure is logged, shown in a dialog that points to the log, and ends the
			// process with status 1.
			LOGGER.severeLog(e);
			JFrame errorFrame = new JFrame();
			StringBuilder sb = new StringBuilder();
			sb.append("エラーが発生しました。").append("\r\n");
			sb.append("エラー内容はログを確認してください");
			JOptionPane.showMessageDialog(errorFrame, sb.toString());
			System.exit(1);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		worker.execute(() -> {
			try {
				// A JButton's action command defaults to its text, so it matches the label
				// constants used to build the buttons.
				String command = ae.getActionCommand();
				if (DUMP_COMMAND.equals(command)) {
					// writeDbDump is called directly after Excel has closed, so unlike the macro
					// actions there is no wait for Excel to reopen afterwards.
					DumpManager manager = new DumpManager(xlsxPath, new String[0]);
					waitEndForXlsx();
					manager.writeDbDump();
					infoLabel.setText(getTime() + "DBダンプを取得しました");
				} else if (SHEET_CLEAR_COMMAND.equals(command)) {
					clearDump();
				} else if (DUMP_EXPORT_COMMAND.equals(command)) {
					exportDump();
				} else if (INSERT_TABLE_COMMAND.equals(command)) {
					InsertManager manager = new InsertManager(xlsxPath, new String[0]);
					waitEndForXlsx();
					manager.insertTable();
					infoLabel.setText(getTime() + "インサートを実行しました");
				}
			} catch (Exception e) {
				LOGGER.severeLog(e);
				JFrame errorFrame = new JFrame();
				StringBuilder sb = new StringBuilder();
				sb.append("エラーが発生しました。").append("\r\n");
				sb.append("エラー内容はログを確認してください");
				JOptionPane.showMessageDialog(errorFrame, sb.toString());
				// A failure in any button task ends the whole program, including tasks still
				// queued.
				System.exit(1);
			}
		});
	}

	/**
	 * Follows the same sequence as image insertion: Excel closed, macro started, Excel opened and
	 * closed again, and only then is success reported.
	 */
	private void clearDump() throws IOException {
		MacroManager manager = new MacroManager(xlsxPath);
		waitEndForXlsx();
		manager.clearSheet();
		waitStartForXlsx();
		waitEndForXlsx();
		infoLabel.setText(getTime() + "DUMPシートをクリアしました");
	}

	private void exportDump() throws IOException {
		String fileName = JOptionPane.showInputDialog(this, "ファイル名を入力してください");
		// Cancel gives null and exports nothing; an empty name or one with a forbidden character,
		// e.g. "a:b", is replaced by the timestamp.
		if (fileName == null) {
			infoLabel.setText(getTime() + "エクスポートを取消しました");
			return;
		}
		if (fileName.length() == 0 || isErrorName(fileName)) {
			fileName = FILE_FORMAT.format(new Date());
		}
		MacroManager manager = new MacroManager(xlsxPath);
		waitEndForXlsx();
		manager.exportDump(fileName);
		waitStartForXlsx();
		waitEndForXlsx();
		// The ".xlsm" appears only in this message; the name passed to exportDump has no
		// extension.
		infoLabel.setText(getTime() + "エクスポートしました[FileName:=" + fileName + ".xlsm]");
	}

	/**
	 * True if the name contains any of the nine characters listed, e.g. "a/b"; the check scans
	 * every character against every entry.
	 */
	private boolean isErrorName(String fileName) {
		char[] errors = { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			for (int j = 0; j < errors.length; j++) {
				if (c == errors[j]) {
					return true;
				}
			}
		}
		return false;
	}

	private static String getTime() {
		return TIME_FORMAT.format(new Date());
	}

	/**
	 * An interrupt is logged and swallowed, so the calling wait loop just keeps going.
	 */
	private static void sleep(long sleepMs) {
		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
			LOGGER.severeLog(e);
		}
	}

	/**
	 * Waits with no time limit while the lock file exists, checking every 500 ms.
	 */
	private void waitEndForXlsx() {
		while (lockFile != null && lockFile.exists()) {
			sleep(500);
		}
	}

	private void waitStartForXlsx() throws IOException {
		int count = 0;
		while (lockFile != null && !lockFile.exists()) {
			// count reaches START_WAIT_COUNT after 120 sleeps of 500 ms, about one minute, and
			// then the method throws.
			if (count++ == START_WAIT_COUNT) {
				throw new IOException("マクロがエクセルファイルを開きませんでした。FilePath=" + xlsxPath);
			}
			sleep(500);
		}
	}

}
