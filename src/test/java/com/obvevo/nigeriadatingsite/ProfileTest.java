/*
 * Covers the profile screens against StubServers: viewing another user's profile and full-size
 * photo, and reporting a user through SendFeedbackActivity, including a blank report that must
 * fail. It also covers editing one's own profile with a birth date the server refuses and then one
 * it accepts, replacing the photo, and the whole-years age helper. Photos go through real temp
 * files, and the server's image endpoint returns exactly the bytes stored for a user.
 */
package com.obvevo.nigeriadatingsite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnotherUsersProfileAndTheirBigPicture() throws Exception {
        logIn("viewer");
        StubServers.User ada = StubServers.createUser(unique("ada"), "pw");
        ada.bio = "Loves jollof";
        ada.gender = "f";
        ada.place = "2";
        ada.birthDate = "1990-01-01";
        File picture = File.createTempFile("picture", ".png");
        // A 7 by 5 PNG, so its decoded width differs from the 48 by 48 canvas it is later drawn
        // on.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picture);
        ada.photo = Files.readAllBytes(picture.toPath());

        ShowProfileActivity activity = open(ShowProfileActivity.class, new Intent().putExtra("username", ada.username));
        View root = activity.getWindow().getDecorView();
        await(() -> text(root, R.id.textViewDescription).length() > 0);
        assertEquals("Loves jollof", text(root, R.id.textViewBio));
        // Place code "2" becomes Abuja through StubServers.PLACES. The age comes from the helper
        // itself, so the check does not depend on today's date.
        assertEquals("Female, " + Helper.BirthDateToAge("1990-01-01") + ", Abuja", text(root, R.id.textViewDescription));

        activity.findViewById(R.id.buttonBigPicture).performClick();
        PhotoViewActivity big = open(PhotoViewActivity.class, shadowOf(activity).getNextStartedActivity());
        ImageView imageView = (ImageView) ((ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0);
        imageView.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // Intrinsic width follows the fetched PNG's 7 pixels, not the view's size, so it shows the
        // HTTPS image was loaded.
        await(() -> imageView.getDrawable().getIntrinsicWidth() == 7);
    }

    @Test
    public void reportsAUserAsFeedbackAndRefusesAnEmptyOne() throws Exception {
        StubServers.User me = logIn("reporter");
        StubServers.User rude = StubServers.createUser(unique("rude"), "pw");
        ShowProfileActivity profile = open(ShowProfileActivity.class, new Intent().putExtra("username", rude.username));
        profile.findViewById(R.id.buttonReportUser).performClick();
        // Report user starts SendFeedbackActivity with the reported username as its text extra,
        // which fills the field.
        SendFeedbackActivity report = open(SendFeedbackActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals(rude.username, text(report.getWindow().getDecorView(), R.id.editTextFeedback));
        report.findViewById(R.id.buttonSend).performClick();
        await(report::isFinishing);
        // feedback_add stores each entry as sender, colon, space, text.
        assertTrue(StubServers.feedback.contains(me.username + ": " + rude.username));

        // With no extra the field stays empty. feedback_add answers success false for blank text,
        // and the test expects the #5 toast with the screen left open.
        SendFeedbackActivity empty = open(SendFeedbackActivity.class, new Intent());
        empty.findViewById(R.id.buttonSend).performClick();
        await(() -> "Connection or other problems(#5)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(empty.isFinishing());
    }

    @Test
    public void updatesMyProfileAndPhotoAndShowsTheServersError() throws Exception {
        StubServers.User me = logIn("editor");
        ProfileUpdateActivity update = open(ProfileUpdateActivity.class, new Intent());
        Spinner places = (Spinner) update.findViewById(R.id.spinnerPlace);
        // Places load asynchronously. Position 1 is expected to be code "1", Lagos, behind one
        // extra entry.
        await(() -> places.getCount() == StubServers.PLACES.length + 1);
        ((EditText) update.findViewById(R.id.editTextBio)).setText("Engineer in Lagos");
        ((RadioButton) update.findViewById(R.id.radioMale)).setChecked(true);
        places.setSelection(1);
        ((EditText) update.findViewById(R.id.editTextBirthDate)).setText("05/05/1995");
        update.findViewById(R.id.buttonUpdate).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error occurred(#2)", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(update.isFinishing());

        ((EditText) update.findViewById(R.id.editTextBirthDate)).setText("1995-05-05");
        update.findViewById(R.id.buttonUpdate).performClick();
        await(update::isFinishing);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_my_profile);
        // Idles so the my-profile view is in place before R.id.container is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = main.findViewById(R.id.container);
        await(() -> text(root, R.id.textViewBio).length() > 0);
        assertEquals("Engineer in Lagos", text(root, R.id.textViewBio));
        assertEquals("Male, " + Helper.BirthDateToAge("1995-05-05") + ", Lagos", text(root, R.id.textViewDescription));

        ProfileUpdateActivity photo = open(ProfileUpdateActivity.class, new Intent());
        photo.findViewById(R.id.buttonChangePhoto).performClick();
        // Change photo starts a GET_CONTENT picker for a result. The test answers it with a file
        // URI instead of running a picker.
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        // Four bytes, not a real JPEG: profile_photo_update stores whatever file part arrives, so
        // the stored bytes match exactly.
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(photo::isFinishing);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, me.photo);
        // The app also keeps its own profile.jpg under its data directory.
        assertTrue(new File(photo.getApplicationInfo().dataDir, "profile.jpg").exists());
    }

    @Test
    public void countsAgeInWholeYearsUpToTheBirthday() {
        // Exactly 20 years ago today gives 20. One day later, that birthday has not yet come this
        // year, which gives 19.
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.add(java.util.Calendar.YEAR, -20);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        assertEquals("20", Helper.BirthDateToAge(format.format(date.getTime())));
        date.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals("19", Helper.BirthDateToAge(format.format(date.getTime())));
    }
}
