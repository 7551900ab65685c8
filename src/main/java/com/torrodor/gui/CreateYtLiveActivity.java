/*
 * Links a Google account, then creates a YouTube live broadcast and returns its ingest and watch
 * details to the caller. A three-step panel flow (sign-in, account, form) runs on targetState and
 * refreshPanels. refreshPanels inflates each panel on first use, and showPanel hides the previous
 * one. The form's title and privacy go into a LiveActionYt, and startLive builds an OAuth
 * credential for the saved account and runs BroadcastCreateTask, which makes the API calls off the
 * main thread. On success the activity finishes with the LiveActionYt as its result; on failure
 * onCancelled turns the exception into a dialog, a toast or a recovery intent.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.torrodor.live.LiveActionYt;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social.google.GooglePlusSession;
import com.galnovio.wonderfie.member.social.login.LoginCleaner;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.Arrays;

public class CreateYtLiveActivity extends CreateLiveBaseActivity {

    /**
     * OAuth scopes requested for the saved account; startLive passes them to
     * GoogleAccountCredential.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.force-ssl" };
    /**
     * Built on the first startLive and reused after that; only its selected account name is reset
     * on each call.
     */
    private GoogleAccountCredential credential;

    // Panels
    private View signInView;
    private View accountView;
    private View formView;

    // Account Panel
    private TextView nameView;
    private MyImageView photoView;
    private String accountName;
    private String displayName;
    private String photoUrl;

    // Form Panel
    private View publicOption;
    private View privateOption;
    private View unlistedOption;
    /**
     * Broadcast title typed on the form panel; startLive reads it, and its TextWatcher keeps it
     * free of line breaks.
     */
    EditText titleInput;

    /**
     * Holds the title, privacy and account, plus the IDs and URLs the API returns; refreshPanels
     * creates it and finishWithResult hands it back to the caller.
     */
    LiveActionYt liveAction;

    // Panel to show and panel currently shown: 0 sign-in, 1 account, 2 form
    short targetState = 0;
    /**
     * Records which panel is visible so showPanel can hide it once targetState moves elsewhere;
     * the two differ only between a state change and the next showPanel call.
     */
    private short currentState = 0;

    /**
     * Runs the Google sign-in; activity results and permission results are forwarded to it.
     */
    GooglePlusSession signInHelper = new GooglePlusSession();


    /**
     * Runs the three YouTube API requests on a background thread; a failure is stored in exception
     * and reported through onCancelled, not onPostExecute.
     */
    private final class BroadcastCreateTask extends AsyncTask {

        private YouTube youTube = null;
        private Exception exception = null;
        private Context context;


        /**
         * Builds a YouTube client whose requests are authorized by the given credential, so the
         * credential must already have an account selected.
         */
        BroadcastCreateTask(Context context, GoogleAccountCredential credential) {
            this.context = context;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(
                            WFApp.getInstance().getApplicationInfo().name)
                    .build();
        }


        /**
         * Inserts a broadcast, inserts a stream, then binds the stream to the broadcast; the bind
         * needs both returned IDs, so this order is fixed. Each step copies its result into
         * liveAction, so values from steps that succeeded stay set if a later step throws. Returns
         * the bound broadcast, or null after an exception.
         */
        private LiveBroadcast createBroadcast() {

            LiveBroadcast broadcast = null;

            try {

                // Insert broadcast
                LiveBroadcast broadcastReq = new LiveBroadcast();
                LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
                snippet.setTitle(liveAction.getTitle());
                // The broadcast is scheduled to start at the current time.
                snippet.setScheduledStartTime(new DateTime(System.currentTimeMillis()));
                broadcastReq.setSnippet(snippet);
                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // Maps the 0, 1 or 2 privacy index chosen on the form to the API's privacy status.
                status.setPrivacyStatus(LiveActionYt.privacyStatusOf(liveAction.getPrivacy()));
                broadcastReq.setStatus(status);
                LiveBroadcast insertedBroadcast = youTube.liveBroadcasts().insert("snippet,status,contentDetails", broadcastReq).execute();
                // The chat ID is read from the inserted broadcast, because the bind below only
                // asks for id and contentDetails.
                String chatId = insertedBroadcast.getSnippet().getLiveChatId();
                liveAction.setLiveChatId(chatId);

                // Insert stream
                LiveStreamSnippet streanSnippet = new LiveStreamSnippet();
                streanSnippet.setTitle(liveAction.getTitle());
                CdnSettings cdnSetting = new CdnSettings();
                // Resolution and frame rate are left variable and ingestion is RTMP, so the push
                // URL built below is an RTMP target.
                cdnSetting.setResolution("variable");
                cdnSetting.setFrameRate("variable");
                cdnSetting.setIngestionType("rtmp");
                LiveStream streamReq = new LiveStream();
                streamReq.setKind("youtube#liveStream");
                streamReq.setSnippet(streanSnippet);
                streamReq.setCdn(cdnSetting);
                LiveStream insertedStream = youTube.liveStreams().insert("snippet,cdn", streamReq).execute();
                // The push URL joins the ingestion address and the stream name with a slash; for
                // address A and name N it is "A/N".
                String url = insertedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
                        insertedStream.getCdn().getIngestionInfo().getStreamName();
                liveAction.setPushUrl(url);

                // Bind stream onto broadcast
                YouTube.LiveBroadcasts.Bind bind = youTube.liveBroadcasts().bind(insertedBroadcast.getId(), "id,contentDetails");
                // The new stream is bound by its ID to the broadcast inserted above.
                bind.setStreamId(insertedStream.getId());
                LiveBroadcast returnedBroadcast = bind.execute();
                // The watch URL and the broadcast ID both use the ID returned by the bind.
                liveAction.setWatchUrl("https://www.youtube.com/watch?v=" + returnedBroadcast.getId());
                liveAction.setBroadcastId(returnedBroadcast.getId());
                // The stream ID is read back from the bound broadcast's content details.
                liveAction.setStreamId(returnedBroadcast.getContentDetails().getBoundStreamId());

                // Return
                broadcast = returnedBroadcast;

            } catch (Exception e) {
                // Any failure, including auth and API errors, is kept for onCancelled;
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                e.printStackTrace();
                exception = e;
                cancel(true);
            }

            return broadcast;
        }


        /**
         * Runs on the worker thread; the parameters are ignored because everything comes from
         * liveAction and the client.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            return createBroadcast();
        }


        /**
         * Shows the loading dialog on the main thread before the requests start.
         */
        @Override
        protected final void onPreExecute() {
            WFApp.getInstance().showLoadingDialog(context, null, 0.0F, false, true);
        }


        /**
         * Reached only when no exception cancelled the task, so liveAction holds every returned
         * value when it goes back to the caller.
         */
        @Override
        protected final void onPostExecute(Object o) {
            WFApp.getInstance().hideLoading();
            finishWithResult();
        }


        /**
         * Hides the loading dialog, then chooses a reaction by exception type; nothing is shown
         * when exception is null.
         */
        @Override
        protected final void onCancelled() {
            WFApp.getInstance().hideLoading();

            if (exception != null) {
                // A Play Services availability error passes its connection status code to a
                // dialog, which is then shown.
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    com.google.android.gms.common.b.a().a(
                            CreateYtLiveActivity.this,
                            ((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode()
                    ).show();

                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // Launches the recovery intent with request code 1001; onActivityResult calls
                    // startLive again if it returns RESULT_OK.
                    Intent intent = ((UserRecoverableAuthIOException) exception).getIntent();
                    startActivityForResult(intent, 1001);

                } else if (exception instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException ex = (GoogleJsonResponseException) exception;
                    String errorMessage = null;
                    // Only a 403 gets a localized message, and only when its text matches one of
                    // the two known messages, ignoring case.
                    if (ex.getDetails() != null && ex.getDetails().getCode() == 403) {
                        String error = ((GoogleJsonResponseException) exception).getDetails().getMessage();
                        // Matching is on the whole message text, so any other 403 wording falls
                        // through to the generic toast below.
                        if ("The user is not enabled for live streaming.".equalsIgnoreCase(error)) {
                            errorMessage = getString(R.string.gw_live_yt_err_not_enabled);
                        } else if ("The user is blocked from live streaming.".equalsIgnoreCase(error)) {
                            errorMessage = getString(R.string.gw_live_yt_err_blocked);
                        }

                    }

                    // The confirm action opens a help page in the browser; the cancel action does
                    // nothing.
                    if (errorMessage != null) {
                        showConfirmDialog(errorMessage, getString(R.string.gw_live_yt_go_auth), new Runnable() {
                            @Override
                            public void run() {
                                String urlString = "https://support.google.com/youtube/answer/171664";
                                DialogUtils.openUrl(CreateYtLiveActivity.this, urlString);
                            }
                        }, getString(android.R.string.cancel), new Runnable() {
                            @Override
                            public void run() {
                                // Empty
                            }
                        });

                    } else {
                        // Uses the API's error message first and falls back to the exception
                        // message when the details or their message are missing.
                        String errorStr = ex.getDetails() != null ? ex.getDetails().getMessage() : null;
                        if (errorStr == null) errorStr = exception.getMessage();
                        showToast(errorStr, 1500);
                    }

                } else {
                    // Any other exception type is shown as a toast with its own message.
                    showToast(exception.getMessage(), 1500);
                }
            }
        }

    }


    // ************************************************************
    // UI
    // ************************************************************

    private void showPanel(View panel) {
        // Makes the requested panel visible, then hides the panel for currentState if the state
        // changed. For example, going from account to form with targetState 2 and currentState 1
        // shows the form, hides the account panel and sets currentState to 2. Callers must set
        // targetState first, or the old panel stays visible.
        panel.setVisibility(View.VISIBLE);

        if (targetState != currentState) {
            View currentPanel = null;
            switch (currentState) {
                case 0:
                    currentPanel = signInView;
                    break;
                case 1:
                    currentPanel = accountView;
                    break;
                case 2:
                    currentPanel = formView;
                    break;
            }
            // A panel that was never inflated is null and needs no hiding.
            if (currentPanel != null) {
                currentPanel.setVisibility(View.GONE);
            }

            currentState = targetState;
        }
    }


    /**
     * Shows the panel for targetState, inflating and wiring it the first time and refreshing its
     * content on each call. Click handlers change targetState and call this method again to move
     * between panels.
     */
    @Override
    protected final void refreshPanels() {

        // liveAction is created on the first refresh and gets the activity's handler.
        if (liveAction == null) {
            liveAction = new LiveActionYt();
            liveAction.setHandler(handler);
        }

        switch (targetState) {
            case 0:

                // A saved account name skips sign-in: targetState becomes 1 and the method
                // recurses once. Case 1 never recurses, so this cannot loop.
                SharedPreferences sp = WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", Context.MODE_PRIVATE);
                accountName = sp.getString("accountName", null);
                displayName = sp.getString("name", null);
                photoUrl = sp.getString("photo", null);
                if (!TextUtils.isEmpty(accountName)) {
                    targetState = 1;
                    refreshPanels();
                    return;
                }

                // Inflated and added to the container only once; later visits just call showPanel.
                if (signInView == null) {
                    signInView = LayoutInflater.from(this).inflate(R.d.P, container, false);
                    container.addView(signInView);

                    signInView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePage();
                        }
                    });

                    signInView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After sign-in, the member login runs first when member accounts are
                            // enabled and nobody is logged in yet; otherwise the account is saved
                            // straight away.
                            signInHelper.signIn(CreateYtLiveActivity.this, new MessageHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (MemberUtils.isMemberEnabled() && !MemberManager.getInstance().isLoggedIn()) {
                                        WFApp.getInstance().showLoading(CreateYtLiveActivity.this, null);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The login call blocks, so it runs on a new thread
                                                // and posts its result back through the handler
                                                // before touching the UI.
                                                final Result result = new LoginCleaner(CreateYtLiveActivity.this).login(signInHelper);
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        WFApp.getInstance().hideLoading();
                                                        if (result.hasError()) {
                                                            showToast(result.getMessage(), 1000);
                                                        } else {
                                                            // On success onAccountReady saves the account, which
                                                            // moves to the account panel.
                                                            onAccountReady();
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();

                                    } else {
                                        saveAccount();
                                    }
                                }
                            });
                        }
                    });
                }

                showPanel(signInView);
                break;

            case 1:

                if (accountView == null) {
                    accountView = LayoutInflater.from(this).inflate(R.d.R, container, false);
                    container.addView(accountView);

                    accountView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePage();
                        }
                    });

                    nameView = (TextView)accountView.findViewById(android.R.id.text1);
                    photoView = (MyImageView)accountView.findViewById(R.c.aK);
                    // Measuring with unspecified specs gives the view's natural width, and half of
                    // that as the corner radius makes the photo round; a width of 96 gives a
                    // radius of 48.
                    photoView.measure(0, 0);
                    photoView.setCornerRadius(photoView.getMeasuredWidth() / 2);

                    accountView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            targetState = 2;
                            refreshPanels();
                        }
                    });

                    // Sign-out removes the three stored keys, so case 0 finds no account and shows
                    // the sign-in panel.
                    accountView.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", Context.MODE_PRIVATE)
                                    .edit().remove("accountName").remove("name").remove("photo").apply();
                            targetState = 0;
                            refreshPanels();
                        }
                    });
                }

                // Name and photo are refreshed on every visit, because a different account may
                // have been saved since the panel was built.
                nameView.setText(displayName);
                new ImageHelper().display(photoUrl, photoView);
                showPanel(accountView);
                break;

            case 2:
                // On the form, back returns to the account panel, close leaves the page and the
                // main button starts the broadcast.
                if (formView == null) {
                    formView = LayoutInflater.from(this).inflate(R.d.O, container, false);
                    container.addView(formView);

                    formView.findViewById(R.c.al).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            targetState = 1;
                            refreshPanels();
                        }
                    });

                    formView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePage();
                        }
                    });

                    formView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLive();
                        }
                    });

                    // Privacy: 0 public, 1 unlisted, 2 private
                    formView.findViewById(R.c.bS).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacy(0);
                            refreshPrivacyOptions();
                        }
                    });

                    formView.findViewById(R.c.bQ).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacy(1);
                            refreshPrivacyOptions();
                        }
                    });

                    formView.findViewById(R.c.G).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacy(2);
                            refreshPrivacyOptions();
                        }
                    });

                    // These three views only show the selection; refreshPrivacyOptions marks the
                    // one that matches liveAction's privacy.
                    publicOption = formView.findViewById(R.c.ae);
                    privateOption = formView.findViewById(R.c.W);
                    unlistedOption = formView.findViewById(R.c.ab);

                    titleInput = (EditText)formView.findViewById(android.R.id.edit);
                    // The done action or the Enter key hides the keyboard and clears focus;
                    // returning true consumes the event.
                    titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean result = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                result = true;
                                // Hide keyboard
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    v.clearFocus();
                                }
                            }
                            return result;
                        }
                    });
                    titleInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Empty
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Empty
                        }
                        @Override
                        public void afterTextChanged(Editable e) {
                            if (e != null) {
                                String text = e.toString();
                                // Line breaks are stripped from the title; setText fires this
                                // watcher again, but the new text has none, so the update stops
                                // there.
                                if (text.contains("\n")) {
                                    text = text.replaceAll("\n", "");
                                    titleInput.setText(text);
                                }
                            }
                        }
                    });
                }

                // Syncs the selection with liveAction each time the form is shown.
                refreshPrivacyOptions();
                showPanel(formView);
                break;
        }
    }


    // ************************************************************
    // Logic
    // ************************************************************

    public final void finishWithResult() {
        // The helper is released before the result is set and the activity finishes.
        helper.release();

        Intent data = new Intent();
        // liveAction goes back as an extra keyed by its class's canonical name, so the caller must
        // read it with the same key.
        data.putExtra(LiveActionYt.class.getCanonicalName(), liveAction);
        setResult(Activity.RESULT_OK, data);
        finish();
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }


    /**
     * Clears all three options, then selects the one for the current index; a value other than 0,
     * 1 or 2 leaves none selected.
     */
    final void refreshPrivacyOptions() {
        publicOption.setSelected(false);
        privateOption.setSelected(false);
        unlistedOption.setSelected(false);
        switch (liveAction.getPrivacy()) {
            case 2:
                privateOption.setSelected(true);
                break;

            case 1:
                unlistedOption.setSelected(true);
                break;

            case 0:
                publicOption.setSelected(true);
                break;
        }
    }


    /**
     * Copies the signed-in account name, display name and photo URL into fields and shared
     * preferences, then moves to the account panel. Later refreshes of case 0 read these
     * preferences and skip the sign-in panel.
     */
    final void saveAccount() {
        accountName = signInHelper.getAccountName();
        Person me = signInHelper.getPerson();
        displayName = me.getDisplayName();
        // The photo URL is stored empty when the person has no image.
        photoUrl = "";
        if (me.getImage() != null) photoUrl = me.getImage().getUrl();

        WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", Context.MODE_PRIVATE).edit()
                .putString("accountName", accountName)
                .putString("name", displayName)
                .putString("photo", photoUrl)
                .apply();

        targetState = 1;
        refreshPanels();
    }


    /**
     * Checks the title, fills liveAction, prepares the credential and starts BroadcastCreateTask.
     * It also runs again after a recovery flow returns RESULT_OK, and it reads the title afresh
     * each time.
     */
    final void startLive() {

        String broadcastTitle = titleInput.getText().toString();
        // An empty title shows a hint toast and focuses the input instead of calling the API.
        if (TextUtils.isEmpty(broadcastTitle)) {
            showToast(getString(R.string.gw_live_yt_tip_no_title), 1500);
            titleInput.requestFocus();
            return;
        }

        liveAction.setAccountName(accountName);
        liveAction.setTitle(broadcastTitle);

        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        // The account is set on every call, so the credential follows the currently saved account.
        credential.setSelectedAccountName(accountName);

        // Each attempt uses a new task instance, since an AsyncTask instance can execute only
        // once.
        new BroadcastCreateTask(this, credential).execute();
    }


    // ************************************************************
    // Android
    // ************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to signInHelper first, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);

        signInHelper.handleActivityResult(requestCode, resultCode);

        // Codes 1001 and 1002 retry startLive only on RESULT_OK; any other result leaves the form
        // as it is.
        switch (requestCode) {
            case 1001: // authorization
                if (resultCode == RESULT_OK) {
                    startLive();
                }
                break;

            case 1002:
                if (resultCode == RESULT_OK) {
                    startLive();
                }
                break;
        }
    }


    /**
     * Permission results are forwarded to signInHelper with only the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        signInHelper.handlePermissionsResult(requestCode);
    }


    /**
     * Runs after the member login succeeds; saving the account also moves to the account panel.
     */
    @Override
    protected final void onAccountReady() {
        super.onAccountReady();
        saveAccount();
    }
}
