package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineInfo;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The magazine maker's page work: lays the picked photos out on the template's pages and draws
 * each page (2014101101), adds a page (2015020501), realigns the lists after the page list was
 * reordered or cut (2015020502), saves the pages as an album (20141192) and stores one edited
 * page (20141193). Like the other runners, a failed Result has isSuccess() true and a message.
 *
 * A saved album's config is {"magTempSeq", "items": {"page": {"tempSeq", "images", "texts",
 * "deftexts"}}} and its layers {"page": [layer]}, the shape MagEditHandler reads back.
 */
public final class SaveViewshotTask extends RequestRunner {

    /** Pages are drawn in the templates' own 640x960 space. */
    private static final int PAGE_WIDTH = 640;
    private static final int PAGE_HEIGHT = 960;

    public SaveViewshotTask(Activity activity) {
        super(activity);
    }

    public final void submit(int key, Request request, ResultCallback callback) {
        startRequest(key, request, callback);
    }

    /**
     * Each key expects a Bundle or a Map as its data; a wrong type throws ClassCastException,
     * which the catch turns into failure().
     */
    @Override
    public final Result runRequest(int key, Request request) {
        try {
            switch (key) {
                case 2014101101:
                    return buildPages((Bundle) request.getData());
                case 2015020501:
                    return addPage((Bundle) request.getData());
                case 2015020502:
                    return reorder((Map<String, Object>) request.getData());
                case 20141192:
                    return saveAlbum((Map<String, Object>) request.getData());
                case 20141193:
                    return savePage((Map<String, Object>) request.getData());
                default:
                    return failure();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failure();
        }
    }

    /**
     * setSuccess(true) marks a failure here, as the class comment says; callers test isSuccess()
     * for the failed case.
     */
    private static Result failure() {
        Result result = new Result();
        result.setSuccess(true);
        result.setMessage(WFApp.getInstance().getString(R.string.wf_book_make_save_failed));
        return result;
    }

    /** Cover templates for the first page, inside templates for the rest, blank when none. */
    private static List<MagDetailItem> templates(TemplateObject magazine, boolean cover) {
        MagazineDetailStore store = new MagazineDetailStore();
        List<MagDetailItem> items = cover ? store.getCoverItems(magazine.getSeq())
                : store.getInsideItems(magazine.getSeq());
        // Falls back to all of the magazine's items. If even those are empty, buildPages divides
        // by zero and addPage's get(0) throws; runRequest reports either as failure().
        if (items == null || items.isEmpty()) {
            items = store.getAllItems(magazine.getSeq());
        }
        return items;
    }

    private static int slotCount(MagDetailItem item) {
        // A template without a position list counts as having no slots.
        return item.getPositions() != null ? item.getPositions().size() : 0;
    }

    private Result buildPages(Bundle extras) throws Exception {
        TemplateObject magazine = extras.getParcelable("magTemp");
        List<String> paths = extras.getStringArrayList("selectedPaths");
        ArrayList<MagDetailItem> details = new ArrayList<MagDetailItem>(
                new MagazineDetailStore().getAllItems(magazine.getSeq()));
        ArrayList<String> finalPaths = new ArrayList<String>();
        ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
        ArrayList<FillInPicture> fillInList = new ArrayList<FillInPicture>();
        int next = 0;
        int page = 0;
        // Each page takes up to its template's slot count of photos. Cover with 1 slot and inside
        // templates with [3, 2] slots: 7 photos give pages of 1, 2, 3 and 1, four pages in all. No
        // photos gives no pages.
        while (next < paths.size()) {
            List<MagDetailItem> candidates = templates(magazine, page == 0);
            // Inside templates rotate by page number; page 0 always takes the first cover
            // template.
            MagDetailItem template = candidates.get(page % candidates.size());
            // At least one photo per page, or a slotless template would never advance next and the
            // loop would not end. That photo is kept in the recipe but drawPage has no slot to
            // draw it in.
            int slots = Math.max(1, slotCount(template));
            FillInPicture pic = new FillInPicture(slotCount(template));
            for (int i = 0; i < slots && next < paths.size(); i++, next++) {
                FillInPicture.ImagePos pos = new FillInPicture.ImagePos();
                pos.setImagePath(paths.get(next));
                // Fills the recipe's existing positions first and appends past them.
                if (i < pic.getPositionCount()) {
                    pic.setPosition(i, pos);
                } else {
                    pic.addPosition(pos);
                }
            }
            String path = drawPage(template, pic);
            if (path == null) {
                return failure();
            }
            finalPaths.add(path);
            // The three lists stay index-aligned, page i's path, template and recipe at i; reorder
            // and saveAlbum rely on that.
            tempList.add(template);
            fillInList.add(pic);
            page++;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("magDetailList", details);
        data.put("imageFinalPaths", finalPaths);
        data.put("tempList", tempList);
        data.put("fillInPicList", fillInList);
        return new Result(data);
    }

    private Result addPage(Bundle extras) throws Exception {
        TemplateObject magazine = extras.getParcelable("magTemp");
        // A new page always uses the first inside template, or the first of all items, and holds
        // no photos.
        MagDetailItem template = templates(magazine, false).get(0);
        FillInPicture pic = new FillInPicture(slotCount(template));
        String path = drawPage(template, pic);
        if (path == null) {
            return failure();
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("finalPath", path);
        data.put("template", template);
        data.put("fillInPic", pic);
        return new Result(data);
    }

    /**
     * finalList holds the page paths in their new order (pages cut from it are gone); the other
     * lists follow it, and the selected page keeps its selection, or the first page takes it.
     */
    private static Result reorder(Map<String, Object> input) {
        // The selected page's position before the change; when it is out of range nothing is
        // selected and page 0 takes the selection.
        int index = (Integer) input.get("index");
        List<Object> finalList = (List<Object>) input.get("finalList");
        List<String> images = (List<String>) input.get("list");
        List<MagDetailItem> temps = (List<MagDetailItem>) input.get("tempList");
        List<FillInPicture> pics = (List<FillInPicture>) input.get("fillInPicList");
        String selected = index >= 0 && index < images.size() ? images.get(index) : null;
        ArrayList<String> newImages = new ArrayList<String>();
        ArrayList<MagDetailItem> newTemps = new ArrayList<MagDetailItem>();
        ArrayList<FillInPicture> newPics = new ArrayList<FillInPicture>();
        int newIndex = 0;
        for (Object item : finalList) {
            // indexOf compares with equals, so finalList must hold the same path strings; an entry
            // not in the old list is skipped.
            int old = images.indexOf(item);
            if (old < 0) {
                continue;
            }
            // When the selected page was cut, newIndex stays 0.
            if (item.equals(selected)) {
                newIndex = newImages.size();
            }
            newImages.add(images.get(old));
            newTemps.add(temps.get(old));
            newPics.add(pics.get(old));
        }
        // Drawn files of cut pages are deleted. Old [a, b, c], finalList [c, a], selected a: gives
        // [c, a], b's file removed, index 1.
        for (String image : images) {
            if (!newImages.contains(image)) {
                new File(image).delete();
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("imageFinalPaths", newImages);
        data.put("tempList", newTemps);
        data.put("fillInPicList", newPics);
        data.put("index", newIndex);
        return new Result(data);
    }

    private Result saveAlbum(Map<String, Object> input) throws Exception {
        // images, fillInList and details are read by the same page index; a details list shorter
        // than images throws and fails the save, while a shorter fillInList leaves those pages
        // without a recipe.
        List<String> images = (List<String>) input.get("images");
        List<FillInPicture> pics = (List<FillInPicture>) input.get("fillInList");
        List<MagDetailItem> details = (List<MagDetailItem>) input.get("details");
        TemplateObject magazine = (TemplateObject) input.get("magTemp");
        int tagSeq = (Integer) input.get("tag_seq");
        // the pages move out of the maker's scratch folder into the album folder
        List<String> pages = new ArrayList<String>();
        for (String image : images) {
            String target = BookStore.getBookRootDir() + new File(image).getName();
            // The scratch file is deleted only after a successful copy; when the copy fails, or
            // the page is already in place, the album keeps the old path, so no page is lost.
            if (!image.equals(target) && FileUtils.copyFile(image, target)) {
                new File(image).delete();
                pages.add(target);
            } else {
                pages.add(image);
            }
        }
        JSONObject items = new JSONObject();
        JSONObject layers = new JSONObject();
        for (int i = 0; i < pages.size(); i++) {
            FillInPicture pic = i < pics.size() ? pics.get(i) : null;
            // Config and layer keys are the page indexes as strings, "0", "1", and so on.
            items.put(String.valueOf(i), pageConfig(details.get(i), pic, null));
            if (pic != null && pic.getLayers() != null && !pic.getLayers().isEmpty()) {
                layers.put(String.valueOf(i), MagazineInfo.layersToJson(pic.getLayers()));
            }
        }
        JSONObject config = new JSONObject();
        config.put("magTempSeq", magazine.getSeq());
        config.put("items", items);
        // The first page is the cover; with no pages get(0) throws and the save fails.
        int seq = new BookStore().insertBook((String) input.get("name"), pages.get(0), pages,
                config.toString(), layers.toString(), magazine.getSeq(), (Integer) input.get("type"),
                (Boolean) input.get("isSharePublic"));
        // A tag is linked only when the insert gave a sequence and a tag was chosen; the album
        // number is "" when the book cannot be read back.
        if (seq > 0 && tagSeq > 0) {
            MyBook book = new BookStore().getBookBySeq(seq);
            BookTagStore.insertBookTag(tagSeq, 0, book != null ? book.getAlbumNbr() : "", seq);
        }
        // The cast selects the constructor taking an Object, so seq arrives boxed as the Result's
        // data.
        return new Result((Object) seq);
    }

    /**
     * One edited page. From the reader the album's config and layers get this page's new entry
     * (and the cover, for page 0); in the maker only the drawn page and its recipe go back.
     */
    private Result savePage(Map<String, Object> input) throws Exception {
        String viewshot = (String) input.get("viewshot");
        FillInPicture pic = (FillInPicture) input.get("fill_picture");
        MagDetailItem template = (MagDetailItem) input.get("detailTemp");
        FillInPicture.ImagePos[] finalPaths = (FillInPicture.ImagePos[]) input.get("finalPaths");
        // the recipe takes the designer's current slots: replaced photos and chosen filters
        for (int i = 0; pic != null && finalPaths != null && i < finalPaths.length; i++) {
            if (pic.getPositionCount() <= i) {
                pic.addPosition(finalPaths[i]);
            } else {
                pic.setPosition(i, finalPaths[i]);
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("viewshot", viewshot);
        data.put("fill_picture", pic);
        // Only JSON text is built here; storing it into the album is up to the caller.
        if (Boolean.TRUE.equals(input.get("fromReader"))) {
            Bundle bundle = (Bundle) input.get("bundle");
            int index = bundle.getInt("index");
            MyBook book = new BookStore().getBookBySeq(bundle.getInt("album_seq"));
            // The album keeps its config JSON in thumbPath and its layers JSON in description. A
            // config without "items" throws and the save fails.
            JSONObject config = new JSONObject(book.getThumbPath());
            config.getJSONObject("items").put(String.valueOf(index), pageConfig(template, pic, finalPaths));
            String layersText = book.getDescription();
            JSONObject layers = new JSONObject(TextUtils.isEmpty(layersText) ? "{}" : layersText);
            if (pic != null && pic.getLayers() != null && !pic.getLayers().isEmpty()) {
                layers.put(String.valueOf(index), MagazineInfo.layersToJson(pic.getLayers()));
            } else {
                // A page that lost its layers drops its entry, so stale layers are not read back.
                layers.remove(String.valueOf(index));
            }
            data.put("index", index);
            data.put("config", config.toString());
            data.put("layers", layers.toString());
            // Page 0's picture doubles as the album cover.
            if (index == 0) {
                data.put("front", viewshot);
            }
        }
        return new Result(data);
    }

    /** A page entry of the album config: its template, photos, free texts and template texts. */
    private static JSONObject pageConfig(MagDetailItem template, FillInPicture pic,
            FillInPicture.ImagePos[] positions) throws JSONException {
        JSONObject page = new JSONObject();
        page.put("tempSeq", template != null ? template.getExtra() : -9999);
        JSONArray images = new JSONArray();
        JSONArray texts = new JSONArray();
        // The designer's slot array, when given, decides the entries over the recipe's own; 3
        // slots give 3 image entries.
        int count = positions != null ? positions.length : pic != null ? pic.getPositionCount() : 0;
        for (int i = 0; i < count; i++) {
            FillInPicture.ImagePos pos = positions != null ? positions[i] : pic.getPosition(i);
            JSONObject image = new JSONObject();
            // A null slot still yields an empty object, so image i stays at index i.
            if (pos != null) {
                image.put("filepath", pos.getImagePath());
                image.put("filtername", pos.getName() != null ? pos.getName() : "");
                // These keys, including "facebasewidth" holding getIndex() and "angel" below, are
                // the stored format read back later; renaming them breaks saved albums.
                image.put("facebasewidth", pos.getIndex());
                float[] m = pos.getMatrix();
                // Stored as nine comma-joined floats, e.g. "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0";
                // any other length is left out.
                if (m != null && m.length == 9) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < 9; j++) {
                        sb.append(j > 0 ? "," : "").append(m[j]);
                    }
                    image.put("matrix", sb.toString());
                }
                Rect face = pos.getBounds();
                if (face != null) {
                    // Stored as "left,top,right,bottom", e.g. "10,20,110,140".
                    image.put("facerect", face.left + "," + face.top + "," + face.right + "," + face.bottom);
                }
            }
            images.put(image);
        }
        if (pic != null && pic.getWidgets() != null) {
            for (PinchWidget widget : pic.getWidgets()) {
                // Only text widgets are saved; other widget kinds are skipped.
                if (!(widget instanceof PinchTextWidget)) {
                    continue;
                }
                PinchTextWidget w = (PinchTextWidget) widget;
                JSONObject text = new JSONObject();
                text.put("text", w.getText());
                text.put("displayWidth", w.getViewWidth());
                text.put("displayHeight", w.getViewHeight());
                text.put("centerX", w.getCenterX());
                text.put("centerY", w.getCenterY());
                text.put("angel", w.getRotation());
                text.put("scaleFactor", w.getScale());
                text.put("maxX", w.getRight());
                text.put("maxY", w.getBottom());
                text.put("minX", w.getLeft());
                text.put("minY", w.getTop());
                text.put("textColor", w.getTextColor());
                text.put("textSize", w.getTextSize());
                text.put("fontpath", w.getFontName() != null ? w.getFontName() : "");
                texts.put(text);
            }
        }
        page.put("images", images);
        page.put("texts", texts);
        // "deftexts" appears only when the template has texts.
        if (pic != null && pic.getTexts() != null && !pic.getTexts().isEmpty()) {
            page.put("deftexts", MagazineInfo.textsToJson(pic.getTexts()));
        }
        return page;
    }

    /**
     * Draws a page: the template's background, each photo cropped to fill its slot, then the
     * template's foreground; saved as a JPG in the maker's scratch folder.
     */
    private static String drawPage(MagDetailItem template, FillInPicture pic) {
        ImageHelper helper = new ImageHelper(FileUtils.getMagTempDir());
        // 640 x 960 x 4 bytes is about 2.4 MB per page in memory.
        Bitmap page = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        // JPEG keeps no alpha, so without this, transparent parts of the background would come out
        // black.
        canvas.drawColor(Color.WHITE);
        drawFull(canvas, template.loadBackground(helper));
        List<ImagePosition> slots = template.getPositions();
        for (int i = 0; slots != null && i < slots.size(); i++) {
            FillInPicture.ImagePos pos = pic.getPosition(i);
            if (pos == null || TextUtils.isEmpty(pos.getImagePath())) {
                continue;
            }
            ImagePosition slot = slots.get(i);
            try {
                // Decoding near the slot size keeps memory low; the max(1, ...) keeps the
                // requested size from being zero for an empty slot.
                Bitmap photo = BitmapUtils.decodeSampledBitmap(new File(pos.getImagePath()),
                        Math.max(1, slot.width), Math.max(1, slot.height));
                if (photo == null) {
                    continue;
                }
                // The larger scale covers the whole slot. A 1000x500 photo in a 200x300 slot:
                // max(0.2, 0.6) = 0.6 gives 600x300, shifted 200 left so the middle shows and the
                // clip trims the sides.
                float scale = Math.max(slot.width / (float) photo.getWidth(),
                        slot.height / (float) photo.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(slot.left + (slot.width - photo.getWidth() * scale) / 2,
                        slot.top + (slot.height - photo.getHeight() * scale) / 2);
                // save and restore confine the clip to this photo.
                canvas.save();
                canvas.clipRect(slot.left, slot.top, slot.left + slot.width, slot.top + slot.height);
                canvas.drawBitmap(photo, matrix, null);
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The foreground goes last so the template's frame covers the photo edges.
        drawFull(canvas, template.loadImage(helper));
        // The nanoTime name makes every drawn page a new file, so paths stay unique for reorder's
        // indexOf.
        String path = FileUtils.getMagTempDir() + "page_" + System.nanoTime() + ".jpg";
        try {
            BitmapUtils.saveAsJpeg(page, path, 90);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    private static void drawFull(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            // A null source rect takes the whole bitmap, stretched to the full page whatever its
            // aspect ratio.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, PAGE_WIDTH, PAGE_HEIGHT), null);
        }
    }
}
