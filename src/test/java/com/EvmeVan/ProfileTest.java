/*
 * Edits a new user's profile on the profile screen and checks that the edits are kept locally,
 * sent to the test backend, and shown in the dashboard's side menu. The test changes the name, the
 * avatar, the real test's date and the desired score. Leaving the screen through its controller
 * triggers the save, and the test then waits for the backend's user and usertest rows. The picture
 * upload needs native graphics, because the upload reads the picture's type from its content.
 */
package com.EvmeVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.Util;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuFragment;
import com.EvmeVan.ui.main.ProfileActivity;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** Edit the profile (and the side menu's header shows it). Native graphics, as on a device: the upload reads the picture's type from its content. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /** The profile row at this position, as the list shows it. */
    private static TextView row(ProfileActivity profile, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // must only ask for rows already on screen.
        RecyclerView rows = profile.findViewById(R.id.profile_list);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.profile_row_text);
    }

    private JsonObject realTest() {
        // Picks the first usertest row whose type is the real test; get() throws if the backend
        // holds no such row.
        return backend.rows("usertest").stream().filter(row -> row.get("type").getAsInt() == UserTest.TestType.Real.ordinal()).findFirst().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void nameAvatarTestDateAndDesiredScoreAreSavedAndSent() throws Exception {
        DashboardActivity dashboard = dashboard("profile@mail.example");
        click(dashboard.findViewById(R.id.user_photo));
        // The profile screen is built from the intent the photo tap started, so the test keeps its
        // controller and can drive the pause, stop and destroy that save the profile.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ProfileActivity profile = controller.get();
        TextView name = profile.findViewById(R.id.profile_username);
        // A one-letter name sets an error carrying the minimum length of 2, and a longer name then
        // replaces it.
        name.setText("A");
        assertEquals(app.getString(R.string.minimum_error_message, 2), name.getError().toString());
        name.setText("Countess");

        // A file that is no picture is refused; a picture from the gallery is uploaded.
        click(profile.findViewById(R.id.profile_image));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The gallery chooser wraps the real request, whose type asks for any image.
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        // A plain text file returned as the picked item is refused with the picking-failed alert,
        // and no upload is made.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(app.getString(R.string.error_picking_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Writes a 40 by 40 solid blue PNG to the cache directory to serve as the gallery picture.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits for the latest dialog, shown during the upload, to close before the saved avatar
        // is read.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        String avatar = User.singleton.get().avatar.getValue();
        // The avatar becomes an address under the backend's upload path, ending in .jpeg.
        assertTrue(avatar, avatar.startsWith(backend.url() + "utilities/upload/1000_") && avatar.endsWith(".jpeg"));
        try (InputStream in = new URL(avatar).openStream()) {
            byte[] start = new byte[2];
            in.read(start);
            // The first two bytes 0xFF 0xD8 are the JPEG start marker, so the uploaded file is a
            // JPEG even though a PNG was picked.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);
        }

        // The test date a year on, and a desired score of 1450 of 1600.
        click((View) row(profile, 3).getParent());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The chosen test date is one year from today, set through updateDate with the year, month
        // and day from the calendar.
        day.add(Calendar.YEAR, 1);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        idleFor(100);
        assertEquals(DateFormat.getDateInstance().format(day.getTime()), row(profile, 3).getText().toString());
        click((View) row(profile, 4).getParent());
        idleFor(100);
        AlertDialog score = (AlertDialog) ((NumberPickerDialog) profile.getSupportFragmentManager().findFragmentByTag("score")).getDialog();
        // The score picker counts in steps of 10 from 400, so a desired score of 1450 is index
        // (1450 - 400) / 10 = 105.
        find(score.getWindow().getDecorView(), NumberPicker.class, null).setValue((1450 - 400) / 10);
        click(score.getButton(DialogInterface.BUTTON_POSITIVE));
        idleFor(100);
        assertEquals("1450", row(profile, 4).getText().toString());

        // Leaving the screen saves the user and the test and sends them.
        controller.pause().stop().destroy();
        // Destroying the screen starts the save; the wait ends only when the real test's target
        // score and the user's avatar have both reached the backend.
        idleUntil(() -> realTest().get("target_score").getAsInt() == 1450 && backend.rows("user").iterator().next().has("avatar"));
        JsonObject user = backend.rows("user").iterator().next();
        assertEquals(Arrays.asList("Countess", avatar), Arrays.asList(user.get("nickname").getAsString(), user.get("avatar").getAsString()));
        JsonObject test = realTest();
        // Both dates are formatted with the default date format, so only the day is compared and
        // the time of day stored on the server does not matter.
        assertEquals(DateFormat.getDateInstance().format(day.getTime()), DateFormat.getDateInstance().format(Util.parseDate(test.get("test_date").getAsString(), true)));

        // Back on the dashboard, the side menu's header shows the new desired score and test date.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        sideMenuItem(dashboard, R.string.bookmarks);
        idleFor(1000);
        View header = dashboard.findViewById(R.id.hamburger_container);
        // The expected test date is formatted by the side menu's own formatter from the real test
        // stored locally, so the header is compared with the same text the menu builds.
        assertEquals(Arrays.asList("1450", HamburgerMenuFragment.Companion.formatTestDate(UserTest.table.getBy(UserTest.TestType.Real, 1).testDate.getValue())),
                Arrays.asList(text(header, R.id.user_desired_score), text(header, R.id.user_test_date)));
        assertSeen(header.findViewById(R.id.user_desired_score));
        assertSeen(header.findViewById(R.id.user_test_date));
    }
}
