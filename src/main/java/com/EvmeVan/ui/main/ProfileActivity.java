/*
 * Shows and edits the user's profile: a nickname field with length checks, an avatar picked
 * through a content chooser, and a RecyclerView of rows built from the user singleton and the real
 * UserTest. Every edit sets userHasChanged. onStop persists the user and the real test only when
 * that flag is set, then refreshes profile progress. A row tap is routed by the row index stored
 * as the view's tag, shifted when the top-schools row is hidden. Picked images go from
 * onActivityResult through decoding and rotation to createFileAndSend, which writes a JPEG and
 * uploads it once the server is reachable.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.flatpages.CategoryScoresDialog;
import com.EvmeVan.ui.flatpages.TestManagementActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.LtgEditText;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The profile screen shows the user's details and the goals of the real test.
 */
public class ProfileActivity extends LtgActivity implements View.OnClickListener, TextWatcher,
        View.OnFocusChangeListener {

    /**
     * The {@link com.EvmeVan.db.user.User} representing this user.
     */
    private User user;
    /**
     * The default {@link com.EvmeVan.db.user.UserTest} of type
     * {@link com.EvmeVan.db.user.UserTest.TestType#Real} and linked to this user.
     */
    private UserTest realUserTest;
    /**
     * This attribute is set to true when any of the user information has been changed and needed to
     * be saved.
     */
    private boolean userHasChanged;
    /**
     * Name of the user, linked to the {@link User#nickname} attribute
     */
    private LtgEditText userName;
    /**
     * Main thumbnail touch-able to take or choose new picture.
     */
    private SimpleDraweeView profilePicture;
    /**
     * Profile completion status bar.
     */
    private ProgressBar progressProfile;
    /**
     * Profile completion percentage text.
     */
    private TextView progressProfileText;
    /**
     * A cache folder to save the thumbnails locally.
     */
    private File cacheDir;

    /**
     * The activity's minimum length restriction for the user's name
     */
    private int NAME_MIN_LENGTH;

    /**
     * The {@link List} of the activity's rows for RecyclerView.Adapter.
     */
    private List<ProfileRow> profileList;
    /**
     * The {@link android.support.v7.widget.RecyclerView.Adapter} of the activity.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The request id for the "Capture Picture" option.
     */
    private static final int REQUEST_CAPTURE_PICTURE = 101;
    /**
     * The request id for the "Pick Image" option.
     */
    private static final int REQUEST_PICK_PICTURE = 102;
    /**
     * The request id for launching the schools screen.
     */
    private static final int REQUEST_TOP_SCHOOLS = 103;
    /**
     * The {@link ProgressDialog} shown while uploading a thumbnail to the server over the network
     */
    private ProgressDialog uploadProgressDialog;

    /**
     * Builds the UI representation of the screen (finds the relevant variables) and sets the logic
     * behind it
     * @param savedInstanceState The last saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the nickname text is set before this activity is added as its
        // TextWatcher, so the initial value does not fire afterTextChanged. The adapter is
        // attached before updateProfileList, so the first build is shown at once.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.my_profile));
        setContentView(R.layout.activity_profile);

        user = User.singleton.get();
        // This test object is the one edited by the date and score pickers and saved in onStop.
        // updateProfileList looks the test up again by the same key instead of reading this field.
        realUserTest = UserTest.table.getBy(UserTest.TestType.Real, 1);
        NAME_MIN_LENGTH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_name_min_length);
        progressProfile = (ProgressBar) findViewById(R.id.profile_progress);
        progressProfileText = (TextView) findViewById(R.id.profile_progress_text);
        userName = (LtgEditText) findViewById(R.id.profile_username);
        RecyclerView itemsList = (RecyclerView) findViewById(R.id.profile_list);
        profilePicture = (SimpleDraweeView) findViewById(R.id.profile_image);

        userName.setText(user.nickname.getValue());
        // Pressing back while the keyboard is up moves focus to the root view. The field then
        // loses focus, and onFocusChange hides the keyboard. The isFinishing guard keeps views
        // from being touched while the activity is closing.
        userName.setOnEditTextImeBackListener(new LtgEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(LtgEditText ctrl, String text) {
                if (!isFinishing()) {
                    userName.clearFocus();
                    findViewById(R.id.activityRoot).requestFocus();
                }
            }
        });
        userName.addTextChangedListener(this);
        userName.setOnFocusChangeListener(this);

        updateProgress();

        itemsList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        itemsList.addItemDecoration(new DividerItemDecoration(this, null));
        adapter = new ProfileAdapter();
        itemsList.setAdapter(adapter);
        updateProfileList();

        // The avatar is loaded only when a URL is stored. Otherwise the view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(user.avatar.getValue())) {
            profilePicture.setImageURI(Uri.parse(user.avatar.getValue()));
        }
        profilePicture.setOnClickListener(this);

        // The folder is created up front because both the camera file and the compressed upload
        // file are placed inside it.
        cacheDir = new File(getExternalCacheDir(),"thumbnails");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Tapping empty space reaches onClick, which hides the keyboard and takes focus off the
        // nickname field.
        findViewById(R.id.activityRoot).setOnClickListener(this);
    }

    /**
     * A resource flag decides whether the bar is shown. When shown, a progress of 40 gives the bar
     * 40 and the text "40%". When the flag is false, both views are hidden instead.
     */
    private void updateProgress() {
        if (getResources().getBoolean(R.bool.ltg_property_profile_progress)) {
            int progress = UserProfileProgress.getInstance().getProgress();
            progressProfile.setProgress(progress);
            progressProfileText.setText(progress + "%");
        } else {
            progressProfile.setVisibility(View.GONE);
            progressProfileText.setVisibility(View.GONE);
        }
    }

    /**
     * The list is rebuilt from scratch in a fixed order: 0 email, 1 plan, 2 my tests, 3 test date,
     * 4 desired score, then top schools and school matcher, each only when its flag is on. onClick
     * depends on these indexes. A drawableId of -1 means the row has no drawable.
     */
    private void updateProfileList() {
        profileList = new ArrayList<>();
        profileList.add(new ProfileRow(getString(R.string.email_address),
                User.singleton.get().email.getValue(), null, -1));
        // A null plan falls back to the billing state: a premium user is shown the Mobile plan
        // name, anyone else the no-plan text. A non-null plan is used as an index into
        // UserPlan.values(), so 0 gives the first constant.
        Integer plan = User.singleton.get().plan.getValue();
        String planStr;
        if (plan == null) {
            if (BillingManager.getInstance().isPremium()) {
                planStr = User.UserPlan.Mobile.getPlanNameForDisplay();
            } else {
                planStr = getString(R.string.no_plan);
            }
        } else {
            planStr = User.UserPlan.values()[plan].getPlanNameForDisplay();
        }
        profileList.add(new ProfileRow(getString(R.string.plan), planStr,
                null, -1));
        profileList.add(new ProfileRow(getString(R.string.my_tests), null, null, 0));
        profileList.add(new ProfileRow(getString(R.string.test_date),
                HamburgerMenuFragment.Companion.formatTestDate(realUserTest.testDate.getValue()), null, -1));
        String desiredScore;
        // When the total score is not shown, the first letter of each category title is joined
        // with its target. Each entry ends in two spaces, so categories Math 160 and Verbal 155
        // build "M 160  V 155  ", and the trailing two spaces are cut to give "M 160  V 155". With
        // no categories, the builder stays empty and the text is "". Every category title must be
        // non-empty, because charAt(0) is read.
        if (getResources().getBoolean(R.bool.ltg_property_show_total_score)) {
            desiredScore = UserTest.table.getBy(UserTest.TestType.Real, 1).targetScore.getStringValue();
        } else {
            StringBuilder score = new StringBuilder();
            List<UserCategoryInfo> categoryInfoList = UserTest.table.getBy(UserTest.TestType.Real, 1).userCategoryInfoList.getAll();
            for (UserCategoryInfo categoryInfo : categoryInfoList) {
                score.append(categoryInfo.category.get().title.getValue().charAt(0))
                        .append(" ").append(categoryInfo.target_score.getValue()).append("  ");
            }
            if (score.length() > 2) {
                desiredScore = score.toString().substring(0, score.length() - 2);
            } else {
                desiredScore = "";
            }
        }
        profileList.add(new ProfileRow(getString(R.string.desired_score), desiredScore, null, -1));
        if (getResources().getBoolean(R.bool.ltg_property_top_schools)) {
            List<School> schools = SchoolsManager.getInstance().getTopSchools();
            // The top-schools row shows the first school's logo. With no schools, or a null list,
            // it shows the add icon instead.
            if (schools != null && schools.size() > 0) {
                String imageUrl = schools.get(0).logo.getValue();
                profileList.add(new ProfileRow(getString(R.string.top_schools_title),
                        null, imageUrl, -1));
            } else {
                profileList.add(new ProfileRow(getString(R.string.top_schools_title),
                        null, null, R.drawable.rectool_icon_add));
            }
        }
        if (getResources().getBoolean(R.bool.ltg_property_school_matcher)) {
            // A recommended school with no logo gets the text "none" as its URL. This keeps the
            // row's imageUrl non-empty, so binding takes the URL branch. Without a school, the
            // icon depends on whether the school matcher has been started.
            School school = User.singleton.get().recommended_school.get();
            if (school != null) {
                String imageUrl = school.logo.getValue();
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = "none";
                }
                profileList.add(new ProfileRow(getString(R.string.school_matcher), null,
                        imageUrl, -1));
            } else if (UserProfileProgress.getInstance().isStartedSchoolMatcher()) {
                profileList.add(new ProfileRow(getString(R.string.school_matcher),
                        null, null, R.drawable.ic_school_not_completed));
            } else {
                profileList.add(new ProfileRow(getString(R.string.school_matcher),
                        null, null, R.drawable.rectool_icon_add));
            }
        }
        // The list object is replaced rather than edited, so the adapter is told that the whole
        // data set changed. Progress is refreshed as well, since the rows shown track the same
        // data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateProgress();
    }

    /**
     * Opens the "Image Picker" from the gallery and sends that to handle the upload
     */
    public void pickFromCard() {
        // The chooser result comes back to onActivityResult under REQUEST_PICK_PICTURE, with the
        // chosen image's URI in the result intent's data.
        Intent io = new Intent(Intent.ACTION_GET_CONTENT);
        io.setType("image/*");
        Intent ii = Intent.createChooser(io, null);
        startActivityForResult(ii, REQUEST_PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from either school screen rebuilds the list whatever the result code, because
        // choices made there change the school rows. Image requests are handled only on RESULT_OK.
        if (requestCode == REQUEST_TOP_SCHOOLS) {
            updateProfileList();
        } else if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = null;
                Uri imageUri = null;

                // A camera capture is read from the fixed "avatar" file in the cache folder. Its
                // file URI is kept for the rotation step below.
                if (requestCode == REQUEST_CAPTURE_PICTURE) {
                    File file = new File(cacheDir, "avatar");
                    imageUri = Uri.fromFile(file);
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    bmOptions.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
                }
                // When the result carries a URI, it replaces any capture URI. The image is decoded
                // through an asset file descriptor with inSampleSize 4, which quarters each side,
                // so 4000x3000 becomes 1000x750.
                if (data != null) {
                    imageUri = data.getData();
                    AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(imageUri, "r");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    fileDescriptor.close();

                    // If descriptor decoding gives no bitmap, the URI is turned into a file path
                    // by ImageUtil and decoded again at full size from a file URI. A
                    // FileNotFoundException is only printed and leaves the bitmap null, which
                    // leads to the error dialog below.
                    if (bitmap == null) {
                        File file = new File(ImageUtil.getPath(this, imageUri));
                        imageUri = Uri.fromFile(file);
                        try {
                            InputStream is = getContentResolver().openInputStream(imageUri);
                            bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The bitmap is rotated by ImageUtil, given the source URI, before it is
                // compressed and uploaded.
                if (bitmap != null) {
                    bitmap = ImageUtil.rotateBitmap(this, imageUri, bitmap);
                    createFileAndSend(bitmap);
                } else {
                    showError(getString(R.string.error_picking_failed));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError(getString(R.string.error_picking_failed));
            }
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this).
                setTitle(getString(R.string.error_image_title)).
                setMessage(message).
                setNeutralButton(R.string.choice_ok, null).create().show();
    }

    /**
     * Compresses a photo (represented as {@link Bitmap}) and uploads it to the server.
     * This function is called both if the picture taken from the gallery or the camera.
     * @param bitmapToSend The photo to upload
     * @throws IOException if the compressed file cannot be written
     */
    private void createFileAndSend(Bitmap bitmapToSend) throws IOException {

        // The same file name is used on every upload. createNewFile makes no change when the file
        // already exists, and the FileOutputStream below truncates it before writing.
        final File f = new File(cacheDir, "android_avatar");
        f.createNewFile();
        //Convert bitmap to byte array
        Bitmap bitmap = bitmapToSend;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is compressed to JPEG at quality 50 in memory, and the bytes are then written
        // to the file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();

        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(bitmapdata);
            fos.flush();
        } finally {
            fos.close();
        }
        // The bitmap is recycled once its bytes are on disk. The caller does not use it after this
        // call, so this must stay the last use.
        bitmap.recycle();

        // The dialog is kept in a field so the upload callbacks can dismiss it. The Cancel button
        // and a back-press cancel both stop the upload. Touches outside the dialog do not cancel
        // it.
        uploadProgressDialog = new ProgressDialog(this);
        uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        uploadProgressDialog.setCancelable(true);
        uploadProgressDialog.setCanceledOnTouchOutside(false);
        uploadProgressDialog.setTitle(R.string.uploading);
        uploadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImageUploader.getInstance().cancel();
            }
        });
        uploadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ImageUploader.getInstance().cancel();
            }
        });
        uploadProgressDialog.show();

        // The upload starts only after the server status check reports a connection. In
        // maintenance, the listener's default handling runs first, and then the spinner is
        // dismissed.
        LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
            @Override
            public void onServerConnected() {
                ImageUploader.getInstance().upload(f, new ImageUploader.ImageUploadListener() {
                    @Override
                    public void onSuccess(String url) {
                        // The old avatar is evicted from Fresco's cache before the URL changes, so
                        // the old image is not shown again. Setting userHasChanged makes onStop
                        // save the new URL.
                        if (!TextUtils.isEmpty(user.avatar.getValue())) {
                            Fresco.getImagePipeline().evictFromCache(Uri.parse(user.avatar.getValue()));
                        }
                        if (user != null) {
                            user.avatar.set(url);
                            userHasChanged = true;
                        }
                        // The new image is fetched into the disk cache as a small image, and then
                        // shown in the thumbnail.
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setImageType(ImageRequest.ImageType.SMALL)
                                .build();
                        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, ProfileActivity.this);
                        profilePicture.setImageURI(Uri.parse(user.avatar.getValue()));
                        uploadProgressDialog.dismiss();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // The error is shown, and the dialog is dismissed only if it exists.
                        showError(getString(R.string.error_upload_failed));
                        if (uploadProgressDialog != null) {
                            uploadProgressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onServerMaintenance() {
                super.onServerMaintenance();
                if (uploadProgressDialog != null) {
                    uploadProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Override the activity's onStop to save the user and test data if they have changed
     */
    @Override
    protected void onStop() {
        // Only when something changed are the user and the real test stamped with the UTC time and
        // the device id, saved, and flushed. The test is written back with table.add. Profile
        // progress is updated on every stop.
        super.onStop();
        if (userHasChanged) {
            user.client_creation_date.set(Util.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            User.singleton.save();
            User.singleton.flush();
            realUserTest.clientCreationDate.set(Util.getUtcDate());
            realUserTest.deviceUuid.set(LtgApp.ANDROID_UID);
            UserTest.table.add(realUserTest);
            UserTest.table.flush();
        }
        UserProfileProgress.getInstance().update();
    }

    /**
     * Defines the actions that can click on the activity, such as opening the image picker,
     * changing section's score and opening external activities.
     * @param v The view that was clicked
     */
    @Override
    public void onClick(final View v) {
        // Clicks come from three sources: the thumbnail, the root layout, and list rows, which
        // carry their Integer index as the view tag set in onBindViewHolder.
        if (v.equals(profilePicture)) {
            new AnalyticsEvent("User Profile").set(
                    "Button Type", "Edit Photo").send();

            pickFromCard();
        } else if (v.getId() == R.id.activityRoot) {
            // The keyboard is hidden for whichever view has focus. Focus then moves to the root,
            // so the nickname field stops editing.
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (!isFinishing()) {
                userName.clearFocus();
                findViewById(R.id.activityRoot).requestFocus();
            }
        } else if (v.getTag() != null && v.getTag() instanceof Integer) {
            // When the top-schools row is hidden, the school matcher sits at index 5. It is
            // shifted to 6 so that each index keeps one meaning. For example, with the flag off,
            // tapping row 5 opens the school matcher. Rows 0 and 1 have no branch, so tapping them
            // does nothing.
            Integer position = (Integer) v.getTag();
            if (position >= 5 && !getResources().getBoolean(R.bool.ltg_property_top_schools)) {
                position++;
            }
            if (position == 2) {
                startActivity(new Intent(this, TestManagementActivity.class));
            } else if (position == 3) {
                // The current time is captured before the calendar is moved and then used as the
                // picker's minimum date.
                Calendar calender = Calendar.getInstance();
                long currentTime = calender.getTimeInMillis();
                calender.add(Calendar.MONTH, 1);
                // The stored date is in UTC, as getUtcDate writes it, and is shown in the device's
                // zone.
                calender.setTime(Util.parseDate(realUserTest.testDate.getValue(), true));
                // The chosen day replaces only the year, month and day, so the time of day from
                // the stored date is kept. The tapped row's text is updated in place in the
                // default date format, and the date is stored as a UTC string.
                DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calender.set(year, monthOfYear, dayOfMonth);
                        String selectedDate = DateFormat.getDateInstance().format(calender.getTime());
                        ((TextView) v.findViewById(R.id.profile_row_text)).setText(selectedDate);
                        realUserTest.testDate.set(Util.getUtcDate(calender.getTime()));
                        userHasChanged = true;
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                // Dates can be picked from now up to five years ahead.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.YEAR, 5);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                dpd.show();
                new AnalyticsEvent("User Profile").set(
                        "Button Type", "Edit Test Date").send();
            } else if (position == 4) {
                // Without a total score, targets are edited per category. The list is rebuilt when
                // that dialog closes, so the joined score text is refreshed.
                if (!getResources().getBoolean(R.bool.ltg_property_show_total_score)) {
                    CategoryScoresDialog dialog = new CategoryScoresDialog(this, realUserTest,
                            getString(R.string.test_name), true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateProfileList();
                        }
                    });
                    dialog.show();
                } else {
                    // When the total is the sum of the categories, the range is the category range
                    // times the category count. For example, a category range of 130 to 170 with
                    // two categories gives 260 to 340, and the category offset is used instead of
                    // the section offset.
                    int minScore = getResources().getInteger(R.integer.section_min_score);
                    int maxScore = getResources().getInteger(R.integer.section_max_score);
                    int offsetScore = getResources().getInteger(R.integer.score_offset);
                    if (getResources().getBoolean(R.bool.ltg_property_is_total_score_sum)) {
                        int categoryMinScore = getResources().getInteger(R.integer.category_min_score);
                        int categoryMaxScore = getResources().getInteger(R.integer.category_max_score);
                        int numCategories = Category.table.getCount();
                        minScore = categoryMinScore * numCategories;
                        maxScore = categoryMaxScore * numCategories;
                        offsetScore = getResources().getInteger(R.integer.category_score_offset);
                    }
                    String dialogTitle = getResources().getString(R.string.desired_score);
                    // The picker opens on the current target. On selection, only the tapped row's
                    // text is changed, with no list rebuild.
                    NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle, minScore, maxScore, realUserTest.targetScore.getValue());
                    numberPickerDialog.setOffset(offsetScore);
                    numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
                        @Override
                        public void onNumberSet(int selectedValue) {
                            ((TextView) v.findViewById(R.id.profile_row_text)).setText(String.valueOf(selectedValue));
                            realUserTest.targetScore.set(selectedValue);
                            userHasChanged = true;
                        }

                    });
                    numberPickerDialog.show(getSupportFragmentManager(), "score");
                }
                new AnalyticsEvent("User Profile").set(
                        "Button Type", "Edit Desired Score").send();
            } else if (position == 5) {
                // Both school rows use REQUEST_TOP_SCHOOLS, so returning from either one rebuilds
                // the list. The tab to open is passed as an enum ordinal.
                Intent intent = new Intent(this, SchoolWorldActivity.class);
                intent.putExtra("selectd_tab",  SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS.ordinal());
                startActivityForResult(intent, REQUEST_TOP_SCHOOLS);
                new AnalyticsEvent("User Profile").set(
                        "Button Type", "Top Schools").send();
            } else if (position == 6) {
                Intent intent = new Intent(this, SchoolWorldActivity.class);
                intent.putExtra("selectd_tab",  SchoolWorldActivity.SchoolsTabs.SCHOOL_MATCHER.ordinal());
                startActivityForResult(intent, REQUEST_TOP_SCHOOLS);
                new AnalyticsEvent("User Profile").set(
                        "Button Type", "School Matcher").send();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Left empty because it requires an override
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Left empty because it requires an override
    }

    /**
     * The trimmed text is checked against the resource minimum and a fixed maximum of 30. With a
     * minimum of 3, the input "  Al " trims to "Al", which is 2 characters, so it shows the
     * minimum error. Only valid text that differs from the stored nickname is saved. The analytics
     * event is sent on every change, valid or not.
     */
    @Override
    public void afterTextChanged(Editable s) {
        //Update the nickname after the text has changed
        String user_name = s.toString().trim();
        if (TextUtils.isEmpty(user_name) || user_name.length() < NAME_MIN_LENGTH) {
            userName.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
        } else if (user_name.length() > 30) {
            userName.setError(getString(R.string.maximum_error_message, 30));
        } else {
            userName.setError(null);
            // The stored nickname must be non-null here, because equals is called on it.
            if (!TextUtils.isEmpty(user_name) && !user.nickname.getValue().equals(user_name)) {
                user.nickname.set(user_name);
                userHasChanged = true;
            }
        }
        new AnalyticsEvent("User Profile").set(
                "Button Type", "Edit Nick Names").send();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus hides the keyboard. Both the IME back path and root taps rely on this.
        if (!hasFocus) {//Focus Loss
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The home case has no break. When nothing was popped, it falls through to default and
            // the superclass handles the item. When a back-stack entry was popped, consumed is
            // true and the superclass is skipped.
            case android.R.id.home :
                if((getSupportFragmentManager().getBackStackEntryCount())>0) {
                    getSupportFragmentManager().popBackStack();
                    consumed = true;
                }
            default:
                if (!consumed) {
                    consumed = super.onOptionsItemSelected(item);
                }
                break;
        }
        return consumed;
    }

    /**
     * Data class for rows on the activity recycler view
     */
    class ProfileRow {
        /**
         * A row shows its text when the text is non-empty, and otherwise its image. For the image,
         * a non-empty imageUrl wins over drawableId, and a drawableId of -1 sets nothing.
         */
        String title;
        String text;
        String imageUrl;
        int drawableId;

        public ProfileRow(String title, String text, String imageUrl, int drawableId) {
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
            this.drawableId = drawableId;
        }
    }

    /**
     * {@link RecyclerView.Adapter} to handle all of the updates of the main activity list.
     */
    class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProfileViewHolder(LayoutInflater.from(ProfileActivity.this)
                    .inflate(R.layout.component_profile_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            // Text and image are shown one at a time: a row with text hides the image, and a row
            // without text shows it.
            holder.title.setText(profileList.get(position).title);
            String text = profileList.get(position).text;
            if (!TextUtils.isEmpty(text)) {
                holder.text.setText(profileList.get(position).text);
                holder.text.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
            }
            String imageUrl = profileList.get(position).imageUrl;
            if (!TextUtils.isEmpty(imageUrl)) {
                holder.image.setImageURI(Uri.parse(imageUrl));
            } else {
                int drawableId = profileList.get(position).drawableId;
                if (drawableId != -1) {
                    holder.image.setImageResource(drawableId);
                }
            }

            // The position tag is what onClick reads to tell rows apart, so it must match the
            // order built in updateProfileList.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(ProfileActivity.this);
        }

        @Override
        public int getItemCount() {
            // The list is null until updateProfileList first runs, so the count is 0 in that case.
            return profileList != null ? profileList.size() : 0;
        }

        /**
         * Android boilerplate that places all the row's views into variables. The row has a title,
         * a text view item and an image item. Only one of the last two is shown depending on the
         * type of information supposed to be shown.
         */
        class ProfileViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView text;
            SimpleDraweeView image;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.profile_row_title);
                text = (TextView) itemView.findViewById(R.id.profile_row_text);
                image = (SimpleDraweeView) itemView.findViewById(R.id.profile_row_img);
            }
        }
    }
}
