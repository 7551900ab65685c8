/*
 * Collects device facts into a text file device.txt under a TorroDor folder on external storage:
 * Build fields, the OpenGL ES version, the Android release, the CPU ABI, a library version, camera
 * megapixels and the raw /proc/cpuinfo text. writeDeviceInfo is the entry point. It first rewrites
 * the file from scratch with the core fields, then adds each later section through appendToFile.
 * appendToFile reads the whole file back with readFile and writes it out again with the new text
 * on the end. Most failures are caught and dropped at each step, so a run can leave a partial
 * file.
 */
package com.torrodor.device2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.torrodor.camera.CameraHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;

@SuppressWarnings("SpellCheckingInspection")
public final class DeviceInfo {

    /**
     * These Build values are read once, when the class is initialised, and are only exposed here;
     * writeDeviceInfo reads Build directly.
     */
    public static final String board = android.os.Build.BOARD;
    public static final String brand = android.os.Build.BRAND;
    public static final String cpuAbi = android.os.Build.CPU_ABI;
    public static final String device = android.os.Build.DEVICE;
    public static final String display = android.os.Build.DISPLAY;
    public static final String fingerprint = android.os.Build.FINGERPRINT;
    public static final String host = android.os.Build.HOST;
    public static final String buildId = android.os.Build.ID;
    public static final String manufacturer = android.os.Build.MANUFACTURER;
    public static final String model = android.os.Build.MODEL;
    public static final String product = android.os.Build.PRODUCT;
    public static final String tags = android.os.Build.TAGS;
    public static final String type = android.os.Build.TYPE;
    public static final String user = android.os.Build.USER;
    public static final String androidVersion = android.os.Build.VERSION.RELEASE;

    private static final File storageDir = Environment.getExternalStorageDirectory();
    /**
     * The format puts a "/" before the storage path and "/TorroDor" after it, so a storage path of
     * /storage/emulated/0 gives "//storage/emulated/0/TorroDor".
     */
    private static final String appDir = String.format("/%s/%s", storageDir, "TorroDor");
    private static final String deviceFilePath = appDir + File.separator + "device.txt";

    /**
     * Returns an empty string when /proc/cpuinfo is absent, and only the lines read so far if an
     * IOException stops the loop.
     */
    private static String readCpuInfo() {
        StringBuffer sb = new StringBuffer();
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Uses the default locale with at most two decimals, so 8.0f gives "8" and 12.345f gives
     * "12.35" in an English locale.
     */
    private static String formatMegapixels(float megapixels) {
        NumberFormat nFormat = NumberFormat.getInstance();
        nFormat.setMaximumFractionDigits(2);
        return nFormat.format(megapixels);
    }

    /**
     * Each line is re-terminated with "\n", so a file ending "Library Version :1.0" with no final
     * newline comes back as "Library Version :1.0\n". A missing file fails in the constructor and
     * yields "".
     */
    private static String readFile(File file) {

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "utf-8"));

            String line;

            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");

        } catch (Exception e) {

            new StringBuilder("File read failed: ").append(e.toString());

        } finally {

            try {

                reader.close();

            } catch (Exception e) {

                new StringBuilder("File read failed: ").append(e.toString());

            }

        }

        return sb.toString();

    }

    /**
     * Order matters: the core block must replace the file before the camera and CPU sections are
     * appended, or old content would stay in front.
     */
    public static void writeDeviceInfo(Activity activity) {

        try {

            new StringBuilder("品牌名稱(brand):").append(android.os.Build.BRAND);
            new StringBuilder("型號(model):").append(android.os.Build.MODEL);
            new StringBuilder("製造商(manufacturer):").append(android.os.Build.MANUFACTURER);

            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo ci = am.getDeviceConfigurationInfo();
            new StringBuilder("open gl es :").append(ci.reqGlEsVersion);
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00030001 (ES 3.1)
            // is written as "30001".
            String openGlesString = Integer.toHexString(ci.reqGlEsVersion);

            String deviceInfo = "";
            deviceInfo = deviceInfo + "Brand:" + android.os.Build.BRAND;
            deviceInfo = deviceInfo + "\nModel:" + android.os.Build.MODEL;
            deviceInfo = deviceInfo + "\nManufacturer:" + android.os.Build.MANUFACTURER;

            deviceInfo = deviceInfo + "\nOpenGL ES :" + openGlesString;
            deviceInfo = deviceInfo + "\nAndroid Version :" + android.os.Build.VERSION.RELEASE;
            deviceInfo = deviceInfo + "\nCPU ABI :" + android.os.Build.CPU_ABI;
            deviceInfo = deviceInfo + "\nLibrary Version :" + getLibraryVersion(activity);

            try {

                File deviceFileDir = new File(deviceFilePath);

                // An existing file is deleted and then recreated by the stream below. Otherwise
                // the parent folders are made first, so the stream has somewhere to create the
                // file.
                if (deviceFileDir.exists()) {
                    deviceFileDir.delete();
                } else {
                    deviceFileDir.getParentFile().mkdirs();
                    deviceFileDir.createNewFile();
                }

                // FileOutputStream truncates the file, so only this run's core block remains
                // before the appends.
                FileOutputStream stream = new FileOutputStream(deviceFileDir);
                OutputStreamWriter writer = new OutputStreamWriter(stream);

                writer.append(deviceInfo);
                writer.close();
                stream.close();

            } catch (IOException e) {
                new StringBuilder("File write failed: ").append(e.toString());
            } catch (Exception e) {
                new StringBuilder("File write failed: ").append(e.toString());
            }

            // Camera megapixels are added only on API 18 and above. Each line lands on a new line
            // because appendToFile's re-read adds a newline after the previous last line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                float frontCameraMegapixels = CameraHelper.getFrontCameraMegapixels();

                float rearCameraMegapixels = CameraHelper.getBackCameraMegapixels();

                deviceInfo = "Front Camera :" + formatMegapixels(frontCameraMegapixels) + " (Megapixel)";
                appendToFile(deviceInfo);

                deviceInfo = "Back Camera :" + formatMegapixels(rearCameraMegapixels) + " (Megapixel)";
                appendToFile(deviceInfo);

            }

        } catch (RuntimeException e) {
            // A runtime failure here skips the remaining file and camera steps. The CPU section
            // below is outside this try, so it is still appended.
            e.printStackTrace();
        }

        // CPU get
        String cpuInfoBody = readCpuInfo();
        // The CPU text already ends with "\n" per line; an empty result still rewrites the file
        // unchanged.
        appendToFile(cpuInfoBody);

    }

    /**
     * Rewrites the whole file as its old text, as normalised by readFile, followed by the
     * argument, so each call costs a full read and write.
     */
    public static void appendToFile(String string) {

        try {

            File deviceFileDir = new File(deviceFilePath);
            deviceFileDir.getParentFile().mkdirs();
            // When the file does not exist yet, this returns "" and the stream below creates the
            // file containing only the new string.
            String tempString = readFile(deviceFileDir);
            FileOutputStream stream = new FileOutputStream(deviceFileDir);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            tempString = tempString + string;
            writer.append(tempString);
            writer.close();
            stream.close();

        } catch (Exception e) {

            new StringBuilder("File write failed: ").append(e.toString());

        }

    }

    // Parsing library version from text
    private static String getLibraryVersion(Activity activity) {

        StringBuffer versionString = null;

        AssetManager assetManager = activity.getAssets();
        InputStream inputStream;
        BufferedReader bufferedReader = null;

        try {

            // If the asset cannot be opened, versionString stays null and the package version is
            // used instead. A read error after opening returns the lines gathered so far.
            inputStream = assetManager.open("GW_Ver.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            versionString = new StringBuffer();
            String aLine;
            while ((aLine = bufferedReader.readLine()) != null) {
                versionString.append(aLine + "\n");
            }
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every occurrence of "library" is removed, so an asset line "library 2.1" becomes "
        // 2.1\n".
        if (versionString != null)
            return versionString.toString().replace("library", "");
        else {

            // Stays "0" only when the package manager cannot find this app's own package.
            String apkVersion = "0";

            try {

                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                apkVersion = packageInfo.versionName;

            } catch (final PackageManager.NameNotFoundException ignored) {
            }

            return apkVersion;

        }

    }

}
