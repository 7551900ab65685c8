/*
 * Runs a native beauty filter (blur and white levels) over photos and writes each result as a
 * separate JPEG. New files are registered with the media store and BitmapSaver is signalled. Three
 * entry points lead to the same processBeauty step: process works on a bitmap the task already
 * holds, saveAndProcess first writes raw JPEG bytes to disk and decodes a reduced copy, and
 * enqueue hands existing files to a background thread that drains a bounded queue. Before
 * filtering, the image is shrunk so its shorter side stays within the task size, capped at 1.8
 * times the screen width when a foreground activity is known. One shared instance holds the queue,
 * the worker reference and the decoder.
 */
package com.galnovio.wonderfie.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public final class ImageProcessor {
    /**
     * Created on the first getInstance call and then reused, so every caller shares its queue and
     * worker.
     */
    private static ImageProcessor instance;
    private BeautyJni beauty = new BeautyJni();

    /**
     * Pending file tasks for the worker; put blocks once 100 tasks are waiting.
     */
    ArrayBlockingQueue<ImageTask> queue = new ArrayBlockingQueue<ImageTask>(100);
    /**
     * Non-null while a drain thread runs; the thread clears it when the queue is empty, so the
     * next enqueue starts a new one.
     */
    Thread worker = null;

    /**
     * Loads originals for queued tasks at a requested size, configured for ARGB_8888 output.
     */
    ImageHelper decoder;

    /**
     * Multiplier on screen width that caps the shorter side of an image before filtering; with a
     * 1080-pixel-wide screen the cap is 1944.
     */
    private float scaleFactor = 1.8f;

    private ImageProcessor() {
        decoder = new ImageHelper(Bitmap.Config.ARGB_8888);
    }

    /**
     * Scales so the shorter side becomes maxSize and the aspect ratio is kept: the factor is the
     * shorter side divided by maxSize, and both sides are divided by it and rounded up. For
     * 2000×3000 and maxSize 1000 the factor is 2 and the result is 1000×1500. A square image takes
     * the height branch with the same outcome, and a shorter side below maxSize gives a factor
     * under 1, which enlarges the image.
     */
    private static Bitmap scaleBitmap(Bitmap src, int maxSize) {
        float factor;
        if (src.getWidth() < src.getHeight()) {
            factor = (float) src.getWidth() / maxSize;
        } else {
            factor = (float) src.getHeight() / maxSize;
        }
        int targetWidth = (int) Math.ceil(src.getWidth() / factor);
        int targetHeight = (int) Math.ceil(src.getHeight() / factor);
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, false);
    }

    /**
     * Same target arithmetic as scaleBitmap but on the bounds in options, so options must already
     * hold outWidth and outHeight; the target is handed to BitmapUtils.decodeSampledBitmap, which
     * decodes from the file rather than from a bitmap in memory.
     */
    private static Bitmap decodeScaled(File file, BitmapFactory.Options options, int reqSize) throws FileNotFoundException {
        float factor;
        if (options.outWidth < options.outHeight) {
            factor = (float) options.outWidth / reqSize;
        } else {
            factor = (float) options.outHeight / reqSize;
        }
        int targetWidth = (int) Math.ceil(options.outWidth / factor);
        int targetHeight = (int) Math.ceil(options.outHeight / factor);
        return BitmapUtils.decodeSampledBitmap(file, targetWidth, targetHeight);
    }

    /**
     * Lazily creates the shared instance on first call.
     */
    public static ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    /**
     * Writes the EXIF orientation code for a clockwise rotation of 90, 180 or 270 degrees; any
     * other value sets no tag, but the attributes are still saved. Errors are only logged.
     */
    private static void setExifOrientation(String fileName, int degrees) {
        try {
            ExifInterface ri = new ExifInterface(fileName);
            if (degrees == 90) {
                ri.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            } else if (degrees == 180) {
                ri.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
            } else if (degrees == 270) {
                ri.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
            }
            ri.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters the task's bitmap and saves the result as a new JPEG; when both levels are zero it
     * does nothing and no processed file is made. The bitmap is copied into an OpenCV Mat,
     * BeautyJni writes the filtered image into a second Mat addressed by its native pointer, and
     * the output bitmap is sized from that Mat's columns and rows.
     */
    final void processBeauty(ImageTask imageTask) {
        int white = imageTask.getWhiteLevel();
        int blur = imageTask.getBlurLevel();
        if (white != 0 || blur != 0) {
            BeautyJni beautyJni = beauty;
            Bitmap input = imageTask.getBitmap();
            Mat mBgraMat = new Mat();
            Utils.bitmapToMat(input, mBgraMat);
            Mat mHSVMat = new Mat();
            beautyJni.beautySkin(mBgraMat.nativeObj, mHSVMat.nativeObj, blur, white, 0);
            Bitmap result = Bitmap.createBitmap(mHSVMat.cols(), mHSVMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mHSVMat, result);
            // Both Mats hold native memory, so they are released once their pixels have been
            // copied into result.
            mHSVMat.release();
            mBgraMat.release();

            // save in new file
            String processedPath = imageTask.getOrCreateProcessedPath();
            try {
                BitmapUtils.saveAsJpeg(result, processedPath, imageTask.getJpegQuality());
                // Rotation -1 means none was set, and 0 needs no tag.
                if (imageTask.getRotation() != -1 && imageTask.getRotation() != 0) {
                    setExifOrientation(processedPath, imageTask.getRotation());
                }
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{processedPath}, true);
                BitmapSaver.notifyChanged();
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file, so callers that check for the processed file do
                // not treat a failed save as success.
                new File(processedPath).delete();
            }
        }
    }

    /**
     * Saves the in-memory bitmap as the original when asked, then, when beautify is on, shrinks
     * and filters it. The save comes first because the shrink step recycles the full-size bitmap.
     */
    public final void process(ImageTask imageTask) {
        // persist original
        if (imageTask.isSaveOriginal()) {
            Bitmap srcBitmap = imageTask.getBitmap();
            String originalPath = imageTask.getOrCreateOriginalPath();
            // Uses the task's original quality (100 by default), not the processed JPEG quality.
            int quality = imageTask.getQuality();
            try {
                BitmapUtils.saveAsJpeg(srcBitmap, originalPath, quality);
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{originalPath}, true);
                BitmapSaver.notifyChanged();
            } catch (IOException e) {
                // A failed save of the original is only logged; filtering below still runs.
                e.printStackTrace();
            }
        }
        if (imageTask.isBeautify()) {
            // Called for its side effect of creating the static stack that getTopActivity reads;
            // without it that stack is null and getTopActivity returns null.
            ActivityStack.getInstance();
            BaseActivity activity = ActivityStack.getTopActivity();
            // Without a foreground activity there is no screen width, so the bitmap is filtered at
            // full size.
            if (activity != null) {
                Bitmap input = imageTask.getBitmap();
                int screenWidth = SystemUtils.getScreenWidth(activity);
                try {
                    int maxPixels = imageTask.getSize();
                    // The limit is the smaller of the task size and 1.8 times the screen width;
                    // for size 2000 on a 1080-pixel-wide screen it becomes 1944.
                    if (maxPixels > screenWidth * scaleFactor) {
                        maxPixels = (int) (screenWidth * scaleFactor);
                    }
                    boolean needReSize = false;
                    // Only a shorter side above the limit triggers a resize; a square bitmap
                    // matches neither branch and keeps its size.
                    if (input.getWidth() < input.getHeight() && input.getWidth() > maxPixels) {
                        needReSize = true;
                    } else if (input.getWidth() > input.getHeight() && input.getHeight() > maxPixels) {
                        needReSize = true;
                    }
                    if (needReSize) {
                        // scale
                        Bitmap result = scaleBitmap(input, maxPixels);
                        imageTask.setBitmap(result);
                        // The task now holds the scaled copy, so the full-size bitmap is recycled
                        // at once to free memory before the filter allocates its Mats.
                        input.recycle();
                        System.gc();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    try {
                        // scale
                        Bitmap result = scaleBitmap(input, screenWidth);
                        imageTask.setBitmap(result);
                        input.recycle();
                        System.gc();
                    } catch (OutOfMemoryError e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Filtering errors are only logged, so a failure leaves at most the original on disk.
            try {
                // process
                processBeauty(imageTask);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the captured JPEG bytes to the original path whether or not the original is to be
     * kept, because the beauty step decodes from that file. A kept original gets the EXIF rotation
     * and is registered with the media store; when beautify is on, a reduced bitmap is decoded and
     * filtered.
     */
    public final void saveAndProcess(ImageTask imageTask, byte[] data) {
        try {
            // getOrCreateOriginalPath generates a name when none was set, which gives the later
            // getOriginalPath calls a non-null path.
            File captured = new File(imageTask.getOrCreateOriginalPath());
            FileOutputStream fos = new FileOutputStream(captured);
            fos.write(data, 0, data.length);
            fos.flush();
            fos.close();
            if (imageTask.isSaveOriginal()) {
                // Rotation -1 means unset, and 0 needs no tag.
                if (imageTask.getRotation() != -1 && imageTask.getRotation() != 0) {
                    setExifOrientation(imageTask.getOriginalPath(), imageTask.getRotation());
                }
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{imageTask.getOriginalPath()}, true);
                BitmapSaver.notifyChanged();
            }
            if (imageTask.isBeautify()) {
                ActivityStack.getInstance();
                BaseActivity activity = ActivityStack.getTopActivity();
                if (activity != null) {
                    int screenWidth = SystemUtils.getScreenWidth(activity);
                    // scale
                    try {
                        // Reads only the image bounds, so the size can be planned without decoding
                        // pixels.
                        BitmapFactory.Options options = BitmapUtils.decodeFileBounds(captured);
                        int maxPixels = imageTask.getSize();
                        if (maxPixels > screenWidth * scaleFactor) {
                            maxPixels = (int) (screenWidth * scaleFactor);
                        }
                        // Also caps the limit at the file's shorter side, so the decode never asks
                        // for more than the image holds. For a 3000×4000 file with size 1500 on a
                        // 1080-wide screen the limit is 1500 and the decode target is 1500×2000; a
                        // square file matches neither branch.
                        if (options.outWidth < options.outHeight && options.outWidth < maxPixels) {
                            maxPixels = options.outWidth;
                        } else if (options.outWidth > options.outHeight && options.outHeight < maxPixels) {
                            maxPixels = options.outHeight;
                        }
                        Bitmap bitmap = decodeScaled(captured, options, maxPixels);
                        imageTask.setBitmap(bitmap);
                        System.gc();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            // Re-reads the bounds and asks for a shorter side equal to the screen
                            // width.
                            BitmapFactory.Options options = BitmapUtils.decodeFileBounds(captured);
                            Bitmap bitmap = decodeScaled(captured, options, screenWidth);
                            imageTask.setBitmap(bitmap);
                            System.gc();
                        } catch (OutOfMemoryError outOfMemoryError) {
                            outOfMemoryError.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Any failure here is logged, and the cleanup check below still runs.
                try {
                    processBeauty(imageTask);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Once a processed file exists, the temporary original is removed when the process
                // exits, not straight away.
                if (!imageTask.isSaveOriginal() && new File(imageTask.getOrCreateProcessedPath()).exists()) {
                    captured.deleteOnExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a task for an existing image file and starts a drain thread if none is running; width
     * and height become the task's size and maxSize limits. The call blocks while 100 tasks are
     * queued, and if it is interrupted the task is dropped and only logged.
     */
    public final void enqueue(String path, int width, int height) {
        final ImageTask imageTask = new ImageTask(path, width, height);
        try {
            this.queue.put(imageTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // poll returns null on an empty queue, which ends the loop instead of waiting
                    // for more tasks.
                    while (true) {
                        ImageTask imageTask = queue.poll();
                        if (imageTask == null) {
                            break;
                        }
                        if (imageTask.isBeautify()) {
                            boolean processed = false;
                            try {
                                File originalFile = new File(imageTask.getOriginalPath());
                                // scale
                                int targetWidth;
                                int targetHeight;

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                // With inJustDecodeBounds set, only outWidth and outHeight are
                                // filled and no pixels are decoded; a missing file raises
                                // FileNotFoundException, which is caught below.
                                BitmapFactory.decodeStream(new FileInputStream(originalFile), null, options);

                                // The shorter side is set to the smaller of size and maxSize times
                                // 1.8, rounded up, and the other side follows the aspect ratio:
                                // landscape fixes the height, while portrait and square fix the
                                // width. For a 3600×2700 file with size 1000 and maxSize 1200, the
                                // height is 1800, the factor 1.5 and the width 2400.
                                if (options.outWidth > options.outHeight) {
                                    if (imageTask.getSize() < imageTask.getMaxSize()) {
                                        targetHeight = (int) Math.ceil(imageTask.getSize() * 1.8);
                                        float factor = (float) options.outHeight / targetHeight;
                                        targetWidth = (int) Math.ceil(options.outWidth / factor);
                                    } else {
                                        targetHeight = (int) Math.ceil(imageTask.getMaxSize() * 1.8);
                                        float factor = (float) options.outHeight / targetHeight;
                                        targetWidth = (int) Math.ceil(options.outWidth / factor);
                                    }
                                } else {
                                    if (imageTask.getSize() < imageTask.getMaxSize()) {
                                        targetWidth = (int) Math.ceil(imageTask.getSize() * 1.8);
                                        float factor = (float) options.outWidth / targetWidth;
                                        targetHeight = (int) Math.ceil(options.outHeight / factor);
                                    } else {
                                        targetWidth = (int) Math.ceil(imageTask.getMaxSize() * 1.8);
                                        float factor = (float) options.outWidth / targetWidth;
                                        targetHeight = (int) Math.ceil(options.outHeight / factor);
                                    }
                                }

                                    // The decoded bitmap replaces whatever the task held and
                                    // becomes the input to processBeauty.
                                    Bitmap bitmap = decoder
                                        .loadBitmap(originalFile, new ImageSize(targetWidth, targetHeight));
                                imageTask.setBitmap(bitmap);
                                // process
                                ImageProcessor.this.processBeauty(imageTask);
                                // Success is judged by the processed file on disk, since
                                // processBeauty reports failures only through logs.
                                processed = new File(imageTask.getOrCreateProcessedPath()).exists();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The original is deleted only when a processed file was written and
                            // keeping it is switched off.
                            if (!imageTask.isSaveOriginal() && processed) {
                                FileUtils.deleteMediaFile(imageTask.getOriginalPath());
                            } else {
                                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{imageTask.getOriginalPath()}, true);
                            }
                        } else {
                            // Without beautify, the file is only registered with the media store.
                            CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{imageTask.getOriginalPath()}, true);
                        }
                    }
                    // Signalled once per drain, after the queue is empty, rather than once per
                    // task.
                    BitmapSaver.notifyChanged();
                    // Cleared so the next enqueue starts a fresh thread.
                    worker = null;
                }
            });
            worker.start();
        }

    }
}
