/*
 * Keeps the files of each step of an interactive cut-out session in one directory, so the user can
 * undo and redo. Step N has bitmap_N.png, an optional mask_N.png (an OpenCV Mat written with
 * Imgcodecs), an optional dash_N.png and a landmarks_N text file. saveStep advances currentIndex
 * and makes it the newest step, and undo and redo move currentIndex between 0 and latestIndex. The
 * load and path methods read the files of currentIndex. Static helpers find and delete whole
 * session folders under the app's files directory; each folder is named after an image's base
 * name, and its filename.txt records the saved image path.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galnovio.graphlibray.jni.NativeBase;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public final class GrabCutSession extends NativeBase {

    /**
     * These format strings take the step number. The directory is joined to the file name
     * directly, so it must end with a path separator.
     */
    private String bitmapPathPattern;
    private String maskPathPattern;
    private String dashPathPattern;

    public interface StepListener {
        void onStep();
    }

    /**
     * latestIndex is the newest step redo can reach. Undo and redo keep currentIndex between 0 and
     * latestIndex.
     */
    private int latestIndex = 0;
    private int currentIndex = 0;
    private String directory;

    /**
     * Notified at the end of saveStep, after all files of the new step are written.
     */
    private StepListener listener;

    // 结合组件，把抠图产生的中间变量缓存起来
    public GrabCutSession(String directory) {
        this.directory = directory;
        // Creates the session folder and any missing parents so later writes have a place to go. A
        // failed mkdirs is not reported.
        File directoryObj = new File(directory);
        if (!directoryObj.exists()) {
            directoryObj.mkdirs();
        }

        bitmapPathPattern = this.directory + "bitmap_%d.png";
        maskPathPattern = this.directory + "mask_%d.png";
        dashPathPattern = this.directory + "dash_%d.png";
    }

    /**
     * 删除没有对应图片的抠图缓存
     */
    public static void removeOrphanSessions(Context context) {
        // Each subdirectory of the root is a session named after a portrait, and it is removed
        // when portraitDir + name + ".png" no longer exists. Plain files in the root are left
        // alone, and so is a missing root, for which listFiles gives null.
        File rootDir = new File(getRootDir(context));
        File[] orphans = rootDir.listFiles();
        String portraitDir = FileUtils.getPortraitDir();

        if (orphans != null) {
            for (File orphan : orphans) {
                if (orphan.isDirectory()) {
                    File portrait = new File(portraitDir + orphan.getName() + ".png");
                    if (!portrait.exists()) {
                        com.galnovio.graphlibray.util.FileUtils.deleteRecursive(orphan);
                    }
                }
            }
        }
    }

    // 会话是否已经保存：filename.txt 存在，该文件的内容指向的文件存在
    public static boolean hasSavedSession(Context context, String filename) {
        // The session folder comes from the image's base name, so /x/photo.png leads to
        // <root>photo/filename.txt. That file must hold a non-empty path to a file that still
        // exists.
        String sessionName = getSessionName(filename);
        String path = getRootDir(context) + sessionName + "/filename.txt";
        File file = new File(path);
        if (file.exists()) {
            filename = FileUtils.readTextFile(path, true);
            return !TextUtils.isEmpty(filename) && new File(filename).exists();
        } else {
            return false;
        }
    }

    private static String getRootDir(Context context) {
        return context.getFilesDir() + "/grubcut/";
    }

    /**
     * Strips the folder and the last extension, so "/a/b/img.v2.png" gives "img.v2". A null or
     * empty path gives an empty name.
     */
    public static String getSessionName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        File file = new File(path);
        String filename = file.getName();
        int index = filename.lastIndexOf(".");

        return filename.substring(0, index);
    }

    public static void deleteSession(String filename) {
        String sessionName = getSessionName(filename);
        // The session folder is under the app's root directory, as getRootDir gives it.
        File dir = new File(getRootDir(WFApp.getInstance()) + sessionName);
        com.galnovio.graphlibray.util.FileUtils.deleteRecursive(dir, false);
    }

    // 读取当前步骤的bitmap
    public final Bitmap loadCurrentBitmap() {
        try {
            String path = String.format(bitmapPathPattern, currentIndex);
            Bitmap temp = BitmapFactory.decodeFile(path);
            // A decode failure returns null, which is passed on to the caller.
            // The copy is mutable so callers can draw on it.
            if (temp == null) {
                return null;
            }
            Bitmap copy = temp.copy(Bitmap.Config.ARGB_8888, true);
            com.galnovio.graphlibray.util.FileUtils.recycleBitmap(temp);
            return copy;
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        }
    }

    /**
     * Jumps to a step and makes it the newest, so redo is unavailable until another step is saved.
     */
    public final void setCurrentIndex(int index) {
        currentIndex = index;
        latestIndex = currentIndex;
    }

    public final void saveStep(Bitmap bitmap, Mat mask, Bitmap dash) {
        // Saving after an undo drops the redo branch. At step 3 with latestIndex 5, the new files
        // become step 4 and latestIndex becomes 4; the old step 4 files are overwritten and the
        // step 5 files stay on disk.
        currentIndex++;
        latestIndex = currentIndex;
        // A failed PNG write is only logged, and the index has already advanced.
        try {
            BitmapUtils.saveAsPng(bitmap, String.format(bitmapPathPattern, currentIndex));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mask != null) {
            // 保存opencv mat
            Imgcodecs.imwrite(String.format(maskPathPattern, currentIndex), mask);
        } else {
            // Without a mask, any file left at this index from an earlier branch is removed, so
            // the step cannot load a stale mask.
            File file = new File(String.format(maskPathPattern, currentIndex));
            if (file.exists()) {
                file.delete();
            }
        }
        if (dash != null) {
            try {
                BitmapUtils.saveAsPng(dash, String.format(dashPathPattern, currentIndex));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The dash file is handled the same way as the mask.
            File file = new File(String.format(dashPathPattern, currentIndex));
            if (file.exists()) {
                file.delete();
            }
        }

        if (listener != null) {
            listener.onStep();
        }
    }

    public final void setListener(StepListener listener) {
        this.listener = listener;
    }

    public final void saveName(String filename) {
        String path = directory + "filename.txt";
        FileUtils.writeTextFile(path, filename);
    }

    /**
     * Replaces the mask and dash of the current step in place. The index does not advance and the
     * listener is not called.
     */
    public final void saveResult(Mat mask, Bitmap dash) {
        if (mask != null) {
            // 保存opencv mat
            Imgcodecs.imwrite(String.format(maskPathPattern, currentIndex), mask);
        } else {
            File file = new File(String.format(maskPathPattern, currentIndex));
            if (file.exists()) {
                file.delete();
            }
        }
        if (dash != null) {
            try {
                BitmapUtils.saveAsPng(dash, String.format(dashPathPattern, currentIndex));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file = new File(String.format(dashPathPattern, currentIndex));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public final void saveLandmarks(float[] landmarks) {
        // Arrays.toString gives "[1.0, 2.5]", and dropping the brackets stores "1.0, 2.5". An
        // empty array stores an empty string, which loadLandmarks reads back as no landmarks.
        String string = Arrays.toString(landmarks);
        String list = string.substring(0, string.length() - 1)
                .substring(1);
        String path = directory + "landmarks_" + currentIndex;
        FileUtils.writeTextFile(path, list);
    }

    public final String getMaskPath() {
        return String.format(maskPathPattern, currentIndex);
    }


    /**
     * Keeps only steps 1 to max, filename.txt and org.png, and deletes everything else in the
     * folder, including every landmarks file and any bitmap_0.png. With max 2, bitmap_3.png and
     * mask_3.png are removed. File.delete removes only empty subfolders.
     */
    public final void deleteExtraFiles(int max) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= max; i++) {
            names.add(String.format("bitmap_%d.png", i));
            names.add(String.format("mask_%d.png", i));
            names.add(String.format("dash_%d.png", i));
        }
        names.add("filename.txt");
        names.add("org.png");

        File dir = new File(directory);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files) {
                if (!names.contains(child.getName())) {
                    child.delete();
                }
            }
        }
    }

    /**
     * Returns the decoded dash of the current step without copying it. The result is null when the
     * file is missing or cannot be decoded, or when memory runs out.
     */
    public final Bitmap loadDashBitmap() {
        try {
            String path = String.format(dashPathPattern, currentIndex);
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string when the session has no recorded name.
     */
    public final String getSavedName() {
        String path = directory + "filename.txt";
        if (!(new File(path)).exists()) {
            return "";
        }
        return FileUtils.readTextFile(path, true);
    }

    public final float[] loadLandmarks() {
        String array = FileUtils.readTextFile(directory + "landmarks_" + currentIndex);
        // A step without landmarks (no face found) was saved as an empty list.
        if (TextUtils.isEmpty(array) || array.trim().isEmpty()) {
            return new float[0];
        }
        // Splitting "1.0, 2.5" gives " 2.5" with a leading space, which Float.valueOf accepts
        // because it trims whitespace. Text that is not a number throws NumberFormatException to
        // the caller.
        String[] list = array.split(",");
        float[] landmarks = new float[list.length];
        for (int i = 0; i < list.length; i++) {
            landmarks[i] = Float.valueOf(list[i]);
        }
        return landmarks;
    }

    /**
     * Moves only the index. No files are read or removed, so redo can return to the same step.
     */
    public final void undo() {
        if (currentIndex == 0) {
            return;
        }
        currentIndex--;
    }

    public final void redo() {
        if (currentIndex == latestIndex) {
            return;
        }
        currentIndex++;
    }

    public final boolean canUndo() {
        return currentIndex != 0;
    }

    public final boolean canRedo() {
        return currentIndex != latestIndex;
    }

    // 通过bitmap图片的数量，获得当前可以进行多少步抠图处理
    public final int getBitmapCount() {
        File dir = new File(directory);
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains("bitmap");
            }
        });
        return names == null ? 0 : names.length;
    }

    public final String getDirectory() {
        return directory;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Deletes through deleteRecursive with false, as deleteSession does. currentIndex and
     * latestIndex keep their values.
     */
    public final void clearDirectory() {
        File dir = new File(directory);
        com.galnovio.graphlibray.util.FileUtils.deleteRecursive(dir, false);
    }
}
