/*
 * Builds a plain-text diagnostic report about the device and a recording session, then posts it to
 * a feedback address. sendReport calls collectDeviceInfo, which gathers package versions, the
 * Build class fields, /proc/cpuinfo, the core count, cpu0's frequency bounds and memory figures.
 * sendReport then appends the session values and hands the finished text to a new thread that
 * posts it through HttpWrapper. The helper readers turn most failures into a fallback value such
 * as 0, Unknown or a skipped line, so a report is still produced when part of the collection
 * fails. The core count is kept in a static field after the first positive result.
 */
package com.galnovio.media.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class ReportUtil {
	/**
	 * Cached core count; -1 means not yet computed, and any value above 0 is returned as is on
	 * later calls.
	 */
	private static int sLastCpuCoreCount = -1;
	
	/**
	 * Counts entries of /sys/devices/system/cpu whose whole name is cpu followed by one digit, so
	 * cpu0 to cpu7 gives 8 while cpufreq or cpuidle are not counted, and cpu10 does not match. If
	 * the listing fails, either as a null array or as an exception, it falls back to
	 * Runtime.availableProcessors. A result of 0 is not cached, so the next call scans again.
	 */
	private static int calcCpuCoreCount() {
		if (sLastCpuCoreCount > 0) {
			return sLastCpuCoreCount;
		}
		try {
			sLastCpuCoreCount = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return Pattern.matches("cpu[0-9]", pathname.getName());
				}
			}).length;
		} catch (Exception e) {
			sLastCpuCoreCount = Runtime.getRuntime().availableProcessors();
		}
		return sLastCpuCoreCount;
	}
	
	/**
	 * Builds the device part of the report in a fixed order: product and package lines, Build
	 * fields, CPU, then memory. The package block sits in one try, so a failure there drops the
	 * remaining package lines but the rest of the report is still produced.
	 */
	private static StringBuffer collectDeviceInfo(Context context) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("Product:RecordDemo\n");
			sb.append("appname:" + getApplicationName(context) + "\n");
			// SDKVersion carries the app's own versionCode from getVersionCode, not the platform
			// API level.
			sb.append("SDKVersion:" + getVersionCode(context) + "\n");
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				sb.append("versionName:" + versionName + "\n");
				sb.append("versionCode:" + versionCode + "\n");
			}
		} catch (Exception e) {
		}
		// Reads each declared field of Build by reflection with a null receiver, which works for
		// static fields; a field whose read or toString throws, for example one holding null, is
		// left out.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				sb.append(field.getName() + ":" + field.get(null).toString() + "\n");
			} catch (Exception e) {
			}
		}
		
		sb.append("CPU INFO:\n");
		sb.append(getCpuInfo());
		sb.append("CPU CORE NUM:").append(calcCpuCoreCount()).append("\n");
		sb.append("CPU MIN FREQ:").append(takeMinCpuFreq()).append("\n");
		sb.append("CPU MAX FREQ:").append(takeMaxCpuFreq()).append("\n");
		
		sb.append("\n\nMemory Info:\n");
		// availMem is the memory the system reports as available now, so AvailMemory is free
		// memory even though the variable is named mUseMem; formatFileSize turns the byte counts
		// into short readable sizes.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();  
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        am.getMemoryInfo(memoryInfo);  
        long mTotalMem = memoryInfo.totalMem;
        long mUseMem = memoryInfo.availMem;
        String tM = Formatter.formatFileSize(context, mTotalMem);   
        String aM = Formatter.formatFileSize(context, mUseMem);   
        sb.append("TotalMemory:").append(tM).append("\n");
        sb.append("AvailMemory:").append(aM).append("\n");
		return sb;
	}
	
	/**
	 * Returns the label the package manager reports for this app's own package, cast to String.
	 */
	private static String getApplicationName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}
	
	private static String getBugReportUrl() {
		return "https://feedback.example/gwFeedback.php";
	}
	
	/**
	 * Runs cat as a child process and reads all of its standard output; an IOException while
	 * starting it yields Unknown instead.
	 */
	private static String getCpuInfo() {
		String result = "";
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStream inputStream = process.getInputStream();
			result = getStringFromInputStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
			result = "Unknown";
		}
		return result;
	}
	
	/**
	 * Joins every line with a trailing newline, so a two-line input comes back as "a\nb\n". A read
	 * error stops early and returns what was read so far. Once the reader is created it is closed
	 * in every case, which also closes the wrapped stream.
	 */
	private static String getStringFromInputStream(InputStream a_is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(a_is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the versionCode of this package, or 0 when the package lookup fails.
	 */
	private static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Parses the first line of a file as an int. A missing file, an empty file (a null line) or
	 * non-numeric text all give 0.
	 */
	private static int readIntegerFile(String filePath) {
		int ret = 0;
        try {
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(
                        new FileInputStream(filePath)), 1000);
            String line = reader.readLine();
            reader.close();
            ret = Integer.parseInt(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * Does nothing unless the feedback address is non-empty. The report text, including device
	 * info that needs the Context and runs a shell process, is finished on the calling thread.
	 * Only the HTTP post runs on a new thread, so the caller waits for the collection but not for
	 * the network. duration is read in seconds, as timeToString treats it.
	 */
	public static void sendReport(final Context ctx, long duration, final String resolution, final float fpsAvg,
								  final int fpsMax, final int fpsMin,
			final int maxLeaveSize, boolean isFrontCam,
			final String abi, final int rotate, final String preset) {
		if(!TextUtils.isEmpty(getBugReportUrl())) {
			final StringBuffer sb = collectDeviceInfo(ctx);
			sb.append("\n\n\n");
			sb.append("Camera:").append(isFrontCam ? "FrontCamera" : "BackCamera");
			sb.append("\nResolution:").append(resolution).append("\n");

			sb.append("Rotate:").append(rotate);

			sb.append("\nTime:").append(timeToString(duration)).append("\n");
			sb.append("FPS AVG:").append(fpsAvg).append(" Min:").append(fpsMin).append(" Max:").append(fpsMax);
			sb.append("\nMax Leave Size:").append(maxLeaveSize).append("\n");
			sb.append("Preset:").append(preset).append("\n");
			sb.append("NDK ABI:").append(abi).append("\n");
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					try {
						String model = Build.MODEL; 
						String deviceId = PublicUtil.getUUID(ctx); 
						// chk is the first 16 characters of PublicUtil.getMD5 over the model, a
						// fixed separator and the device id, the same two values that are posted
						// alongside it.
						String chk = PublicUtil.getMD5((model + "G/W" + deviceId).getBytes()).substring(0, 16); 
						HttpWrapper heimaNetWork = new HttpWrapper(getBugReportUrl());
						heimaNetWork.addPostValue("model", model);
						heimaNetWork.addPostValue("deviceInfo", deviceId);
						heimaNetWork.addPostValue("FbType", "video");
						heimaNetWork.addPostValue("msg", sb.toString());
						heimaNetWork.addPostValue("chk", chk);
						// The post runs on this worker thread, and the response string is read
						// only when isError reports no failure. A bad address surfaces as
						// URISyntaxException, which is only logged.
						heimaNetWork.post();
						if(!heimaNetWork.isError()) {
							heimaNetWork.getResponseString();
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * cpu0's maximum frequency as the kernel's cpufreq file gives it (kHz), or 0 when the file is
	 * unreadable; other cores are not read.
	 */
	private static int takeMaxCpuFreq() {
		int maxFreq = 0;
		maxFreq = readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		return maxFreq;
	}
	
	/**
	 * cpu0's minimum frequency from cpufreq, or 0 on any read or parse failure; also reachable
	 * from outside this class.
	 */
	public static int takeMinCpuFreq() {
		int minFreq = 0;
		minFreq = readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
		return minFreq;
	}
	
	/**
	 * Formats seconds as MM:SS with both parts zero-padded to two digits: 125 gives 02:05, and 59
	 * gives 00:59. Minutes are not folded into hours, so 3725 gives 62:05.
	 */
	private static String timeToString(long time) {  
		StringBuffer buffer = new StringBuffer();
		int minutes = (int) (time / 60);
		int seconds = (int) (time % 60);
		
		if(minutes >= 10) {
			buffer.append(minutes);
		} else {
			buffer.append("0").append(minutes);
		}
		buffer.append(":");
		if(seconds >= 10) {
			buffer.append(seconds);
		} else {
			buffer.append("0").append(seconds);
		}
		return buffer.toString();
	}
}
