/*
 * Binds a School to a card view: building image and logo through Fresco, school and program names,
 * a city and state line, a featured label and tint, a like button that adds or removes the school
 * from the top-school list, and a list of tags. Subclasses override init to inflate other layouts,
 * so most views are null-checked; schoolLogo and schoolName are used without checks and must exist
 * in every layout. setSchool can be called again to rebind, and each step resets what a previous
 * school set.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.newsfeed.LikeView;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;

import java.util.ArrayList;
import java.util.List;

public class SchoolResultBoxView extends FrameLayout {
    protected DraweeView buildingImage;
    protected DraweeView schoolLogo;

    protected TextView schoolName;
    protected TextView schoolLocation;
    protected TextView programName;
    protected TagsView tagsLayout;
    protected LikeView likeButton;
    protected TextView featuredLabel;
    protected View imageOverlay;

    protected School school;

    private int overlayColor;

    public SchoolResultBoxView(Context context) {
        super(context);
        init();
    }

    public SchoolResultBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SchoolResultBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor, so overrides run before any subclass field initializers.
     */
    protected void init() {
        inflate(getContext(), R.layout.view_school_result_box, this);
        initView(this);
    }

    protected void initView(View rootView) {
        buildingImage = (DraweeView) rootView.findViewById(R.id.building_image);
        schoolLogo = (DraweeView) rootView.findViewById(R.id.schoolLogo);
        featuredLabel = (TextView) rootView.findViewById(R.id.featuredLabel);
        schoolName = (TextView) rootView.findViewById(R.id.school_name);
        schoolLocation = (TextView) rootView.findViewById(R.id.school_location);
        programName = (TextView) rootView.findViewById(R.id.program_name);
        tagsLayout = (TagsView) rootView.findViewById(R.id.tags_layout);
        likeButton = (LikeView) rootView.findViewById(R.id.likeButton);
        imageOverlay = rootView.findViewById(R.id.imageOverlay);
    }

    public School getSchool() {
        return school;
    }

    public void setSchool(final School school) {
        this.school = school;

        // The building image is optional. Passing the old controller lets Fresco reuse it when the
        // view is rebound.
        if (buildingImage != null) {
            DraweeController buildingDraweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(school.building_image.getValue())
                    .setOldController(buildingImage.getController())
                    .build();
            buildingImage.setController(buildingDraweeController);
        }

        DraweeController logoDraweeController = Fresco.newDraweeControllerBuilder()
                .setUri(school.logo.getValue())
                .setOldController(schoolLogo.getController())
                .build();
        schoolLogo.setController(logoDraweeController);

        // Cleared first so a previous school's program does not stay when the new school yields
        // none.
        if (programName != null) programName.setText("");

        if (TextUtils.isEmpty(school.program.getValue())) {
            // Without a program value, a name like "School (Program)" is split into school and program
            String[] names = school.name.getValue().split("\\(");
            schoolName.setText(names[0]);
            if (names.length > 1 && programName != null) programName.setText(names[1].replace(")", ""));
        } else {
            schoolName.setText(school.name.getValue());
            if (programName != null)
                programName.setText(school.program.getValue());
        }

        if (schoolLocation != null) {
            String city = school.city.getValue();
            String country = school.country.getValue();
            // The country value is replaced by its stateMap entry when one exists; otherwise the
            // raw value is shown.
            if (PhoneNumberManager.stateMap.get(country) != null) {
                country = PhoneNumberManager.stateMap.get(country);
            }
            // City A with country B gives "A, B". A null city gives just the country, and both
            // null give empty text.
            StringBuilder address = new StringBuilder();
            if (city != null) address.append(city);
            if (country != null) {
                if (address.length() > 0) address.append(", ");
                address.append(country);
            }

            schoolLocation.setText(address);
        }

        if (featuredLabel != null)
            featuredLabel.setVisibility(school.is_featured.getValue() ? VISIBLE : INVISIBLE);

        if (imageOverlay != null) {
            // Featured schools get a light-blue tint at alpha 0.3; other schools have the
            // background removed.
            if (school.is_featured.getValue()) {
                imageOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                imageOverlay.setAlpha(0.3f);
            } else {
                imageOverlay.setBackground(null);
            }
        }

        if (likeButton != null) {
            // The initial like state comes from whether the school is already in the top-school
            // list.
            likeButton.updateLike(SchoolsManager.getInstance().isTopSchool(school), 0, false);
            likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is toggled first, so isLiked reflects the user's new choice.
                    likeButton.toggle();
                    if (likeButton.isLiked()) {
                        // Without a consent record the school is added at once. Otherwise the
                        // consent body, with the school name put in, must be accepted before
                        // adding. Cancelling the dialog sets the button back to unliked.
                        if (school.consent.get() == null) {
                            SchoolsManager.getInstance().addTopSchool(school);
                        } else {
                            String consent = school.consent.get().body.getValue().replace("[SCHOOL NAME]", school.name.getValue());
                            new AlertDialog.Builder(getContext())
                                    .setMessage(consent)
                                    .setPositiveButton(R.string.accept_and_submit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SchoolsManager.getInstance().addTopSchool(school);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            likeButton.updateLike(false, 0);
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Unliking removes the school immediately, without a dialog.
                        SchoolsManager.getInstance().removeTopSchool(school);
                    }
                }
            });
        }

        if (tagsLayout != null) {
            List<String> tags = buildTagsList();
            tagsLayout.setTagValues(tags);
        }
    }

    /**
     * Tags come in this order: score or no-test, then tuition, then online.
     */
    protected List<String> buildTagsList() {
        List<String> tags = new ArrayList<>();
        Integer avgScore = school.average_score.getValue();
        // When a test is required, a score tag appears only if an average exists. When no test is
        // required, the no-test tag is always added.
        if (school.is_test_required.getValue()) {
            if (avgScore != null) {
                tags.add(getResources().getString(R.string.average_score_list, avgScore));
            }
        } else {
            tags.add(getResources().getString(R.string.no_test, getResources().getString(R.string.test_name)));
        }
        if (school.tuition.getValue() != null) {
            tags.add(formatToK(school.tuition.getValue()));
        }
        // Only the first program's delivery format is checked, and any format other than Classroom
        // adds the online tag.
        if (school.havePrograms.getValue()) {
            List<Program> schoolPrograms = Program.table.getBy(school);
            if (schoolPrograms != null && schoolPrograms.size() > 0 && schoolPrograms.get(0).delivery_format.getValue() != null) {
                Program.ProgramDeliveryFormat deliveryFormat = Util.getEnumValue(Program.ProgramDeliveryFormat.class, schoolPrograms.get(0).delivery_format.getValue());
                if (deliveryFormat.ordinal() != Program.ProgramDeliveryFormat.Classroom.ordinal()) {
                    tags.add(getResources().getString(R.string.online));
                }
            }
        }
        return tags;
    }

    /**
     * Values below 1000 print as plain digits, for example 999 gives "999". Otherwise exp is the
     * power of 1000: 25000 gives log ratio 1.47, so exp 1 and "25k". 1500 rounds to "2k", and
     * 2500000 gives exp 2 and "3M".
     */
    public String formatToK(long value) {
        String s;
        if (value < 1000) {
            s = "" + value;
        } else {
            int exp = (int) (Math.log(value) / Math.log(1000));
            // exp 1 picks 'k', 2 picks 'M', and so on along the suffix string.
            s = String.format("%.0f%c", value / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
        }
        return s;
    }
}
