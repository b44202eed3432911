/*
 * Covers the tutors screen, opened from the side menu or built directly. Location permission is
 * granted by hand, and the screen fills a featured carousel and a nearby list from the backend's
 * tutor rows. The tests then check a profile whose visit and contact are recorded on the user row,
 * connecting by a tutor's code, and a deep link that contacts a tutor and mails the parent's
 * phone. Requests the backend keeps to send on are read from its outbox through sent(), and stored
 * state through rows(). tutors() expects a fresh e-mail to sign up. connect() returns only after
 * the popup's progress view hides, so callers can read the error text at once.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.main.ShowDialogActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.tutors.TutorActivity;
import com.EvmeVan.ui.tutors.TutorConnectDialog;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tutors from the side menu (carousel, nearby list, profile, contact, connect by code), the tutoring request link. */
public class TutorsTest extends AppTestBase {

    /** The tutors screen, once the user has let it use the location. */
    private static TutorListActivity allowLocation(TutorListActivity tutors) {
        // Hands the screen a grant for both location permissions under request code 1, as the
        // system dialog's answer would. The screen then loads the tutors, and the helper waits
        // until its progress view is GONE.
        tutors.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> tutors.findViewById(R.id.tutors_loading_progress).getVisibility() == View.GONE);
        return tutors;
    }

    /** A new user after the content download opens the tutors, as the side menu's item starts it. */
    private TutorListActivity tutors(String email) throws Exception {
        signUp(email);
        next(OnBoardingMainActivity.class);
        // Builds the screen directly rather than through the side menu, once the user has signed
        // up and reached the onboarding screen.
        return allowLocation(Robolectric.buildActivity(TutorListActivity.class, new Intent(app, TutorListActivity.class)).setup().get());
    }

    private String userOnServer() {
        // Serialises the first user row as JSON text, so tests can check fields with contains().
        // Only the first row is read.
        return backend.rows("user").iterator().next().toString();
    }

    /** What the app sent to this endpoint, which the backend keeps to send on. */
    private JsonObject sent(String to) {
        // Synchronises on the backend while streaming its outbox, so this read does not overlap
        // other code that holds the same lock. It returns the first message to this endpoint, or
        // null if there is none yet.
        synchronized (backend) {
            return backend.outbox.stream().filter(o -> to.equals(o.get("to").getAsString())).findFirst().orElse(null);
        }
    }

    /** The connect-code popup, opened from the action bar's Connect. */
    private static View connectPopup(TutorListActivity tutors) {
        // Clicking the action bar's custom view opens the connect dialog. Its popup content is
        // reached through the screen's mTutorConnect field.
        click(tutors.getActionBar().getCustomView());
        return ((TutorConnectDialog) ReflectionHelpers.getField(tutors, "mTutorConnect")).getPopupWindow().getContentView();
    }

    private static void connect(View popup, String code) {
        ((EditText) popup.findViewById(R.id.tutor_enter_code)).setText(code);
        click(popup.findViewById(R.id.tutor_connect));
        // Returns once the connection progress is no longer VISIBLE, so the error text or the
        // connection result is in place when the caller reads it.
        idleUntil(() -> popup.findViewById(R.id.connectionProgress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void browseTutorsOpenOnesProfileWithItsVideoAndAskToBeContacted() throws Exception {
        menuItem(dashboard("tutee@mail.example"), R.string.tutor).performClick();
        TutorListActivity tutors = allowLocation(next(TutorListActivity.class));
        ViewPager featured = tutors.findViewById(R.id.featured_tutors);
        // With location allowed, the backend's tutors come out as one featured tutor and one
        // nearby tutor.
        assertEquals(1, featured.getAdapter().getCount());
        ListView nearby = tutors.findViewById(R.id.regular_tutors);
        assertEquals(1, nearby.getCount());
        assertEquals("Sam Okafor", text(nearby.getChildAt(0), R.id.name));
        assertEquals("Austin, United States", text(nearby.getChildAt(0), R.id.place));

        click(featured.getChildAt(0));
        TutorActivity profile = next(TutorActivity.class);
        assertEquals("Dana Reyes", text(profile.getWindow().getDecorView(), R.id.name));
        WebView video = (WebView) ((ViewGroup) profile.findViewById(R.id.video_view)).getChildAt(0);
        // The profile's video view holds a WebView, and the test checks the last URL it loaded.
        assertEquals("https://www.youtube.com/embed/dana-geometry", shadowOf(video).getLastLoadedUrl());
        // The visit is recorded on the server's user row as tutor_visited pointing at tutor 1. It
        // arrives after the profile opens, which is why the test waits.
        idleUntil(() -> userOnServer().contains("\"tutor_visited\":\"/api/v1/tutor/1/\""));

        clickCalling(profile, "contactTutor");
        // Confirms with the dialog's positive button. The contact request for tutor 1 and the
        // success toast follow it.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        idleUntil(() -> sent("tutor/contact") != null);
        assertEquals("1", sent("tutor/contact").get("tutor_id").getAsString());
        idleUntil(() -> app.getString(R.string.contact_success).equals(ShadowToast.getTextOfLatestToast()));
        idleUntil(() -> userOnServer().contains("\"tutor_contacted\":\"/api/v1/tutor/1/\""));
    }

    @Test
    public void aTutorsCodeConnectsToTheTutorAndMarksIt() throws Exception {
        TutorListActivity tutors = tutors("code@mail.example");
        View popup = connectPopup(tutors);
        ((EditText) popup.findViewById(R.id.tutor_enter_code)).setText("DANA1");
        // A five-character code is below the minimum of nine, so the error text shows and Connect
        // is disabled.
        assertEquals(app.getString(R.string.minimum_error_message, 9), text(popup, R.id.error_text));
        assertFalse(popup.findViewById(R.id.tutor_connect).isEnabled());
        // A nine-character code that matches no tutor gets the no_tutor message.
        connect(popup, "DANA54321");
        assertEquals(app.getString(R.string.no_tutor), text(popup, R.id.error_text));

        connect(popup, "DANA12345");
        // The right code creates one usertutorconnection row that stores the code used.
        idleUntil(() -> backend.rows("usertutorconnection").size() == 1);
        assertEquals("DANA12345", backend.rows("usertutorconnection").iterator().next().get("connect_code").getAsString());
        ViewPager featured = tutors.findViewById(R.id.featured_tutors);
        // After connecting, the featured card shows the connect icon, and a dialog tagged
        // connection names the tutor.
        assertEquals(View.VISIBLE, featured.getChildAt(0).findViewById(R.id.connect_icon).getVisibility());
        DialogFragment connected = (DialogFragment) tutors.getFragmentManager().findFragmentByTag("connection");
        assertEquals(app.getString(R.string.connection_dialog_text, "Dana"), text(connected.getView(), R.id.tutor_connection_text));
    }

    @Test
    public void theConnectionMessageClosesQuietlyAfterTheScreenTurnsAndGoesHome() throws Exception {
        signUp("turn@mail.example");
        next(OnBoardingMainActivity.class);
        ActivityController<TutorListActivity> screen = Robolectric.buildActivity(TutorListActivity.class, new Intent(app, TutorListActivity.class)).setup();
        connect(connectPopup(allowLocation(screen.get())), "DANA12345");
        // Waits for the connection dialog to appear before the screen is recreated.
        idleUntil(() -> screen.get().getFragmentManager().findFragmentByTag("connection") != null);
        // Within its five seconds the screen turns, then the user goes home.
        screen.recreate();
        // After recreate, the screen is paused, its state saved and then stopped, as going home
        // does. 6000 ms passes the five seconds while it is stopped.
        screen.pause().saveInstanceState(new Bundle()).stop();
        idleFor(6000);
        // Once the screen is back in front, no fragment tagged connection remains.
        screen.start().resume();
        idleFor(300);
        assertNull(screen.get().getFragmentManager().findFragmentByTag("connection"));
    }

    @Test
    public void aConnectedOrInactiveTutorIsNotConnectedAgain() throws Exception {
        TutorListActivity tutors = tutors("again@mail.example");
        // The first code creates the connection. The same code again gives tutor_already and adds
        // no row.
        connect(connectPopup(tutors), "SAMOK2027");
        idleUntil(() -> backend.rows("usertutorconnection").size() == 1);
        View popup = connectPopup(tutors);
        connect(popup, "SAMOK2027");
        assertEquals(app.getString(R.string.tutor_already), text(popup, R.id.error_text));

        // Tutor 1 is made inactive on the server and given a new modified_data. Its code is then
        // refused with tutor_no_longer_active, and the row count stays at one.
        JsonObject dana = backend.rows("tutor").stream().filter(t -> t.get("id").getAsString().equals("1")).findFirst().get();
        dana.addProperty("is_active", false);
        dana.addProperty("modified_data", java.time.Instant.now().toString().substring(0, 23));
        connect(popup, "DANA12345");
        assertEquals(app.getString(R.string.tutor_no_longer_active), text(popup, R.id.error_text));
        assertEquals(1, backend.rows("usertutorconnection").size());
    }

    @Test
    public void theTutoringLinkContactsTheTutorAndSendsTheParentsPhone() throws Exception {
        dashboard("parent@mail.example");
        // A view intent for the tutoring deep link to tutor 2, with sendInfo and phone set to
        // true, is handed to PreNotificationActivity as the system would hand it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("prep4sat://open/tutors/2?sendInfo=true&phone=true"));
        Robolectric.buildActivity(PreNotificationActivity.class, link).setup();
        // The link leads to ShowDialogActivity, and a contact request for tutor 2 is sent without
        // any confirmation step.
        ShowDialogActivity promo = next(ShowDialogActivity.class);
        idleUntil(() -> sent("tutor/contact") != null);
        assertEquals("2", sent("tutor/contact").get("tutor_id").getAsString());

        // The phone form is the support DialogFragment tagged tutor.
        View dialog = ((android.support.v4.app.DialogFragment) promo.getSupportFragmentManager().findFragmentByTag("tutor")).getView();
        ((EditText) dialog.findViewById(R.id.country_code)).setText("+1");
        // Submitting with only the country code filled sets phone_number_error on the phone field
        // and leaves the phone title unchanged.
        click(dialog.findViewById(R.id.submit));
        assertEquals(app.getString(R.string.phone_number_error), ((EditText) dialog.findViewById(R.id.phone)).getError().toString());
        assertEquals(app.getString(R.string.tutor_promo_phone_title), text(dialog, R.id.tutor_phone_title));

        ((EditText) dialog.findViewById(R.id.phone)).setText("617 555 0199");
        // With a number filled in, the title changes to thank_you_only and a send-email message
        // goes out. Its subject ends with the user's name and the country code joined to the
        // number, and the phone section is hidden.
        click(dialog.findViewById(R.id.submit));
        assertEquals(app.getString(R.string.thank_you_only), text(dialog, R.id.tutor_phone_title));
        idleUntil(() -> sent("utilities/send-email") != null);
        JsonObject mail = sent("utilities/send-email");
        assertEquals("tutor@tutoring.example", mail.get("to_email").getAsString());
        assertTrue(mail.get("subject").getAsString().endsWith("| Ada Lovelace | +1617 555 0199"));
        assertEquals(View.GONE, dialog.findViewById(R.id.phone_section).getVisibility());
    }
}
