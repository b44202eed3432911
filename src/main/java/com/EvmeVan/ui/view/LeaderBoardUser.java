package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.leaderboard.PointsUser;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * View containing details about the user on a leader board.
 * Will respond to changes to the user's name, points, image and rank.
 * This view will highlight the user in case it's the same user as the one from {@link User#singleton}.
 */
public class LeaderBoardUser extends RelativeLayout {

    private String name;
    private String points;
    private String imageUri;
    private String number;
    private int imageHeight;
    private int imageWidth;
    private SimpleDraweeView imageView;
    private TextView numberView;
    private TextView nameView;
    private TextView pointsView;
    private View pointsTitle;
    private PointsUser user;

    public LeaderBoardUser(Context context) {
        super(context);
        init(null);
    }

    public LeaderBoardUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LeaderBoardUser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.LeaderBoardUser,
                    0, 0);

            // indices into R.styleable.LeaderBoardUser
            try {
                // Positions must match the attribute order of the styleable; reordering the
                // attributes changes which value is read.
                name = a.getString(3);
                points = a.getString(5);
                imageUri = a.getString(1);
                number = a.getString(4);
                // A missing size reads as 0, which drawViews applies to the image's layout params.
                imageHeight = a.getDimensionPixelSize(0, 0);
                imageWidth = a.getDimensionPixelSize(2, 0);
            } finally {
                // Recycled in finally so the array is released even if a read throws.
                a.recycle();
            }
        }

        // Inflates the layout into this view, so the lookups below find its children.
        inflate(getContext(), R.layout.leaderboard_user, this);

        numberView = (TextView) findViewById(R.id.leaderboard_number);
        nameView = (TextView) findViewById(R.id.leaderboard_name);
        pointsView = (TextView) findViewById(R.id.leaderboard_points);
        imageView = (SimpleDraweeView) findViewById(R.id.leaderboard_image);
        pointsTitle = findViewById(R.id.leaderboard_points_title);

        // First drawn with only the XML values; user is still null, so no highlight until setUser.
        drawViews();
    }

    /**
     * Fill the content from the data provided to this view.
     */
    private void drawViews() {
        numberView.setText(number);
        pointsView.setText(points);

        if(!TextUtils.isEmpty(points)) {
            pointsTitle.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the title's space, so the row layout doesn't shift.
            pointsTitle.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(imageUri)) {
            imageView.setImageURI(Uri.parse(imageUri));
        } else {
            // Clears any earlier image when the new uri is empty.
            imageView.setImageURI(null);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        imageView.setLayoutParams(layoutParams);

        // Highlighted only when the current user's id, taken from the resource uri, equals this
        // user's id as a string; otherwise the normal colors and name are used.
        String userID = Util.getIdFromUri(User.singleton.get().resource_uri.getValue());
        if(userID != null && user != null && userID.equals(String.valueOf(user.getId()))) {
            numberView.setTextColor(getResources().getColor(R.color.highlight));
            nameView.setTextColor(getResources().getColor(R.color.highlight));
            pointsView.setTextColor(getResources().getColor(R.color.highlight));
            // The current user sees the "you" string instead of their nickname.
            nameView.setText(R.string.you);
        } else {
            numberView.setTextColor(getResources().getColor(R.color.white_opacity_33));
            nameView.setTextColor(getResources().getColor(R.color.white_opacity_33));
            pointsView.setTextColor(getResources().getColor(android.R.color.white));
            nameView.setText(name);
        }
    }

    /**
     * Set the data to the content of this view from the data supplied by the user.
     */
    public void setUser(PointsUser user) {
        // Overwrites every shown field; the position becomes text, e.g. 3 gives "3". The user must
        // not be null.
        this.user = user;
        this.name = user.getNickname();
        this.points = user.getPoints();
        this.imageUri = user.getAvatar();
        this.number = String.valueOf(user.getPosition());
        drawViews();
    }

    /**
     * Returns the name of the {@link LeaderBoardUser}.
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the {@link LeaderBoardUser}.
     *
     * @param name The new name.
     */
    public void setName(String name) {
        // Each setter redraws the whole view, including the highlight check.
        this.name = name;
        drawViews();
    }

    /**
     * Get the points of the {@link LeaderBoardUser}.
     *
     * @return The points
     */
    public String getPoints() {
        return points;
    }

    /**
     * Set the points of the {@link LeaderBoardUser}.
     *
     * @param points The points
     */
    public void setPoints(String points) {
        this.points = points;
        drawViews();
    }

    /**
     * Returns the image uri of the {@link LeaderBoardUser}.
     *
     * @return The image uri
     */
    public String getImageUri() {
        return imageUri;
    }

    /**
     * Set the image uri of the {@link LeaderBoardUser}.
     *
     * @param imageUri The image uri
     */
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
        drawViews();
    }

    /**
     * Get the number of the {@link LeaderBoardUser}.
     *
     * @return The number
     */
    public String getNumber() {
        return number;
    }

    /**
     * Set the number of the {@link LeaderBoardUser}.
     *
     * @param number The number
     */
    public void setNumber(String number) {
        this.number = number;
        drawViews();
    }

}
