/*
 * Tracks image files in the img folder beside the workbook and hands each one out once, ordered by
 * modification time, oldest first. The constructor deletes the folder's files. Each getImageFiles
 * call lists the folder, skips paths it has already returned, converts PNG files to JPG where
 * possible, and records what it returns in returnFiles. Only names ending in .jpg, .png, .bmp or
 * .gif, matched case-sensitively, are picked up.
 */
package cbai.dump.tool.ui;

import cbai.dump.tool.core.util.LOGGER;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class ImageManager {

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Appended with a Windows separator to the workbook's canonical folder.
	 */
	private static final String SUFFIX_IMAGE_DIR = "\\img";

	private static final String EXTENSION_JPG = ".jpg";
	private static final String EXTENSION_PNG = ".png";
	private static final String EXTENSION_BMP = ".bmp";
	private static final String EXTENSION_GIF = ".gif";

	private File imageDir;

	private List<String> returnFiles;

	public ImageManager(String xlsxPath) throws IOException {
		try {
			String parentPath = new File(xlsxPath).getParentFile().getCanonicalPath();
			String imageDir = parentPath + SUFFIX_IMAGE_DIR;
			this.imageDir = new File(imageDir);
		} catch (IOException e) {
			throw e;
		}
		LOGGER.infoLog("imgフォルダを初期化します。");
		deleteImage();
		returnFiles = new ArrayList<String>();
	}

	public List<String> getImageFiles() throws IOException, InterruptedException {
		File[] files = imageDir.listFiles();
		// A missing folder yields an empty list instead of an error.
		if (files == null) {
			return new ArrayList<String>();
		}
		// 更新日時順に並べる
		TreeMap<String, String> sort = new TreeMap<String, String>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				try {
					String filePath = file.getCanonicalPath();
					// Keys are modification times to the millisecond; when two files share one,
					// the later put replaces the earlier, and the replaced file, not yet recorded,
					// comes back on a later call.
					String lastModify = FORMAT.format(new Date(file.lastModified()));
					if (!returnFiles.contains(filePath)) {
						if (filePath.endsWith(EXTENSION_JPG)) {
							sort.put(lastModify, filePath);
						} else if (filePath.endsWith(EXTENSION_PNG)) {
							// Conversion happens while listing, so the returned path is already
							// the JPG when conversion succeeds.
							sort.put(lastModify, replaceToJpg(filePath));
						} else if (filePath.endsWith(EXTENSION_BMP)) {
							sort.put(lastModify, filePath);
						} else if (filePath.endsWith(EXTENSION_GIF)) {
							sort.put(lastModify, filePath);
						}
					}
				} catch (IOException e) {
					throw e;
				}
			}
		}
		List<String> imageFilePaths = new ArrayList<String>();
		for (Map.Entry<String, String> entry : sort.entrySet()) {
			imageFilePaths.add(entry.getValue());
		}
		// Recorded so that later polls skip these paths; the list only grows.
		returnFiles.addAll(imageFilePaths);
		return imageFilePaths;
	}

	private String replaceToJpg(String pngPath) throws InterruptedException {
		String jpgPath = pngPath.replace(EXTENSION_PNG, EXTENSION_JPG);
		File png = new File(pngPath);
		try {
			BufferedImage bufferedImage = ImageIO.read(png);
			// 画像として読めないか、JPGに書けない(透過PNGなど)ときはPNGのまま渡す
			if (bufferedImage == null || !ImageIO.write(bufferedImage, "jpg", new File(jpgPath))) {
				return pngPath;
			}
		} catch (IOException iio) {
			// 読み書きできるまで待って再試行する
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw e;
			}
			// Retries with no limit, so a file that never becomes readable keeps this call
			// waiting.
			return replaceToJpg(pngPath);
		}
		// The PNG is removed only after the JPG was written; the result of delete is not checked.
		png.delete();
		return jpgPath;
	}

	/**
	 * Removes files only, leaves subfolders, and does nothing if the folder is missing.
	 */
	private void deleteImage() {
		File[] files = imageDir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				file.delete();
			}
		}
	}

}
