/*
 * A leaderboard entry holding names, position, nickname, avatar, a points string, an id and a
 * resource URI. It is filled through setters or the four-argument constructor and can be passed
 * between Android components as a Parcelable. getPoints reformats the stored points string for
 * display, caps it at 999,999 and stores the formatted value back.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.text.ParseException;

public class PointsUser implements Parcelable {

    private String first_name, last_name;
    private int position;
    private String nickname;
    private String avatar;
    private String points;
    private String resource_uri;
    private long id;

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<PointsUser> CREATOR = new Creator<PointsUser>() {
        @Override
        public PointsUser createFromParcel(Parcel source) {
            return new PointsUser(source);
        }

        @Override
        public PointsUser[] newArray(int size) {
            return new PointsUser[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public int getPosition() {
        return position;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Parses the string with the default-locale number format, then formats it back with the
     * default locale and saves the result into the field. Values of one million or more become
     * 999999; for example, "1234567" is returned as "999,999" in an English locale and "2500" as
     * "2,500". A string that does not parse is returned unchanged.
     */
    public String getPoints() {
        if (!TextUtils.isEmpty(points)) {
            NumberFormat format = java.text.NumberFormat.getNumberInstance();
            try {
                Number nu = format.parse(points);
                int iMax = 999999;
                if (nu.intValue() >= 1000000)
                    nu = iMax;
                points = NumberFormat.getInstance().format(nu);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return points;
    }

    public String getResourceUri() {
        return resource_uri;
    }

    public void setResourceUri(String uri) {
        resource_uri = uri;
    }

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Six fields are written, in the same order the Parcel constructor reads them. id and
     * resource_uri are not written, so an unparcelled copy has id 0 and a null resource URI.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeInt(this.position);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeString(this.points);
    }

    public PointsUser() {
    }

    /**
     * The names, id and resource URI stay at their defaults.
     */
    public PointsUser(int position, String nickname, String avatar, String points) {
        this.position = position;
        this.nickname = nickname;
        this.avatar = avatar;
        this.points = points;
    }

    protected PointsUser(Parcel in) {
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.position = in.readInt();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.points = in.readString();
    }

}
