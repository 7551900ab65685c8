/*
 * Tests push messaging end to end and the notification centre. The first test places a message on
 * the backend and sends its type over a RabbitMQ broker to the device's queue; RabbitmqService
 * consumes it, the message is stored and notified, and tapping the notification opens
 * ApnListActivity. The second fetches messages through ApnDelegate's callback, then checks the
 * list's order, where a click leads, and that showing the messages marks them read. Both tests
 * register a new member on the shared backend, and Members.waitFor polls for the results that
 * arrive on other threads.
 */
package com.galnovio.wonderfie.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.apn.gui.ApnListActivity;
import com.galnovio.wonderfie.apn.message.ApnStore;
import com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.gui.MemberLoginActivity;
import com.galnovio.wonderfieapn.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Push messages over the RabbitMQ broker .ci/run starts, and the notification centre. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackendServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // a phone whose storage is there (the push service waits for it)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * T carries the type and alert the text; the other keys are always sent empty.
     */
    private static JSONObject message(String type, String alert) throws Exception {
        return new JSONObject().put("T", type).put("alert", alert).put("category", "").put("R", "").put("ST", "");
    }

    private String signedInMember() throws Exception {
        // nanoTime makes the email unique, because the backend persists across tests.
        String email = "ann" + System.nanoTime() + "@example.org";
        String nbr = Members.register(email, "pw", "Ann");
        Members.signIn(email, "pw");
        return nbr;
    }

    @Test
    public void aMessagePublishedToTheDeviceQueueIsFetchedStoredAndNotified() throws Exception {
        String me = signedInMember();
        // The text waits on the backend; the broker message below carries only the type, so the
        // stored alert must come from the backend.
        server.putMessage(me, message("Main", "Storage <b>doubled</b>"));

        // the app's start started the push service, which listens on the device's queue
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RabbitmqService.class.getName(), started.getComponent().getClassName());
        ServiceController<RabbitmqService> service = Robolectric.buildService(RabbitmqService.class, started).create();
        // The service saved its queue name under rabbitmq_clientID; the value is empty while it
        // has not been saved yet.
        String queue = app.getSharedPreferences("apn", Context.MODE_PRIVATE).getString("rabbitmq_clientID", "");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ConnectionFactory broker = new ConnectionFactory();
        broker.setHost("127.0.0.1");
        broker.setPort(5655);
        broker.setUsername("USERNAME_PLACEHOLDER");
        broker.setPassword("PASSWORD_PLACEHOLDER");
        Connection connection = broker.newConnection();
        try {
            Members.waitFor("the device's queue", () -> {
                try {
                    // a fresh channel each time: asking for a queue not there yet closes the channel
                    return connection.createChannel().consumerCount(queue) == 1;
                } catch (Exception e) {
                    return false;
                }
            });
            Channel channel = connection.createChannel();
            // Publishing to the default exchange with the queue name as routing key delivers
            // directly to that queue.
            channel.basicPublish("", queue, null,
                    new JSONObject().put("content", new JSONObject().put("T", "Main")).toString().getBytes("UTF-8"));
            Members.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        } finally {
            connection.close();
            service.destroy();
        }
        // a push service that is stopped starts again
        Members.waitFor("the service started again", () -> {
            // peek leaves the intent queued, so repeated polls can see the same restart.
            Intent again = shadowOf(app).peekNextStartedService();
            return again != null && RabbitmqService.class.getName().equals(again.getComponent().getClassName());
        });

        // The store keeps the alert with its markup, and the notification shows it with the tags
        // removed.
        assertEquals("Storage <b>doubled</b>", new ApnStore().loadMain().getAlert());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Storage doubled", shadowOf(shown).getContentText().toString());

        // tapping it opens the notification centre with the message, not yet read
        shown.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The intent names an alias, so the activity it resolves to is compared instead of the
        // component name.
        assertEquals(ApnListActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.targetActivity);
        ApnListActivity centre = Robolectric.buildActivity(ApnListActivity.class, open).setup().get();
        ListView list = (ListView) centre.findViewById(R.id.list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Storage doubled", Members.text(row, R.id.apn_notify_content));
        // A visible divider marks an unread message; the second test shows it hidden once the
        // message has been read.
        assertEquals(View.VISIBLE, row.findViewById(R.id.apn_notify_divider).getVisibility());
    }

    @Test
    public void theNotificationCentreAsksForSignInListsNewestFirstOpensAlbumMessagesAndMarksRead() throws Exception {
        // Opened while signed out, the centre goes to login; this same activity's list is read
        // again later, after sign-in.
        ApnListActivity signedOut = Robolectric.buildActivity(ApnListActivity.class).setup().get();
        assertEquals(MemberLoginActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        String me = signedInMember();
        server.putMessage(me, message("Main", "first"));
        server.putMessage(me, message("Main", "second"));
        // Calling the fetch callback directly pulls the two queued messages; the third comes in a
        // second fetch, which makes it the newest.
        ApnDelegate.getInstance().CallBack_getMsg(null, null);
        server.putMessage(me, message("Main", "third"));
        ApnDelegate.getInstance().CallBack_getMsg(null, null);
        // an album message, kept as the album push keeps it (one per type), is listed first
        new ApnStore().saveMessage(message("wfAlbum", "Bo liked Trip"));
        // Four are stored: the three fetched and the album message.
        assertEquals(4, new ApnStore().loadAll().size());
        // Gives the centre opened earlier time to reload, so its list shows all four messages.
        TestSupport.run(100);

        ListView list = (ListView) signedOut.findViewById(R.id.list_view);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Bo liked Trip", Members.text(list.getAdapter().getView(0, null, list), R.id.apn_notify_content));
        View newest = list.getAdapter().getView(1, null, list);
        assertEquals("third", Members.text(newest, R.id.apn_notify_content));
        // The newest plain message is still unread the first time it is shown.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.apn_notify_divider).getVisibility());
        // opening the album message opens the album message list
        shadowOf(list).performItemClick(0);
        assertEquals("com.galnovio.wonderfie.book.gui.BookMsgListActivity",
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // shown once, the messages are read: the next opening shows them so
        ApnListActivity again = Robolectric.buildActivity(ApnListActivity.class).setup().get();
        list = (ListView) again.findViewById(R.id.list_view);
        // Row 1 was unread before; now its divider is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.apn_notify_divider).getVisibility());
        // A refresh broadcast with this action must also have been sent at some point during the
        // test.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.galnovio.wonderfie.action.apn.notifymsg.refresh".equals(i.getAction())));
    }
}
