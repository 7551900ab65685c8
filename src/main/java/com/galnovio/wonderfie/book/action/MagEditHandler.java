/*
 * Serves the magazine editor. It rebuilds the editable state of one page from the saved JSON
 * config, and updates a book's title and public-sharing flag, locally and also on the server for a
 * logged-in member with an album number. It also copies a book's page images into the shared image
 * directory. buildMagEditResult turns the page's images, free texts, default texts and layers into
 * a FillInPicture and bundles it with the template's detail items and the page layout number.
 * Errors are flagged with setSuccess(true) plus a message.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.upload.AlbumUploader;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.FillInPicture.ImagePos;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.MagazineDetailStore;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MagEditHandler extends RequestRunner {

    public MagEditHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final Result runRequest(int action, Request request) {
        Result result = null;
        switch (action) {
            case 2014101002:
                result = buildMagEditResult(request);
                break;
            case 2014101101:
                Result updateResult = new Result();
                Map<String, Object> infoMap = (Map<String, Object>) request.getData();

                BookStore bookStore = new BookStore();
                MyBook myBook = (MyBook) infoMap.get("book");
                // The map must carry "book", "sharePublicAllowed" as a Boolean, and "name"; a
                // missing one throws here.
                boolean sharePublicAllowed = (Boolean) infoMap.get("sharePublicAllowed");
                String title = infoMap.get("name").toString();
                String albumNbr = myBook.getAlbumNbr();
                // Without a login or an album number, only the local store is updated.
                if (MemberManager.getInstance().isLoggedIn()
                        && !TextUtils.isEmpty(albumNbr)) {
                    AlbumUploader uploader = new AlbumUploader();
                    result = uploader.updateAlbumVisibility(
                            title, albumNbr, sharePublicAllowed);
                    // An error from the server (isSuccess marks one) leaves the switch at once,
                    // returning the uploader's result without touching the local store.
                    if (result.isSuccess()) {
                        break;
                    }
                    bookStore.updateBookInfo(myBook, title, sharePublicAllowed);
                } else {
                    bookStore.updateBookInfo(myBook, title, sharePublicAllowed);
                }
                // Reached only when the local update ran; it returns the fresh, unflagged Result.
                result = updateResult;
                break;
            case 2015050801:
                result = downloadImages(request);
                break;
        }
        return result;
    }

    /**
     * Reads the config JSON and the current page index from the request Bundle. Any exception,
     * including a missing required JSON key or a malformed number, lands in the catch and yields
     * the data-error message with no data.
     */
    private static Result buildMagEditResult(Request request) {
        Bundle output = (Bundle) request.getData();
        Result result = new Result();
        try {
            String magConfigJson = output.getString("config");
            JSONObject magObj = new JSONObject(magConfigJson);

            int templateSeq = magObj.getInt("magTempSeq");
            // A negative template number skips the check. Otherwise the template must have a
            // downloaded_mstr row with type "4", or the template-error message is returned before
            // any page is parsed.
            if (templateSeq >= 0) {
                DownloadedTemplateStore dtstore = new DownloadedTemplateStore();
                String sql = "downloaded_temp_seq=? and downloaded_type=?";
                if (dtstore.count2("downloaded_mstr", sql,
                        new String[] { String.valueOf(templateSeq),
                                "4" }) <= 0) {
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
                    result.setSuccess(true);
                    return result;
                }
            }

            // Pages are stored under string keys in items, so curPos 2 reads items["2"]; its
            // tempSeq becomes the layout number returned as temp_seq.
            int curPage = output.getInt("curPos");
            JSONObject magItems = magObj.getJSONObject("items");
            JSONObject pageInfo = magItems.getJSONObject(String.valueOf(curPage));
            int layoutSeq = pageInfo.getInt("tempSeq");

            FillInPicture fillInPicture = null;
            JSONArray images = pageInfo.getJSONArray("images");
            if (images != null && images.length() != 0) {
                int length = images.length();
                // The FillInPicture is sized to the full image count and each entry is stored at
                // its own index i, so an entry with an empty filepath leaves that slot unset
                // rather than shifting later images.
                fillInPicture = new FillInPicture(length);
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = images.getJSONObject(i);
                    String filepath = CommonUtils.optString(jsonObject, "filepath", "");
                    if (!TextUtils.isEmpty(filepath)) {
                        ImagePos imagePos = new ImagePos();
                        String filtername = CommonUtils.optString(jsonObject, "filtername", "");
                        imagePos.setName(filtername);

                        imagePos.setImagePath(filepath);
                        String matrixStr = CommonUtils.optString(jsonObject, "matrix", "");
                        if (!TextUtils.isEmpty(matrixStr)) {
                            // Only a matrix of exactly nine comma-separated floats is applied, for
                            // example "1,0,0,0,1,0,0,0,1"; any other count is ignored.
                            String[] matrixs = matrixStr.split(",");
                            if (matrixs != null && matrixs.length == 9) {
                                float[] values = new float[matrixs.length];
                                for (int j = 0; j < values.length; j++) {
                                    values[j] = Float.parseFloat(matrixs[j]);
                                }
                                imagePos.setMatrix(values);
                            }
                        }

                        imagePos.setIndex(CommonUtils.optInt(jsonObject, "facebasewidth", 0));
                        String facerect = CommonUtils.optString(jsonObject, "facerect", "");
                        if (!TextUtils.isEmpty(facerect)) {
                            // The face rectangle is read as left, top, right, bottom, so
                            // "10,20,110,220" becomes Rect(10, 20, 110, 220). Fewer than four
                            // parts throws and falls to the catch.
                            String[] boundRange = facerect.split(",");
                            if (boundRange != null) {
                                imagePos.setBounds(new Rect(Integer.valueOf(boundRange[0]),
                                                Integer.valueOf(boundRange[1]),
                                                Integer.valueOf(boundRange[2]),
                                                Integer.valueOf(boundRange[3])));
                            }
                        }
                        fillInPicture.setPosition(i, imagePos);
                    }
                }
            }

            // Texts are required like images, since getJSONArray throws when the key is absent. A
            // FillInPicture is created here if the page had no images, so the texts still reach
            // the result.
            JSONArray textsArray = pageInfo.getJSONArray("texts");
            if (textsArray != null) {
                if (fillInPicture == null) {
                    fillInPicture = new FillInPicture();
                }
                int length = textsArray.length();
                PinchTextWidget textWidget;
                ArrayList<PinchWidget> textList = new ArrayList<PinchWidget>();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = textsArray.getJSONObject(i);
                    String content = CommonUtils.optString(jsonObject, "text", "");
                    // Entries with empty text are dropped. The rest need the geometry keys, while
                    // color defaults to white and the font path to empty.
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }

                    // Each widget gets its view dimensions, its center, a rotation from the
                    // "angel" key, its scale, and a bounding box from minX/minY/maxX/maxY.
                    textWidget = new PinchTextWidget(content);
                    textWidget.setViewDimensions(jsonObject.getInt("displayWidth"), jsonObject
                            .getInt("displayHeight"));
                    textWidget
                            .setCenterX((float) jsonObject.getDouble("centerX"));
                    textWidget
                            .setCenterY((float) jsonObject.getDouble("centerY"));
                    textWidget
                            .setRotation((float) jsonObject.getDouble("angel"));
                    textWidget.setScale((float) jsonObject
                            .getDouble("scaleFactor"));
                    textWidget.setRight((float) jsonObject.getDouble("maxX"));
                    textWidget
                            .setBottom((float) jsonObject.getDouble("maxY"));
                    textWidget.setLeft((float) jsonObject.getDouble("minX"));
                    textWidget.setTop((float) jsonObject.getDouble("minY"));

                    textWidget
                            .setTextColor(CommonUtils.optInt(jsonObject, "textColor", Color.WHITE));
                    textWidget.setTextSize((float) CommonUtils.optDouble(jsonObject, "textSize"));
                    textWidget.setFontName(CommonUtils.optString(jsonObject, "fontpath", ""));

                    textList.add(textWidget);
                }
                fillInPicture.setWidgets(textList);
            }

            // Default texts are optional, checked with has, and each entry needs all its keys
            // except font.
            if (pageInfo.has("deftexts")) {
                if (fillInPicture == null) {
                    fillInPicture = new FillInPicture();
                }
                JSONArray deftextsArray = pageInfo.getJSONArray("deftexts");
                int length = deftextsArray.length();
                MagDetailText detailText;
                ArrayList<MagDetailText> detailTextList = new ArrayList<MagDetailText>();
                for (int i = 0; i < length; i++) {
                    JSONObject textObj = deftextsArray.getJSONObject(i);
                    detailText = new MagDetailText();
                    detailText.setWidth(textObj.getInt("width"));
                    detailText.setHeight(textObj.getInt("height"));
                    detailText.setFont(CommonUtils.optString(textObj, "font", ""));
                    detailText.setTop(textObj.getInt("top"));
                    detailText.setLeft(textObj.getInt("left"));
                    detailText.setText(textObj.getString("text"));
                    detailText.setAlign(textObj.getString("align"));
                    detailText.setColor(textObj.getString("color"));
                    detailText.setRotate(textObj.getInt("rotate"));
                    detailTextList.add(detailText);
                }
                fillInPicture.setTexts(detailTextList);
            }

            // Layers come from a separate layers string in the Bundle, which defaults to an empty
            // object, and are keyed by page index like items. An empty array sets no layers, and
            // entries that fromJson returns as null are dropped.
            JSONObject layersObj = new JSONObject(output.getString("layers", "{}"));
            if (layersObj.has(String.valueOf(curPage))) {
                JSONArray array = layersObj.getJSONArray(String.valueOf(curPage));
                if (array != null) {
                    int length = array.length();
                    if (length > 0) {
                        if (fillInPicture == null) {
                            fillInPicture = new FillInPicture();
                        }
                        ArrayList<MagDetailLayer> layers = new ArrayList<MagDetailLayer>();
                        for (int i = 0; i < length; i++) {
                            JSONObject layerObj = array.getJSONObject(i);
                            MagDetailLayer layer = MagDetailLayer.fromJson(layerObj);
                            if (layer != null) {
                                layers.add(layer);
                            }
                        }
                        fillInPicture.setLayers(layers);
                    }
                }
            }

            MagazineDetailStore magdatastore = new MagazineDetailStore();
            // Detail items are loaded by the magazine template number from the config, not by the
            // page layout number.
            List<MagDetailItem> itemList = magdatastore.getAllItems(templateSeq);

            Bundle data = new Bundle();
            // The item list is put into the Bundle through a cast to ArrayList, so getAllItems
            // must return one.
            data.putParcelableArrayList("magDetailList", (ArrayList<? extends Parcelable>) itemList);
            data.putInt("temp_seq", layoutSeq);
            data.putParcelable("fillInPic", fillInPicture);
            result.setData(data);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shlef_edit_data_error));
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Copies each page image of the book into the image directory and notifies the system of each
     * copy. The Result is always returned empty and unflagged.
     */
    private Result downloadImages(Request request) {
        Result result = new Result();
        MyBook myBook = (MyBook) request.getData();

        JSONArray pages = myBook.getPages();
        if (pages != null) {
            String localUrl, imageUrl;
            int length = pages.length();
            for (int i = 0; i < length; i++) {
                try {
                    imageUrl = pages.getString(i);
                    // A valid URL is mapped to its hashed local path in the book directory for the
                    // book's page total; anything else is taken as a local path already.
                    if (URLUtil.isValidUrl(imageUrl)) {
                        localUrl = FileUtils.hashedPath(BookStore.getBookDir(myBook.getPageTotal()), imageUrl);
                    } else {
                        localUrl = imageUrl;
                    }
                    File imageFile = new File(localUrl);
                    // Pages whose local file does not exist are skipped silently.
                    if (imageFile.exists()) {
                        // The copy keeps the source file name and gets .png appended when it lacks
                        // that suffix, so a hashed name without an extension becomes name.png.
                        String imageDir = FileUtils.getImageDir();
                        String dstFile = imageDir + imageFile.getName();
                        if (!dstFile.endsWith(".png")) {
                            dstFile += ".png";
                        }
                        // Only a successful copy is announced, with the destination path.
                        if (FileUtils.copyFile(localUrl, dstFile)) {
                            CommonUtils.notifyImageAdded(getActivity(),
                                    new String[] { dstFile }, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
