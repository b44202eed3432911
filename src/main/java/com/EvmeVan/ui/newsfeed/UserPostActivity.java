package com.EvmeVan.ui.newsfeed;

import java.io.Serializable;

/**
 * The user's own activity on a post: whether they liked and bookmarked it. The server embeds it
 * in each post and answers a like or bookmark with it.
 */
public class UserPostActivity implements Serializable {

    public boolean is_liked;
    public boolean is_bookmarked;

    public boolean isBookmarked() {
        return is_bookmarked;
    }
}
