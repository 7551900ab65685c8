/*
 * Edits an article layer's text and returns it to the caller, with an optional remote input
 * session over a WebSocket. A text-input parameter is loaded from preferences and refreshed in the
 * background on resume until one arrives. With a parameter, the start button opens
 * ArticleTextInputActivity, and the code it returns is used to log in to the parameter's server.
 * Once logged in, text pushed by the server replaces the edit box content, and statusView shows
 * whether input is unavailable, startable or running. Socket callbacks run off the main thread, so
 * every view change is posted through handler.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.book.data.TextInputPrefs;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEditActivity extends BaseActivity implements
        View.OnClickListener {
    private BookTextInputParam inputParam;
    private EditText inputView;
    private TextView statusView;
    // socket client
    private EditSocketClient socketClient;
    /**
     * Stays set once a non-null parameter arrives, so later resumes fetch nothing more. It is
     * reset to null on cancel or on a null result, so the next onResume tries again.
     */
    private AsyncTask loadTask;

    private Handler handler;
    /**
     * Set by the server's stat 1 reply and cleared when the current socket closes or fails.
     */
    private boolean loggedIn = false;
    /**
     * Code returned by ArticleTextInputActivity, sent as "Code" in the login message.
     */
    private String resultCode = "";

    public static Bundle createArguments(LayerExtraArticle article) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LayerExtraArticle.class.getCanonicalName(), article);
        return bundle;
    }
    /**
     * Gives the same bundle as createArguments.
     */
    public static Bundle createExtras(LayerExtraArticle article) { return createArguments(article); }

    @Override
    protected int getLayoutId() {
        return R.d.b;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        super.onAfterContent(savedInstanceState);
        handler = new Handler();

        LayerExtraArticle article = getIntent().getParcelableExtra(
                LayerExtraArticle.class.getCanonicalName());

        inputView = (EditText) findViewById(android.R.id.input);
        inputView.setText(article.getText());
        inputView.setSelection(inputView.getText().length());

        String align = article.getAlign();
        if (align.equalsIgnoreCase("center")) {
            inputView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        } else if (align.equalsIgnoreCase("right")) {
            inputView.setGravity(Gravity.RIGHT | Gravity.TOP);

        } else {

            inputView.setGravity(Gravity.LEFT | Gravity.TOP);
        }

        // A colour that is missing or cannot be parsed falls back to black text on a white
        // background.
        int textColor = Color.BLACK;
        try {
            textColor = Color.parseColor(article.getColor());
        } catch (Exception ex) {
        }

        int layerColor = Color.WHITE;
        try {
            layerColor = Color.parseColor(article.getBgColor());
        } catch (Exception ex) {
        }

        inputView.setTextColor(textColor);
        CommonUtils.setCursorColor(inputView, textColor);
        inputView.setBackgroundColor(layerColor);

        findViewById(R.c.ae).setOnClickListener(this);
        findViewById(R.c.au).setOnClickListener(this);
        findViewById(R.c.aZ).setOnClickListener(this);
        findViewById(R.c.aY).setOnClickListener(this);
        statusView = (TextView) findViewById(R.c.bY);

        // The stored parameter, possibly null, sets the first status until onResume fetches a
        // fresh one.
        inputParam = TextInputPrefs.loadTextInputParam();
        getRightIconView();
    }

    /**
     * When logged in, the status shows the in-progress text. Otherwise a known parameter offers to
     * start input, and with neither the status is empty and disabled.
     */
    private void getRightIconView() {
        if (loggedIn) {
            statusView.setText(R.string.wf_article_text_input_ing);
            statusView.setEnabled(true);

        } else {
            if (inputParam != null) {
                statusView.setText(R.string.wf_article_text_input_start);
                statusView.setEnabled(true);

            } else {
                statusView.setText("");
                statusView.setEnabled(false);
            }
        }
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_article_text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 16323 is the request code the start button uses below.
        if (requestCode == 16323) {
            if (resultCode == RESULT_OK) {
                this.resultCode = data.getStringExtra("result");
                // releaseCleanables sleeps while it connects, so it is started on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseCleanables();
                    }
                }).start();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Back closes without a result; the next branch returns the edited text as "result" with
        // RESULT_OK.
        if (id == R.c.ae) {
            finish();
        } else if (id == R.c.au) {
            Intent intent = new Intent();
            intent.putExtra("result", inputView.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.c.aZ) {
            // Start is ignored while logged in or before any parameter is known.
            if (!loggedIn && inputParam != null) {
                ActivityRequest request = new ActivityRequest();
                request.setBundle(ArticleTextInputActivity.createArguments(inputParam));
                request.setRequestCode(16323);
                launchActivity(request, ArticleTextInputActivity.class);
            }
        } else if (id == R.c.aY) {
            inputView.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        // The socket is closed on a separate thread, and only a client that is still connecting or
        // open is closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (socketClient != null) {
                    if (socketClient.isConnecting()
                            || socketClient.isOpen()) {
                        socketClient.close();
                    }
                    socketClient = null;
                }
            }
        }).start();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only one fetch runs at a time; see loadTask for when it is allowed to run again.
        if (loadTask == null) {
            loadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return TextInputPrefs.fetchTextInputParam(ArticleEditActivity.this);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    loadTask = null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    BookTextInputParam param = (BookTextInputParam) o;
                    super.onPostExecute(param);
                    if (param != null) {
                        inputParam = param;
                        TextInputPrefs.saveTextInputParam(inputParam);
                        getRightIconView();
                    } else {
                        // reset
                        loadTask = null;
                    }
                }
            };
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // connects the socket client; blocks, so call it off the main thread
    private synchronized void releaseCleanables() {
        // A kept client that is neither connecting nor open is dropped first, so that a new one is
        // built.
        if (socketClient != null) {
            if (!socketClient.isConnecting()
                    && !socketClient.isOpen()) {
                socketClient = null;
            }
        }
        if (socketClient == null) {
            String url = inputParam.getServerAddress();
            if (!url.startsWith("ws://")) {
                url = "ws://" + url;
            }
            // try up to 5 times
            for (int i = 5; i > 0; i--) {
                // Each of up to five attempts makes a new client, connects and waits 5 s, so a
                // slow server can hold this thread for about 25 s. The loop stops as soon as a
                // client is open, or once onClose or onError has already set socketClient to null.
                socketClient = new EditSocketClient(URI.create(url),
                        new Draft_6455());
                socketClient.connect();
                // wait & check for connection
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // succeed
                if (socketClient != null
                        && socketClient.isOpen()) {
                    break;
                }
                // fail, try again
                else if (socketClient != null) {
                    continue;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * WebSocket client for the remote input session. Its callbacks run on the library's own
     * thread, so UI changes go through handler.
     */
    private final class EditSocketClient extends WebSocketClient {

        /**
         * Guards against sending the login twice on one client.
         */
        private boolean loginSent;

        public EditSocketClient(URI serverUri, Draft draft) {
            super(serverUri,  draft);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!loginSent) {
                loginSent = true;
                // The login carries op "login", the code from ArticleTextInputActivity, and the
                // current text Base64-encoded from its bytes in the platform default charset.
                JSONObject loginObject = new JSONObject();
                try {
                    loginObject.put("op", "login");
                    loginObject.put("Code", resultCode);
                    loginObject.put(
                            "Text",
                            new String(Base64.encode(
                                    inputView.getText().toString().getBytes(), Base64.DEFAULT)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                send(loginObject.toString());
            }
        }

        @Override
        public void onMessage(String s) {
            try {
                // stat 1 confirms the login, and stat 2 carries new text for the edit box, where a
                // missing "Text" clears it. A missing stat counts as 0 and is ignored; bad JSON is
                // printed and dropped.
                JSONObject jo = new JSONObject(s);
                int code = CommonUtils.optInt(jo, "stat", 0);
                if (code == 1) {
                    CommonUtils.optString(jo, "sid", null);
                    loggedIn = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getRightIconView();
                        }
                    });
                } else if (code == 2) {
                    final String text = CommonUtils.optString(jo, "Text", null);
                    if (text == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                inputView.setText("");
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The decoded text replaces the whole box, and the cursor moves to
                                // its end.
                                inputView.setText(new String(Base64.decode(text,
                                        Base64.DEFAULT)));
                                inputView.setSelection(inputView.getText().length());
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Both closing callbacks drop the client if it is still the current one, so the next
            // releaseCleanables call builds a new one.
            if (socketClient == this) {
                loggedIn = false;
                socketClient = null;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getRightIconView();
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // Clearing the field here as well means a failed connect also ends the retry loop in
            // releaseCleanables.
            if (socketClient == this) {
                loggedIn = false;
                socketClient = null;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getRightIconView();
                }
            });
        }
    }
}
