/*
 * Works out where the engine keeps its files and offers small helpers for creating directories,
 * deleting images, checking free space and reading or writing text files. Static fields cache base
 * paths that are computed at class load from MDApplication's context, and each public getter
 * recomputes its path only when MDTextUtil.isEmpty reports the cache as empty. getBasePath picks
 * the root: the app's external files directory when AppInfoUtil reports a target of 30 or over,
 * otherwise external storage plus the package name, and the internal files directory when storage
 * is not mounted. Most directory getters build a File on that root and create any missing folders
 * with mkdirs.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLConnection;

public class MDFileUtil {

	/**
	 * Initializers run in textual order when the class loads, so MDApplication.getContext() must
	 * already return a context. appSdcardPath and appDataWidgetPath read fields declared above
	 * them, and moving them above those fields would be an illegal forward reference that does not
	 * compile.
	 */
	private static String baseSdcardPath = getBasePath(MDApplication.getContext()).getPath();

	private static String sdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/file/";

	private static String comSdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/comfile";

	private static String appSdcardPath = sdcardPath + "main";

	public static String appDataPath = MDApplication.getContext().getFilesDir().getPath();

	private static String appDataWidgetPath = appDataPath + "/widget_main" + "/widget/";

	private static String appLoaderWidgetPath = getAppLoaderWidgetPath(MDApplication.getContext()).getPath() + "/";

	public static final String APKNAME = "local.apk";

	public static final String DEFAULT_CACHE_DIR = "volley";

	private static final String EXCEPTION_PATH = "exp";

	/**
	 * The data-cache, compressed-picture, picture, download and database getters all return the
	 * same main directory. Their files therefore share one folder, and none of these getters
	 * creates that folder.
	 */
	public static File getDataCachePathBaseFile(Context context) {
		return new File(getAppSdcardPath());
	}

	public static File getCompressPicBaseFile(Context context) {
		return new File(getAppSdcardPath());
	}

	/**
	 * Creates the subfolder on first use. The mkdirs result is ignored, so a File is still
	 * returned when the folder cannot be made.
	 */
	public static File getPhotoCompressBaseFile(Context context) {
		File base = new File(getAppSdcardPath());
		File baseFile = new File(base, "photoImgCom");
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		return baseFile;
	}

	public static File getPicBaseFile(Context context) {
		return new File(getAppSdcardPath());
	}

	/**
	 * The leading slash in the child name still resolves under the parent, giving <files
	 * dir>/splashimg in internal storage; this getter does not create the folder.
	 */
	public static File getSplashPath(Context context) {

		return new File(getAppDataPath(), "/splashimg");
	}

	public static File getPhotoBaseFile(Context context) {
		File base = new File(getAppSdcardPath());
		File baseFile = new File(base, "photoImg");
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		return baseFile;
	}

	public static File getVideoBaseFile(Context context) {
		File base = new File(getAppSdcardPath());
		File baseFile = new File(base, "video");
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		return baseFile;
	}
	

	public static File getDownBaseFile(Context context) {
		return new File(getAppSdcardPath());
	}

	public static File getApkBaseFile(Context context) {
		File base = new File(getAppSdcardPath());
		File baseFile = new File(base, "apk");
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		return baseFile;
	}
	
	
	public static File getDBBaseFile(Context context) {
		return new File(getAppSdcardPath());
	}

	/**
	 * For a target of 30 or over, this returns the app-specific external files directory without
	 * checking the mount state. Otherwise it returns the external storage root when it is mounted,
	 * then /mnt/sdcard2 if that path exists, and null when neither is available.
	 */
	public static File getStorageFile() {
		if (AppInfoUtil.isTargetOverOrThirty(MDApplication.getContext())) {
			return MDApplication.getContext().getExternalFilesDir("");
		}else{
		if (isSdcardEnable()) {
			return Environment.getExternalStorageDirectory();
		} else {
			File sdcard;
			if ((sdcard = new File("/mnt/sdcard2")).exists()) {
				return sdcard;
			} else {
				return null;
			}
		}
		}
	}

	/**
	 * Example: below target 30, with storage mounted and the package com.example, the root becomes
	 * <external storage>/com.example and is created if missing. With storage unmounted, both
	 * branches fall back to the internal files directory.
	 */
	private static File getBasePath(Context context) {
		File base;

		if (AppInfoUtil.isTargetOverOrThirty(context)) {
			if (isSdcardEnable()) {

				base = MDFileUtil.getStorageFile();

				if (!base.exists()) {
					base.mkdirs();
				}
			} else {
				base = MDFileUtil.getAppInstalPath(context);
			}
		} else {
			if (isSdcardEnable()) {

				base = MDFileUtil.getStorageFile();

				base = new File(base, context.getPackageName());

				if (!base.exists()) {
					base.mkdirs();
				}
			} else {
				base = MDFileUtil.getAppInstalPath(context);
			}
		}


		return base;
	}

	/**
	 * The cached string is rebuilt only when empty, and the fields are filled at class load, so
	 * the chosen root stays fixed even if storage is mounted or unmounted later.
	 */
	public static String getAppSdcardPath() {
		if (MDTextUtil.isEmpty(appSdcardPath)) {
			appSdcardPath = getSdcardPath() + "main";
		}
		return appSdcardPath;
	}

	public static String getSdcardPath() {
		if (MDTextUtil.isEmpty(sdcardPath)) {
			sdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/file/";
		}
		return sdcardPath;
	}

	public static String getComSdcardPath() {
		if (MDTextUtil.isEmpty(comSdcardPath)) {
			comSdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/comfile";
		}
		return comSdcardPath;
	}

	public static String getBaseSdcardPath() {
		if (MDTextUtil.isEmpty(baseSdcardPath)) {
			baseSdcardPath = getBasePath(MDApplication.getContext()).getPath();
		}
		return baseSdcardPath;
	}

	/**
	 * Below target 30 the widget folder is <storage>/<package>/widget; from 30 up it is
	 * <storage>/widget inside the app-specific directory. Missing folders are created in both
	 * cases.
	 */
	public static File getAppLoaderWidgetPath(Context context) {
		File base = MDFileUtil.getStorageFile();
		String widgetPath = context.getPackageName() + "/widget";
		if (AppInfoUtil.isTargetOverOrThirty(context)) {
			widgetPath = "/widget";
		}
		base = new File(base, widgetPath);

		if (!base.exists()) {
			base.mkdirs();
		}
		return base;
	}

	public static String getAppLoaderWidgetPath() {
		if (MDTextUtil.isEmpty(appLoaderWidgetPath)) {
			appLoaderWidgetPath = getAppLoaderWidgetPath(MDApplication.getContext()).getPath() + "/";
		}
		return appLoaderWidgetPath;
	}

	public static File getRealseWidgetPath(Context context) {
		return getRealseWidgetPath(context,null);
	}

	/**
	 * A non-empty appkey overwrites the shared appDataWidgetPath; for example, "abc" gives <files
	 * dir>/widget_main/abc/widget with no trailing slash. Later calls to getRealseWidgetPath() and
	 * getExceptionFile then use that value, while a null or empty appkey keeps the current value.
	 */
	public static File getRealseWidgetPath(Context context, String appkey) {
		File base;
		if(!TextUtils.isEmpty(appkey)){
			appDataWidgetPath = getAppDataPath() + "/widget_main" + "/" + appkey + "/widget";
		}
		base = new File(appDataWidgetPath);
		return base;
	}

	public static String getRealseWidgetPath() {
		if (MDTextUtil.isEmpty(appDataWidgetPath)) {
			appDataWidgetPath = getAppDataPath() + "/widget_main" + "/widget/";
		}
		return appDataWidgetPath;
	}

	/**
	 * 判断SDCard是否可用
	 */
	public static boolean isSdcardEnable() {
		// Only MEDIA_MOUNTED counts as available; read-only, shared or removed states all give
		// false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回安装目录 用于 data/Data/包名/files
	 * 
	 * @return
	 */
	public static String getAppDataPath() {
		if (MDTextUtil.isEmpty(appDataPath)) {
			appDataPath = MDApplication.getContext().getFilesDir().getPath();
		}
		return appDataPath;
	}

	/**
	 * 返回安装目录 用于 data/Data/包名/files
	 * 
	 * @param context
	 * @return
	 */
	public static File getAppInstalPath(Context context) {
		File base;
		base = new File(getAppDataPath());

		return base;
	}

	/**
	 * 获取SD卡或者内置存储的可用存储空间大小（MB）
	 * 
	 * @return
	 */
	public static float getAvailableSpace() {
		// Integer division truncates to whole megabytes before the conversion to float. For
		// example, 1000 free blocks of 4096 bytes is 4,096,000 bytes, which gives 3, not 3.9.
		StatFs statfs = new StatFs(getStorageFile().getPath());
		// 获取block的SIZE
		long blocSize = statfs.getBlockSize();
		// 返回可用空间大小
		return statfs.getAvailableBlocks() * blocSize / 1024 / 1024;
	}

	// 清理相应目录下的图片文件
	public static void deleteImages(Context context) {
		File baseFile = getPicBaseFile(context);
		String[] names = baseFile.list();
		// list() returns null when the folder is missing or unreadable, and the empty array then
		// skips the loop. Only the top level of the folder is scanned.
		for (String name : names == null ? new String[0] : names) {
			File f = new File(baseFile, name);

			if (f.exists() && isImageName(name))
				f.delete();
		}
	}

	/**
	 * Deletes the named file from the picture folder whether or not it is an image; a missing file
	 * does nothing.
	 */
	public static void deleteImage(String fileName, Context context) {
		File baseFile = getPicBaseFile(context);

		File f = new File(baseFile, fileName);

		if (f.exists())
			f.delete();
	}

	/**
	 * getCompressPicBaseFile and getPicBaseFile return the same folder, so this removes the same
	 * files as deleteImages.
	 */
	public static void deleteCompressImages(Context context) {
		File baseFile = getCompressPicBaseFile(context);
		String[] names = baseFile.list();
		for (String name : names == null ? new String[0] : names) {

			File f = new File(baseFile, name);

			if (f.exists() && isImageName(name))
				f.delete();
		}
	}

	/**
	 * Matches on the file extension only. For example, "a.png" maps to image/png and counts as an
	 * image, while "a.txt" or a name with no known extension gives false.
	 */
	private static boolean isImageName(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null && type.startsWith("image/");
	}

	/**
	 * Builds on the current appDataWidgetPath, so the exp folder moves under the appkey-specific
	 * widget folder once getRealseWidgetPath(context, appkey) has run with a non-empty key.
	 */
	public static File getExceptionFile(Context context) {
		File exp = new File(getRealseWidgetPath());
		File exceptfile = new File(exp, EXCEPTION_PATH);
		if (!exceptfile.exists()) {
			exceptfile.mkdirs();
		}
		return exceptfile;
	}
	/**
	 * readLine drops line terminators, so lines are joined together; for example, the lines "{"
	 * and "}" read back as "{}". Try-with-resources closes the reader even when reading fails.
	 */
	public static String readJsonFile(File file) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * FileWriter replaces any existing content and uses the platform default charset. The parent
	 * directory must already exist, or the call throws an IOException.
	 */
	public static void writeJsonToFile(String fileName, String fileContent) throws IOException {
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName))) {
			bufferedWriter.write(fileContent);
		}
	}
}
