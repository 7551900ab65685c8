/*
 * Static helpers for the app's file storage. They build and create folders under the app's
 * internal files directory and under the public DCIM folder. They also read, write and copy files,
 * and save streams and HTTP downloads through a temporary ".det" file that is renamed when done.
 * Housekeeping covers a weekly cache clear and moving a legacy folder into DCIM. DCIM folder names
 * come from the File section of AppConfig, read once when the class loads. Directory getters
 * create the folder if it is missing. Errors are mostly printed or swallowed and reported as "" or
 * false.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {
    private static final String mainFolder;
    private static final String filePrefix;

    static {
        // Read once in the static initializer, so later config changes are not seen by this class.
        // A missing key gives "", which empties that segment of every DCIM folder path built
        // below.
        mainFolder = AppConfig.getInstance().getString("File", "main");
        filePrefix = AppConfig.getInstance().getString("File", "prefix");
    }

    /**
     * Returns "" if the context or its files dir is unavailable, so derived getters then yield
     * bare relative names such as "log/".
     */
    public static String getFilesDirPath() {
        String pFilesDirPath = "";
        try {
            pFilesDirPath = WFApp.a().getFilesDir().getPath() + File.separator;
        } catch (Exception e) {
        }

        return pFilesDirPath;
    }

    /**
     * Reads with the platform default charset. readLine drops terminators, and unless isOneLine
     * each line gets "\n" back, so "a\r\nb" reads as "a\nb\n". On any error the text read so far
     * is returned, possibly "".
     */
    public static String readTextFile(String filePath, boolean isOneLine) {
        StringBuffer result = new StringBuffer();
        BufferedReader bf = null;
        File file = new File(filePath);
        try {
            bf = new BufferedReader(new FileReader(file));
            String s = "";
            while ((s = bf.readLine()) != null) {
                if (isOneLine) {
                    result.append(s);
                } else {
                    result.append(s + "\n");
                }
            }
            bf.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                }
            }
        }
        return result.toString();
    }

    public static String readTextFile(String filePath) {
        return readTextFile(filePath, false);
    }

    /**
     * Truncates filePath + ".det", copies the stream into it, then renames it to filePath. The
     * input stream is not closed here, so the caller keeps ownership of it. Returns false when the
     * parent folder cannot be made or an exception occurs.
     */
    public static boolean saveStream(InputStream input, String filePath) {
        if (ensureParentDirectory(filePath)) {
            try {
                File tmpFile = new File(filePath + ".det");
                long pos = 0;
                byte[] buffer = new byte[1024];
                int rLength = 0;  // 每次读取的大小

                BufferedInputStream bis = new BufferedInputStream(input);
                RandomAccessFile oSavedFile = new RandomAccessFile(filePath + ".det", "rw");
                oSavedFile.setLength(0);
                // Each chunk is written at pos, which then advances by the bytes read. This keeps
                // the output contiguous.
                while ((rLength = bis.read(buffer)) > 0) {
                    synchronized (oSavedFile) {
                        oSavedFile.seek(pos);
                        oSavedFile.write(buffer, 0, rLength);
                        pos += rLength;
                    }
                }
                oSavedFile.close();

                tmpFile.renameTo(new File(filePath));
                Log.verbose(FileUtils.class, "end save file");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * getImageDir also creates the image folder as a side effect of this check.
     */
    public static boolean isInImageDir(String p_filePath) {
        if (TextUtils.isEmpty(p_filePath)) return false;
        return p_filePath.startsWith(getImageDir());
    }

    /**
     * Copies in 5 KiB chunks and overwrites any existing target. It returns false if the source is
     * not a regular file, the target's parent cannot be made, or I/O fails.
     */
    public static boolean copyFile(String p_from, String p_to) {
        boolean pResult = false;

        File _f_from = new File(p_from);
        if (_f_from.isFile() && ensureParentDirectory(p_to)) {
            try {
                FileInputStream _i_from = new FileInputStream(_f_from);
                FileOutputStream _o_to = new FileOutputStream(p_to);
                int len = 0;
                byte[] buffer = new byte[1024 * 5];
                while ((len = _i_from.read(buffer)) != -1) {
                    _o_to.write(buffer, 0, len);
                }
                _o_to.flush();
                _o_to.close();
                _i_from.close();
                pResult = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pResult;
    }

    public static String getExternalCacheDirPath() {
        String pCacheDirPath = "";
        try {
            // getExternalCacheDir may return null when external storage is unavailable. The
            // resulting exception is caught and "" is returned.
            pCacheDirPath = WFApp.a().getExternalCacheDir().getPath() + File.separator;
        } catch (Exception e) {
        }

        return pCacheDirPath;
    }

    /**
     * Joins without a separator, so pRootPath must end with one. For example, root "/c/" and
     * source "x" give "/c/" followed by the MD5 hex of the default-charset bytes of "x".
     */
    public static String hashedPath(String pRootPath, String pSource) {
        return pRootPath + CommonUtils.md5Hex(pSource.getBytes());
    }

    public static String getCacheDir2() {
        return getInternalCacheDirPath();
    }

    /**
     * Deletes only the direct children. File.delete fails on non-empty subfolders, so those and
     * their contents remain.
     */
    public static void clearDirectory(String p_directoryPath) {
        File _f_d_cache = new File(p_directoryPath);
        File[] _files = _f_d_cache.listFiles();
        int _h;
        for (_h = 0; _h < _files.length; _h++) {
            File _f = _files[_h];
            _f.delete();
        }

    }

    /**
     * Resumable download. The length of an existing ".det" file becomes the start offset sent in a
     * Range header. A 206 reply appends from there; any other status restarts at byte 0 and
     * truncates the file. For example, 4000 bytes on disk sends "bytes=4000-", and a 200 reply
     * rewrites from 0.
     */
    public static boolean downloadFile(String p_fileURL, String p_filePath) {
        Log.verbose(FileUtils.class, "p_filePath:" + p_filePath);

        if (ensureParentDirectory(p_filePath)) {
            Log.verbose(FileUtils.class, "start save file:" + p_fileURL);

            File tmpFile = new File(p_filePath + ".det");
            long pos = 0;
            if (tmpFile.exists()) {
                pos = tmpFile.length();
            }

            try {
                URL url = new URL(p_fileURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10 * 1000);
                c.setReadTimeout(10 * 1000);

                byte[] buffer = new byte[1024];
                int rLength = 0; // 每次读取的大小
                c.setRequestProperty("Range", "bytes=" + pos + "-"); // 设置获取实体数据的范围
                c.setAllowUserInteraction(true);
                BufferedInputStream bis = new BufferedInputStream(c.getInputStream());

                RandomAccessFile oSavedFile = new RandomAccessFile(p_filePath + ".det", "rw");
                if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    pos = 0;
                    oSavedFile.setLength(0);
                }
                while ((rLength = bis.read(buffer)) > 0) {
                    synchronized (oSavedFile) {
                        oSavedFile.seek(pos);
                        oSavedFile.write(buffer, 0, rLength);
                        pos += rLength;
                    }
                }

                oSavedFile.close();

                // If the final file already exists, true is returned without renaming, and the
                // ".det" file is left in place.
                if (new File(p_filePath).exists() == false) {
                    boolean isSuccess = tmpFile.renameTo(new File(p_filePath));// 下载完成，重命名
                    c.disconnect();

                    Log.verbose(FileUtils.class, "end save file:" + p_fileURL + ",p_filepath:" + p_filePath);

                    if (isSuccess) {
                        return true;
                    }
                    Log.debug(FileUtils.class, "rename failed");
                } else {
                    return true;
                }
            } catch (MalformedURLException me) {
                me.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            // Reached after a failed rename or an I/O error. Deleting the partial ".det" means the
            // next call starts from byte 0.
            if (tmpFile.exists()) {
                Log.verbose(FileUtils.class, tmpFile.delete() + ",delete:" + tmpFile.getPath());
            }
        }

        Log.debug(FileUtils.class, "save file error:" + p_fileURL);
        return false;
    }

    /**
     * Picks a DCIM subfolder by case-insensitive brand, then manufacturer: Sony uses 100ANDRO,
     * Meizu the DCIM root itself, Sharp 101SHARP, and all others Camera. The folder is created if
     * missing and returned without a trailing separator.
     */
    public static String getCameraPhotoDir() {
        String pCameraPhotoDir;

        if (Build.BRAND.equalsIgnoreCase("sony")) {
            pCameraPhotoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath()
                    + File.separator
                    + "100ANDRO";
        } else if (Build.BRAND.equalsIgnoreCase("meizu")) {
            pCameraPhotoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath();
        } else if (Build.MANUFACTURER.equalsIgnoreCase("SHARP")) {
            pCameraPhotoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath()
                    + File.separator
                    + "101SHARP";
        } else {
            pCameraPhotoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath()
                    + File.separator
                    + "Camera";
        }

        return ensureDirectory(pCameraPhotoDir);
    }

    public static void deleteMediaFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            // Also removes the MediaStore image row whose DATA column equals the deleted path.
            WFApp.a().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{filePath});

            String _dir = file.getParent();
            // The match runs on the parent string, which has no trailing slash.
            // "/sdcard/DCIM/App/x.jpg" triggers a notify, but files directly in DCIM or under any
            // folder starting with "DCIM/Camera" do not.
            if (_dir != null && _dir.contains("/DCIM/") && !_dir.contains("/DCIM/Camera")) {
                Log.verbose(FileUtils.class, "start scan gallery");
                CommonUtils.notifyImageAdded(WFApp.a(), new String[]{filePath}, false);
            }
        }
    }

    /**
     * Replaces the file's content with msg in the default charset. The parent folder must already
     * exist, and errors are only printed.
     */
    public static void writeTextFile(String filePath, String msg) {
        FileOutputStream pFileOutputStream;
        try {
            pFileOutputStream = new FileOutputStream(filePath);
            pFileOutputStream.write(msg.getBytes());
            pFileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same brand choice as getCameraPhotoDir, except that Meizu uses DCIM/Video and Sharp uses
     * 100SHARP.
     */
    public static String getCameraVideoDir() {
        String pCameraVideoDir;

        if (Build.BRAND.equalsIgnoreCase("sony")) {
            pCameraVideoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "100ANDRO";
        } else if (Build.BRAND.equalsIgnoreCase("meizu")) {
            pCameraVideoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Video";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("SHARP")) {
            pCameraVideoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "100SHARP";
        } else {
            pCameraVideoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera";
        }

        return ensureDirectory(pCameraVideoDir);
    }

    public static String toFileUrl(String path) {
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }

        return path;
    }

    /**
     * Moves each file by rename into the new folder. After each successful move it notifies the
     * old path with false and the new path with true. Subfolders are handled by recursion as they
     * are met. The result is only the final delete of the old folder, which fails if any file or
     * subfolder was left behind.
     */
    private static boolean moveDirectory(String p_oldFolder, String p_newFolder) {
        boolean _isSuccess = false;
        File _f_old_dir = new File(p_oldFolder);

        if (_f_old_dir.exists() && _f_old_dir.isDirectory()) {

            File _f_new_dir = new File(p_newFolder);
            if (!_f_new_dir.exists()) {
                _f_new_dir.mkdirs();
            }

            File[] _files = _f_old_dir.listFiles();
            for (File _file : _files) {
                if (_file.isFile()) {
                    String _old = _file.getAbsolutePath();
                    // _new is the destination folder, not a file; the name is appended when
                    // _f_newFile is built.
                    String _new = _f_new_dir.getAbsolutePath();
                    // move,old +file ---> new +file
                    File _f_oldFile = new File(_old);
                    if (_f_oldFile.exists() && _f_oldFile.isFile()) {
                        // 创建目标文件夹
                        File _f_newFolder = new File(_new);
                        if (!_f_newFolder.exists()) {
                            _f_newFolder.mkdirs();
                        }

                        File _f_newFile = new File(_new + File.separator + _f_oldFile.getName());
                        boolean _isMoveSuccess = _f_oldFile.renameTo(_f_newFile);
                        if (_isMoveSuccess) {
                            CommonUtils.notifyImageAdded(WFApp.a(), new String[]{_old}, false);
                            CommonUtils.notifyImageAdded(WFApp.a(), new String[]{_new + File.separator + _f_oldFile.getName()}, true);
                        }
                    }

                } else if (_file.isDirectory()) {
                    moveDirectory(_file.getAbsolutePath(), _f_new_dir.getAbsolutePath() + File.separator + _file.getName());
                }
            }
            _isSuccess = _f_old_dir.delete();
        }

        return _isSuccess;
    }

    public static String getImageDir() {
        // For example, main "App" and prefix "Ap" give "<DCIM>/App/Ap_Image/".
        return ensureDirectory(getDcimRootPath() + mainFolder + "/" + filePrefix + "_Image/");
    }

    /**
     * The path is returned as given, whether or not mkdirs succeeded.
     */
    private static String ensureDirectory(String p_path) {
        File _f = new File(p_path);
        if (!_f.exists()) {
            _f.mkdirs();
        }

        return p_path;
    }

    public static String getVideoDir() {
        return ensureDirectory(getDcimRootPath() + mainFolder + "/" + filePrefix + "_Video/");
    }

    /**
     * Creates everything before the last '/'. For example, "/a/b/c.txt" ensures "/a/b". It returns
     * false for null or empty input, for "/c.txt" (parent ""), and when mkdirs fails. A path with
     * no '/' makes substring throw.
     */
    private static boolean ensureParentDirectory(String p_path) {
        boolean isExistedDirectory = false;

        String pParentPath = null;
        if (TextUtils.isEmpty(p_path) == false) {
            pParentPath = p_path.substring(0, p_path.lastIndexOf("/"));
        }

        if (!TextUtils.isEmpty(pParentPath)) {
            File _f = new File(pParentPath);

            if (!_f.exists()) {
                isExistedDirectory = _f.mkdirs();
            } else {
                isExistedDirectory = true;
            }
        }

        return isExistedDirectory;
    }

    /**
     * Same folder as getVideoDir, but returned without the trailing slash.
     */
    public static String getVideoFolder() {
        return ensureDirectory(getDcimRootPath() + mainFolder + "/" + filePrefix + "_Video");
    }

    public static String getPortraitDir() {
        return ensureDirectory(getDcimRootPath() + mainFolder + "/" + filePrefix + "_Portrait/");
    }

    /**
     * Returned without a trailing slash, unlike getPortraitDir.
     */
    public static String getVideoIconDir() {
        return ensureDirectory(getDcimRootPath() + mainFolder + "/" + filePrefix + "_VideoIcon");
    }

    public static String getLogDir() {
        return ensureDirectory(getFilesDirPath() + "log/");
    }

    public static String getFontDir() {
        return ensureDirectory(getFilesDirPath() + "font/");
    }

    public static String getMagTempDir() {
        return ensureDirectory(getFilesDirPath() + "mag_temp/");
    }

    public static String getStarTempDir() {
        return ensureDirectory(getFilesDirPath() + "star_temp/");
    }

    public static String getPortraitTempDir() {
        return ensureDirectory(getFilesDirPath() + "portrait_temp/");
    }

    public static String getUserDir() {
        return ensureDirectory(getFilesDirPath() + "user/");
    }

    public static String getAlbumDir() {
        return ensureDirectory(getFilesDirPath() + "book/album/");
    }

    public static String getMagazineDir() {
        return ensureDirectory(getFilesDirPath() + "book/magazine/");
    }

    public static String getExploreDir() {
        return ensureDirectory(getFilesDirPath() + "book/explore/");
    }

    public static String getAttachDir() {
        return ensureDirectory(getFilesDirPath() + "book/attach/");
    }

    public static String getDockDir() {
        return ensureDirectory(getFilesDirPath() + "dock/");
    }

    /**
     * The first call stores the current time in the "data" preferences. Later calls compare
     * against it, and once more than 604800000 ms (seven days) have passed they empty the internal
     * cache and star_temp folders and store a new time. The stored value is therefore the last
     * clear, not the last open.
     */
    public static void clearExpiredCache() {
        long pLastOpenAppTime = WFApp.a().getSharedPreferences("data", Context.MODE_PRIVATE).getLong("openAppTime", 0);
        if (pLastOpenAppTime == 0) {
            WFApp.a().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putLong("openAppTime", System.currentTimeMillis()).commit();
        } else {
            if (System.currentTimeMillis() - pLastOpenAppTime > 7 * 24 * 60 * 60 * 1000) {
                clearDirectory(getInternalCacheDirPath());
                clearDirectory(getStarTempDir());
                WFApp.a().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putLong("openAppTime", System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * Moves <external root>/Fiedora into <DCIM>/Fiedora. It does nothing if the old folder is
     * missing or is not a directory.
     */
    public static void migrateLegacyFolder() {
        String _oldFolder = getExternalRootPath() + "Fiedora";
        String _newFolder = getDcimRootPath() + "Fiedora";

        moveDirectory(_oldFolder, _newFolder);
    }

    /**
     * Internal cache path with a trailing separator, or "" on error. getCacheDir2 exposes it
     * publicly.
     */
    private static String getInternalCacheDirPath() {
        String pInternalCacheDirPath = "";
        try {
            pInternalCacheDirPath = WFApp.a().getCacheDir().getPath() + File.separator;
        } catch (Exception e) {
        }

        return pInternalCacheDirPath;
    }

    private static String getExternalRootPath() {
        String pExternalRootPath = "";
        try {
            // Root of shared external storage with a trailing separator, or "" if the call throws.
            pExternalRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
        } catch (Exception e) {
        }

        return pExternalRootPath;
    }

    /**
     * Public DCIM path with a trailing separator, or "" on error. Every DCIM-based getter prefixes
     * it.
     */
    private static String getDcimRootPath() {
        String pDcimRootPath = "";
        try {
            pDcimRootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator;
        } catch (Exception e) {
        }

        return pDcimRootPath;
    }
}
