/*
 * Shows one tutor's profile, loaded by the ID in the launching intent. The profile covers the
 * name, speciality, a distance string from the caller, city and country, a description clipped to
 * four lines, the avatar, the group-tutoring flag and an optional embedded video. Opening the
 * screen also records the visit on the stored User and saves it. showAll and hide switch between
 * an expanded state (full description, visible and playing video) and a collapsed one.
 * contactTutor asks for confirmation, sends analytics events, and on server success records the
 * contact on the User in the same way as the visit.
 */
package com.EvmeVan.ui.tutors;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.ui.view.LtgVideoView;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorActivity extends LtgActivity {

    /**
     * Intent extra keys read in onCreate; the distance text is shown verbatim, so callers must
     * pass it already formatted.
     */
    public static final String EXTRA_TUTOR_ID = "tutor_id";
    public static final String EXTRA_TUTOR_DISTANCE = "tutor_distance";

    /**
     * Collapsed height of the description; hide restores this limit and showAll lifts it to
     * Integer.MAX_VALUE.
     */
    private static final int MAX_DESCRIPTION_LINES = 4;

    private Tutor tutor;

    /**
     * Set by initTutorVideo; showAll and hide touch the video view only when it is true.
     */
    private boolean haveVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);
        setTitle(getResources().getString(R.string.tutor));

        // get tutor from database by ID
        String tutorId = getIntent().getStringExtra(EXTRA_TUTOR_ID);
        // The tutor comes from the local table, and the code below dereferences it without a null
        // check, so the ID must match a stored tutor.
        tutor = Tutor.table.getById(tutorId);

        // init ActionBar title and submenu
        initActionBar(tutor);

        //create tutor name
        String tutorName = (String) tutor.first_name.getValue() + " " + (String) tutor.last_name.getValue();

        // set Tutor name at ActionBar
        if (getActionBar() != null) {
            getActionBar().setTitle(tutorName);
        }

        // set Tutor name
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(tutorName);

        // set Tutor spesiality
        String speciality = tutor.speciality.getValue();
        View specialityLayout;
        // The speciality container is only ever made visible here; when the speciality is null or
        // empty, it keeps the visibility the layout gives it.
        if (speciality != null && !speciality.isEmpty()) {
            specialityLayout = findViewById(R.id.spesiality_container);
            specialityLayout.setVisibility(View.VISIBLE);

            TextView specialityTextView = (TextView) findViewById(R.id.speciality);
            specialityTextView.setText(speciality);
        }

        // set Tutor distance
        String distance = getIntent().getStringExtra(EXTRA_TUTOR_DISTANCE);
        TextView distanceView = (TextView) findViewById(R.id.distance);
        distanceView.setText(distance);

        // set Tutor place
        String place = (String) tutor.city.getValue() + ", " + (String) tutor.country.getValue();
        // Built by plain concatenation, so a city of Berlin and a country of Germany give "Berlin,
        // Germany".
        TextView placeView = (TextView) findViewById(R.id.place);
        placeView.setText(place);

        // set Tutor description
        TextView description = (TextView) findViewById(io.intercom.android.R.id.description);
        // The view is found with an ID from the io.intercom.android R class; showAll and hide look
        // it up with the same ID, so all three must agree.
        description.setText(tutor.description.getValue());
        description.setMaxLines(MAX_DESCRIPTION_LINES);

        // set Tutor avatar
        SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.image);
        String imageUri = tutor.avatar.getValue();
        // The avatar is set only for a non-empty URI; otherwise the drawee keeps whatever the
        // layout shows.
        if (!TextUtils.isEmpty(imageUri)) {
            imageView.setImageURI(Uri.parse(imageUri));
        }

        // set Tutor can tutor groups
        String tutorGroup = tutor.tutor_groups.getValue() ? "Yes" : "No";
        // The flag is shown as the fixed English words "Yes" or "No", not a string resource.
        TextView tutorGroupLabel = (TextView) findViewById(R.id.can_tutor_groups);
        tutorGroupLabel.setText(tutorGroup);

        // The visit is recorded with a single date string that fills both tutor_visited_date and
        // client_creation_date, so they match; save and then flush follow, the same sequence the
        // contact success path uses.
        User user = User.singleton.get();
        user.tutor_visited.set(tutor.resource_uri.getValue());
        String utcDate = Util.getUtcDate();
        user.tutor_visited_date.set(utcDate);
        user.client_creation_date.set(utcDate);
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        User.singleton.flush();

        // init Tutor video
        initTutorVideo();
    }

    /**
     * getBy(tutor) returns this user's connections to the tutor; with none, the action bar is left
     * as it is. Otherwise the custom view sits at the right, vertically centred, and the home icon
     * and title stay visible.
     */
    public void initActionBar(Tutor tutor) {

        // check connection
        List<UserTutorConnection> userTutorConnection = UserTutorConnection.table.getBy(tutor);
        if (userTutorConnection.size() > 0) {
            ActionBar actionBar = getActionBar();
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            View actionBarSubMenu = LayoutInflater.from(this).inflate(R.layout.action_bar_tutor, null);

            actionBar.setCustomView(actionBarSubMenu, lp);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Click handler that expands the profile: unlimited description lines, the video shown and
     * resumed when there is one, and only the up arrow visible.
     */
    public void showAll(View view) {
        ((TextView) findViewById(io.intercom.android.R.id.description)).setMaxLines(Integer.MAX_VALUE);
        if (haveVideo) {
            LtgVideoView ltgVideoView = (LtgVideoView) findViewById(R.id.video_view);
            ltgVideoView.setVisibility(View.VISIBLE);
            ltgVideoView.resume();
        }

        // show up arrow
        findViewById(R.id.arrow_down).setVisibility(View.GONE);
        findViewById(R.id.arrow_up).setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of showAll: back to four lines, the video hidden and paused, and only the down arrow
     * visible.
     */
    public void hide(View view) {
        ((TextView) findViewById(io.intercom.android.R.id.description)).setMaxLines(MAX_DESCRIPTION_LINES);
        if (haveVideo) {
            LtgVideoView ltgVideoView = (LtgVideoView) findViewById(R.id.video_view);
            ltgVideoView.setVisibility(View.GONE);
            ltgVideoView.pause();
        }

        // hide up arrow
        findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
        findViewById(R.id.arrow_up).setVisibility(View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initTutorVideo() {
        // Any non-empty URL counts as a video; getValue must not return null here, because isEmpty
        // is called on it directly.
        this.haveVideo = !tutor.video_url.getValue().isEmpty();
        if (this.haveVideo) {
            final LtgVideoView ltgVideoView = (LtgVideoView) findViewById(R.id.video_view);
            String videoUrl = tutor.video_url.getValue();

            if (videoUrl.contains("www.youtube.com")) {
                String videoId = getYoutubeVideoId(videoUrl);
                videoUrl = "https://www.youtube.com/embed/" + videoId;
            }

            ltgVideoView.setUrl(videoUrl);
        }
    }

    /**
     * The "Contact Me" event is sent each time the dialog opens. Confirming sends the request, the
     * negative button sends "Cancel" and closes the dialog, and a touch outside closes it without
     * any event.
     */
    public void contactTutor(View view) {
        new AnalyticsEvent("Tutor Profile")
                .set("Button Type", "Contact Me")
                .send();

        // alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.contact_me));
        builder.setMessage(getResources().getString(R.string.contact_text));

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String tutorName = (String) tutor.first_name.getValue() + " " + (String) tutor.last_name.getValue();
                new AnalyticsEvent("Tutor Profile")
                        .set("Button Type", "Send",false)
                        .increment("Contacted a Tutor")
                        .set("Tutor Name", tutorName)
                        .send();

                // contact tutor
                final String tutorId = Util.getIdFromUri(tutor.resource_uri.getValue());
                // The server call takes the ID that Util.getIdFromUri extracts from the tutor's
                // resource URI, with this activity as context.
                AsyncHttpHelper.getInstance().contactTutor(tutorId, TutorActivity.this, new AsyncHttpHelper.HttpPostCallback() {

                    @Override
                    public void onSuccess(String result) {
                        // On success the contact is recorded the same way as a visit: the URI, one
                        // shared UTC date for both date fields, the device UUID, then save and
                        // flush.
                        User user = User.singleton.get();
                        user.tutor_contacted.set(tutor.resource_uri.getValue());
                        String utcDate = Util.getUtcDate();
                        user.tutor_contacted_date.set(utcDate);
                        user.client_creation_date.set(utcDate);
                        user.device_uuid.set(LtgApp.ANDROID_UID);
                        User.singleton.save();
                        User.singleton.flush();
                        // Both toasts use the application context, so they do not depend on this
                        // activity still being open when the callback arrives.
                        Toast.makeText(LtgApp.getInstance(), getResources().getString(R.string.contact_success), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onFailure(String error) {
                        Toast.makeText(LtgApp.getInstance(), getResources().getString(R.string.contact_failed), Toast.LENGTH_SHORT).show();
                        Log.e("Ready4", "failed to contact the tutor");
                    }
                });
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AnalyticsEvent("Tutor Profile")
                        .set("Button Type", "Cancel")
                        .send();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private String getYoutubeVideoId(String youtubeUrl) {
        String video_id = null;
        String expression = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        CharSequence input = youtubeUrl;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(input);

        if (matcher.matches()) {
            video_id = matcher.group(1);
        }
        return video_id;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // putParcelable takes a Parcelable, so Tutor must implement it for this line to compile.
        savedInstanceState.putParcelable("tutor", tutor);
    }

}
