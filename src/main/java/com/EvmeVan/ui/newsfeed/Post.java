package com.EvmeVan.ui.newsfeed;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.google.gson.annotations.SerializedName;

/**
 * One blog post of the news feed, as the server sends it (read by Gson from the feed's
 * "objects"), with the user's own like and bookmark embedded in user_post_activity. It travels
 * between the feed screens as a Parcelable under the extra "post". Posts are equal when their
 * resource_uri is.
 */
public class Post implements Parcelable {

    private static final int INTRO_LENGTH = 30;

    public String resource_uri;
    public String title;
    public String intro_image;
    public String url;
    public String publication_date;
    public int likes;
    public Category category;
    public UserPostActivity user_post_activity;

    /**
     * The post's subject; the server sends its number. It gives the label and the icon shown with
     * the post.
     */
    public enum Category {
        @SerializedName("0") NEWS(R.string.newsfeed_category_news, R.drawable.ic_newsfeed),
        @SerializedName("1") TEST_TIPS(R.string.newsfeed_category_test_tips, R.drawable.ic_strategy),
        @SerializedName("2") ADMISSIONS(R.string.newsfeed_category_admissions, R.drawable.ic_school_matcher);

        /**
         * title is the label shown; titleId is the same string, read in English for analytics.
         */
        public final int title;
        public final int titleId;
        public final int resId;

        Category(int title, int resId) {
            this.title = title;
            this.titleId = title;
            this.resId = resId;
        }
    }

    protected Post(Parcel in) {
        resource_uri = in.readString();
        title = in.readString();
        intro_image = in.readString();
        url = in.readString();
        publication_date = in.readString();
        likes = in.readInt();
        category = (Category) in.readSerializable();
        user_post_activity = (UserPostActivity) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resource_uri);
        dest.writeString(title);
        dest.writeString(intro_image);
        dest.writeString(url);
        dest.writeString(publication_date);
        dest.writeInt(likes);
        dest.writeSerializable(category);
        dest.writeSerializable(user_post_activity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * A category the app does not know (Gson leaves it null) shows as news.
     */
    public Category getCategory() {
        return category != null ? category : Category.NEWS;
    }

    /**
     * The title cut to INTRO_LENGTH characters, for short mentions such as the undo bar.
     */
    public String getIntro() {
        return title == null || title.length() <= INTRO_LENGTH ? title : title.substring(0, INTRO_LENGTH) + "…";
    }

    public UserPostActivity getUserPostActivity() {
        return user_post_activity;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Post && resource_uri != null && resource_uri.equals(((Post) o).resource_uri);
    }

    @Override
    public int hashCode() {
        return resource_uri != null ? resource_uri.hashCode() : 0;
    }
}
