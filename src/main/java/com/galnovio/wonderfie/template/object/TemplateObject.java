/*
 * Base type for a downloadable template record holding its sequence number, local or server type,
 * name and a raw row map. Subclasses supply parseData, the download path, and the type name and
 * code that TemplateDownloadButton uses to build its download key. Static helpers convert image
 * position lists to and from JSON arrays whose objects use the keys w, h, l and t.
 */
package com.galnovio.wonderfie.template.object;

import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.data.TemplateQuery;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TemplateObject implements Parcelable {

    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SERVER = 2;

    /**
     * Fully qualified names that TemplateObjectFactory loads by reflection; renaming or moving
     * those classes makes create return null.
     */
    public static final String SCENE = "com.galnovio.wonderfie.source.scene.Scene";
    public static final String FONT = "com.galnovio.wonderfie.source.font.Font";
    public static final String MAGAZINE = "com.galnovio.wonderfie.source.mag.Magazine";


    protected int seq;
    protected int type = TYPE_SERVER;// 默认是服务器
    protected String name;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected Map<String, Object> rowData;

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    /**
     * Writes each position as an object whose keys w, h, l and t take width, height, left and top. Null or empty
     * input gives an empty array. An exception stops the loop and returns whatever was written so
     * far.
     */
    public static JSONArray parse2JsonArray(List<ImagePosition> imgPos) {
        JSONArray array = new JSONArray();
        if (imgPos == null || imgPos.size() == 0)
            return array;
        try {
            JSONObject obj = null;
            ImagePosition pos = null;
            for (int i = 0, size = imgPos.size(); i < size; i++) {
                pos = imgPos.get(i);
                obj = new JSONObject();
                obj.put("w", pos.width);
                obj.put("h", pos.height);
                obj.put("l", pos.left);
                obj.put("t", pos.top);
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Null, empty or malformed input gives an empty list. One bad element drops every position
     * parsed before it, since the catch sits outside the loop. Absent keys take the default 0
     * passed to optInt, and negative left or top are clamped to 0 while width and height are kept
     * as given. E.g. [{"w":100,"h":50,"l":-3}] gives width 100, height 50, left 0, top 0.
     */
    public static List<ImagePosition> parseImagePostion(String pos){
        Log.verbose(TemplateQuery.class, "pos:" + pos);
        if (!TextUtils.isEmpty(pos)) {
            // pos是Json数组组成的字符串
            try {
                JSONArray localArray = new JSONArray(pos);
                List<ImagePosition> imageposList = new ArrayList<ImagePosition>();
                ImagePosition imgpos = null;
                JSONObject json = null;
                for (int i = 0, size = localArray.length(); i < size; i++) {
                    json = localArray.getJSONObject(i);
                    imgpos = new ImagePosition();
                    imgpos.width = CommonUtils.optInt(json, "w", 0);
                    imgpos.height = CommonUtils.optInt(json, "h", 0);
                    imgpos.left = CommonUtils.optInt(json, "l", 0);
                    if(imgpos.left < 0)
                        imgpos.left = 0;
                    imgpos.top = CommonUtils.optInt(json, "t", 0);
                    if(imgpos.top < 0)
                        imgpos.top = 0;
                    imageposList.add(imgpos);
                }
                return imageposList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<ImagePosition>();
    }

    /**
     * 对原始数据进行解析
     */
    public abstract void parseData();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * dlBasePath is handed to TemplateCacheManager.enqueue by TemplateDownloadButton, and
     * getTempTypeName with getSeq forms its download key. Two templates with the same type name
     * and seq therefore share one download.
     */
    public abstract String dlBasePath();
    public abstract String getTempTypeName();
    public abstract int getTempType();
}
