package com.galnovio.wonderfie.book;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** What the album tests share: page pictures. */
final class Books {
    private Books() {
    }

    /** The app's screen is the phone's top task, as when the user has it open; its storage is mounted. */
    static void foreground() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The shelf is reported as the top task whichever activity a test opens.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        task.topActivity = new android.content.ComponentName(app, "com.galnovio.wonderfie.book.gui.BookListMainActivity");
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** A small PNG page of one colour. */
    static byte[] png(int rgb) throws IOException {
        // A fixed 32 by 48 size keeps each page file small.
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 32, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Pages p1.png .. pN.png in distinct colours, as an album upload holds them. */
    static Map<String, byte[]> pages(int count) throws IOException {
        Map<String, byte[]> pages = new LinkedHashMap<String, byte[]>();
        for (int i = 1; i <= count; i++) {
            // Colours are 0x203040 times i: 1 gives 0x203040, 2 gives 0x406080 and 3 gives
            // 0x6090C0. From 4 on, the blue channel carries into green.
            pages.put("p" + i + ".png", png(0x203040 * i));
        }
        return pages;
    }

    /** The pages written as files in a folder, as the maker saves a new album's pages. */
    static java.util.List<String> pageFiles(File dir, int count) throws IOException {
        // Files that are already in the folder with the same names are overwritten by Files.write.
        dir.mkdirs();
        java.util.List<String> paths = new java.util.ArrayList<String>();
        for (Map.Entry<String, byte[]> page : pages(count).entrySet()) {
            File f = new File(dir, page.getKey());
            Files.write(f.toPath(), page.getValue());
            // Paths follow the map's insertion order, p1 first; make uses the first one as the
            // cover.
            paths.add(f.getPath());
        }
        return paths;
    }
}
