/*
 * Picks a DumpReader implementation from a path; only spreadsheet workbook files are handled.
 */
package cbai.dump.tool.core.dump;

import cbai.dump.tool.core.dump.xlsx.XlsxReader;

import java.io.File;
import java.io.IOException;

public class ReaderFactory {

    private static final String XSLX_FILE_EXTENTION = ".xlsx";
    private static final String XLSM_FILE_EXTENTION = ".xlsm";

    /**
     * Returns an XlsxReader when the path names an existing file ending in .xlsx or .xlsm,
     * otherwise null, so callers must check the result. The suffix check is case-sensitive.
     */
    public static DumpReader createDumpReaderInstance(String path) throws IOException {

        DumpReader dumpReader = null;

        File file = new File(path);

        if(file.isFile()) {
            if(path.endsWith(XSLX_FILE_EXTENTION) || path.endsWith(XLSM_FILE_EXTENTION)) {
                dumpReader = new XlsxReader(path);
            }
        }
        else if(file.isDirectory()){
        }

        return dumpReader;
    }


}
