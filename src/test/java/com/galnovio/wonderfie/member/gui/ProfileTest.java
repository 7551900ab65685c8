package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInWallpaper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class ProfileTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    @Test
    public void theMemberSeesCountersAndStorageRenamesChangesThePhotoAndSignsOut() throws Exception {
        String email = "pia" + System.nanoTime() + "@example.org";
        String me = Members.register(email, "pw", "Pia");
        for (String fan : new String[] {"Fan1", "Fan2"}) {
            // Each fan is a fresh member whose own session adds the follow, giving a follower
            // count of 2. The signed-in member's follow of Idol below gives a following count of
            // 1.
            Members.call(Members.member(fan)[0], "follow", "addFollow", "UserNbr", me);
        }
        String[] idol = Members.member("Idol");
        Members.signIn(email, "pw");
        Members.call(MemberManager.getInstance().getLoginInfo(), "follow", "addFollow", "UserNbr", idol[1]);

        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        View root = profile.getWindow().getDecorView();
        // The counters start at 0 and change once the server answers, so the wait is on that
        // change. Storage counts as loaded when the used-space text ends with the 1.0G total.
        Members.waitFor("the counters", () -> !Members.text(root, R.id.tv_follower_count).equals("0"));
        assertEquals("2", Members.text(root, R.id.tv_follower_count));
        assertEquals("1", Members.text(root, R.id.tv_following_count));
        Members.waitFor("the storage", () -> Members.text(root, R.id.tv_space_used).endsWith("/1.0G"));
        assertEquals("Pia", Members.text(root, R.id.tv_name));

        profile.findViewById(R.id.layout_change_name).performClick();
        MessageDialog rename = (MessageDialog) ShadowDialog.getLatestDialog();
        // The rename input is the first child of the dialog's content layout, and btn_left
        // confirms it. Afterwards both the screen and the server's getUserInfo row must carry the
        // new name.
        EditText field = (EditText) ((android.view.ViewGroup) rename.findViewById(com.galnovio.wonderfiebasic.R.id.layout_content)).getChildAt(0);
        field.setText("Pia Lee");
        rename.findViewById(com.galnovio.wonderfiebasic.R.id.btn_left).performClick();
        Members.waitFor("the new name", () -> Members.text(root, R.id.tv_name).equals("Pia Lee"));
        assertEquals("Pia Lee", Members.call(MemberManager.getInstance().getLoginInfo(), "mem", "getUserInfo", "UserNbr", me)
                .getJSONArray("Rows").getJSONObject(0).getString("UserName"));

        // new photo: picked in the gallery, squared in the crop screen, then uploaded
        profile.findViewById(R.id.layout_change_head).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Chooser item 0 must start an ACTION_PICK. Returning a content URI must make the screen
        // start the crop action, whose EXTRA_OUTPUT file the test fills with a 300x300 JPEG before
        // returning RESULT_OK.
        shadowOf(choose).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Members.waitFor("the uploaded photo", () -> MemberManager.getInstance().getMemberInfoValue("photo").startsWith(
                "http://127.0.0.1/files/users/" + me + "/"));
        String photo = MemberManager.getInstance().getMemberInfoValue("photo");
        assertTrue(photo, server.fileUrl("users/" + me, photo.substring(photo.lastIndexOf('/') + 1)).equals(photo));

        // hitCount is read before the click so the wait can require exactly one more mem/signout
        // call. The local logout and the finishing screen are checked at once; the server call is
        // awaited.
        int signOuts = server.hitCount("mem/signout");
        profile.findViewById(R.id.btn_logout).performClick();
        assertFalse(MemberManager.getInstance().isLoggedIn());
        assertTrue(profile.isFinishing());
        Members.waitFor("the server sign-out", () -> server.hitCount("mem/signout") == signOuts + 1);
    }
}
