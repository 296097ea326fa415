/*
 * Runs named macros in an Excel workbook by launching wscript on one of two helper VBScript files
 * kept in a conf folder beside the workbook. The constructor fixes the workbook path and both
 * script paths once, and each public method picks the zero-argument or one-argument callMacro
 * overload. Each call checks that its script exists, then starts the process and returns without
 * waiting for the macro to finish.
 */
package cbai.dump.tool.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Excelのマクロを実行するクラス
 * 
 */
public class MacroManager {

    /**
     * Backslash separators and the wscript launcher tie these paths to Windows.
     */
    private static final String VBS_NOT_ARG_PATH = "\\conf\\CallMacroArg0.vbs";
    private static final String VBS_ARG_PATH = "\\conf\\CallMacroArg1.vbs";
    private static final String CLEAR_SHEET_FUNCTION = "clearDumpSheet";
    private static final String EXPORT_FUNCTION = "exportDUMP";
    private static final String INSERT_IMAGE_FUNCTION = "insertImage";

    private String xlsxPath;
    private String vbsNotArg;
    private String vbsArg;

    /**
     * コンストラクタ
     * @param xlsxPath xlsxファイルのパス(フルパス)
     */
    public MacroManager(String xlsxPath) {
        this.xlsxPath = xlsxPath;
        // Scripts are found relative to the workbook's directory, so C:\work\dump.xlsx gives
        // C:\work\conf\CallMacroArg1.vbs.
        String confPath = new File(xlsxPath).getParent();
        vbsNotArg = confPath + VBS_NOT_ARG_PATH;
        vbsArg = confPath + VBS_ARG_PATH;
    }

    /**
     * Excelに画像を挿入する
     * @param filePath ファイルのパス(フルパス)
     */
    public void insertImage(String filePath) throws IOException {
        callMacro(INSERT_IMAGE_FUNCTION, filePath);
    }

    /**
     * Excelのシートを消去する 
     */
    public void clearSheet() throws IOException {
        callMacro(CLEAR_SHEET_FUNCTION);
    }

    /**
     * Excelシートに出力された内容に基づいて<br>
     * テキストを出力する。
     * @param filePath テキストファイルの出力パス
     */
    public void exportDump(String filePath) throws IOException {
        callMacro(EXPORT_FUNCTION, filePath);
    }

    /**
     * 引数が必要ないマクロを呼び出す 
     * @param functionName 呼び出すEXCELファイルのマクロ名
     */
    private void callMacro(String functionName) throws IOException {
        File vbs = new File(vbsNotArg);
        if (vbs.exists()) {
            // 空白を含むパスも1つの引数として渡す
            String[] command = { "wscript", vbsNotArg, xlsxPath, functionName };
            Runtime rt = Runtime.getRuntime();
            // The returned Process is discarded, so the caller gets no exit status and the macro
            // may still be running.
            rt.exec(command);
        } else {
            throw new FileNotFoundException("VBSファイルが見つかりません。FilePath=" + vbsNotArg);
        }
    }

    /**
     * 引数が必要なマクロを呼び出す 
     * @param functionName 呼び出すEXCELファイルのマクロ名
     * @param arg 呼び出すマクロに対する引数
     */
    private void callMacro(String functionName, String arg) throws IOException {
        File vbs = new File(vbsArg);
        if (vbs.exists()) {
            // The script receives the workbook path, macro name and argument in this positional
            // order.
            String[] command = { "wscript", vbsArg, xlsxPath, functionName, arg };
            Runtime rt = Runtime.getRuntime();
            rt.exec(command);
        } else {
            throw new FileNotFoundException("VBSファイルが見つかりません。FilePath=" + vbsArg);
        }
    }

}
