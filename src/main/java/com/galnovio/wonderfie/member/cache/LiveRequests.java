/*
 * Sends three "live" API requests (list, add and delete), each on its own AsyncTask, and reports
 * the outcome to a listener interface. doInBackground makes the request and returns the raw
 * response string. onPostExecute, which AsyncTask runs on the main thread, parses it. A RetCode of
 * 1 means success. Any other code, a null response or a JSON error leads to onFailure. Each public
 * call starts its task on a newly created cached thread pool.
 */
package com.galnovio.wonderfie.member.cache;

import android.os.AsyncTask;

import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.member.live.LiveItem;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveRequests {

    /**
     * page and lastTick are sent as "_page" and "_lastTick"; the page size is fixed at 10 inside
     * the task.
     */
    public static void fetchLives(int page, int lastTick, LiveListListener listener) {
        FetchLivesTask task = new FetchLivesTask(page, lastTick, listener);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * image is passed to ApiRequest.addFile, and the other values are sent as form parameters.
     */
    public static void addLive(String name, int type, long duration, String url, String image, AddListener listener) {
        AddLiveTask task = new AddLiveTask(name, type, duration, url, image, listener);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The ids are sent in one request as a comma-joined list, so [3, 8] becomes "3,8".
     */
    public static void deleteLives(List<Integer> ids, DeleteListener listener) {
        DeleteLivesTask task = new DeleteLivesTask(ids, listener);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static final class DeleteLivesTask extends AsyncTask<Object, Integer, String> {

        DeleteListener listener;
        List<Integer> ids;

        DeleteLivesTask(List<Integer> ids, DeleteListener listener) {
            this.listener = listener;
            this.ids = ids;
        }

        private String requestDelete() {
            String response;
            try {
                ApiRequest apiRequest = new ApiRequest("live", "delLive", true);
                apiRequest.addParam("liveId", CommonUtils.join(ids, ","));
                apiRequest.send();
                response = apiRequest.getResponse();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                // Only URISyntaxException is caught here; the response is then null, and
                // onPostExecute reports failure.
                response = null;
            }
            return response;
        }

        @Override
        protected String doInBackground(Object... params) {
            return requestDelete();
        }

        @Override
        protected void onPostExecute(String response) {
            // A null response means the request could not be built.
            if (response == null) {
                listener.onFailure();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws JSONException when RetCode is missing or not numeric, and the
                    // catch below turns that into onFailure.
                    int retCode = jsonObject.getInt("RetCode");
                    if (retCode == 1) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }
        }
    }

    private static final class FetchLivesTask extends AsyncTask<Object, Integer, String> {

        LiveListListener listener;
        int page;
        int lastTick;

        FetchLivesTask(int page, int lastTick, LiveListListener listener) {
            this.listener = listener;
            this.page = page;
            this.lastTick = lastTick;
        }

        private String requestPage() {
            String response;
            try {
                ApiRequest apiRequest = new ApiRequest("live", "myLiveList", true);
                apiRequest.addParam("_page", "" + page);
                // Fixed page size of 10 per request.
                apiRequest.addParam("_pageSize", "10");
                apiRequest.addParam("_lastTick", "" + lastTick);
                apiRequest.send();
                response = apiRequest.getResponse();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected String doInBackground(Object... params) {
            return requestPage();
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                listener.onFailure();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int retCode = jsonObject.getInt("RetCode");
                    if (retCode == 1) {
                        List<LiveItem> liveItemList = new ArrayList<LiveItem>();
                        // Every field is read with a strict getter, so one missing field in any
                        // item fails the whole page through the JSONException catch.
                        JSONArray jsonArray = jsonObject.getJSONArray("Data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            LiveItem liveItem = new LiveItem();
                            JSONObject data = jsonArray.getJSONObject(i);
                            liveItem.setName(data.getString("name"));
                            liveItem.setImage(data.getString("Image"));
                            liveItem.setDuration(data.getInt("duration"));
                            liveItem.setAdded(data.getString("added"));
                            liveItem.setId(data.getInt("liveId"));
                            liveItem.setUrl(data.getString("liveUrl"));
                            liveItem.setType(data.getInt("type"));
                            liveItemList.add(liveItem);
                        }
                        // An IsFinish of exactly 1 tells the listener no further page exists; any
                        // other value means more may follow.
                        listener.onLoaded(liveItemList, jsonObject.getInt("IsFinish") == 1);
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }
        }
    }

    private static final class AddLiveTask extends AsyncTask<Object, Integer, String> {

        String name;
        int type;
        long duration;
        String url;
        String image;
        AddListener listener;

        AddLiveTask(String name, int type, long duration, String url, String image, AddListener listener) {
            this.name = name;
            this.type = type;
            this.duration = duration;
            this.url = url;
            this.image = image;
            this.listener = listener;
        }

        private String requestAdd() {
            String response;
            try {
                ApiRequest apiRequest = new ApiRequest("live", "addLive", true);
                apiRequest.addParam("name", name);
                apiRequest.addParam("type", String.valueOf(type));
                apiRequest.addParam("duration", String.valueOf(duration));
                // The upload date is formatted yyyy-MM-dd using the device's default locale.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                apiRequest.addParam("added", format.format(new Date()));
                apiRequest.addParam("liveUrl", url);
                // The image argument is attached as a file under the field name "Image".
                apiRequest.addFile(image, "Image");
                apiRequest.send();
                response = apiRequest.getResponse();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected String doInBackground(Object... params) {
            return requestAdd();
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                listener.onFailure();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int retCode = jsonObject.getInt("RetCode");
                    if (retCode == 1) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }
        }
    }


    /**
     * Listener methods are called from onPostExecute, so they run on the thread AsyncTask delivers
     * results on.
     */
    public interface LiveListListener {
        void onLoaded(List<LiveItem> liveItemList, boolean isFinished);

        void onFailure();
    }

    public interface AddListener {
        void onSuccess();

        void onFailure();
    }
    public interface DeleteListener {
        void onSuccess();

        void onFailure();
    }

}
