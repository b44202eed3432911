/*
 * Builds a share chooser for a text message that lists the resolved send targets in a configured
 * priority order, with per-app text and link. Builder sets the title, subject, message, link map
 * and default link on a single ShareUtils instance. share wraps these in a plain-text ACTION_SEND
 * intent and passes it to generateCustomChooserIntent. That method resolves the matching
 * activities, drops blacklisted packages and sorts the rest with shareIntentCompare. It then gives
 * each target a cloned intent whose text ends with the link from getShareUrl.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;

import com.EvmeVan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ShareUtils {

    private String shareTitle;
    private String message;
    private String subject;
    private final Activity mActivity;
    private final Resources mRes;
    /**
     * Maps a package name to a rank read from integer resources; a lower rank sorts earlier, and
     * packages missing here sort after all ranked ones.
     */
    private HashMap<String, Integer> sharePriorities = new HashMap<>();
    private boolean useDefaultLink;
    private String defaultShareUrl;
    /**
     * Private, so instances come only from Builder. Priorities and the default link are loaded
     * here before any builder setter runs, so setDefaultLink overrides the resource value.
     */
    private ShareUtils(Activity activity) {
        this.mActivity = activity;
        this.mRes = activity.getResources();
        createPriorities();
        defaultShareUrl = mRes.getString(R.string.default_share_link);
    }

    public void share() {
        // These packages are skipped when building the per-app intents, matched by exact package
        // name.
        String[] blacklist = new String[]{
                "com.google.android.apps.docs",
                "com.android.bluetooth",
                "com.samsung.android.app.FileShareClient",
                "com.dropbox.android",
                "com.google.android.apps.getValue",
                "com.microsoft.skydrive"
        };

        // share link text
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mActivity.startActivityForResult(generateCustomChooserIntent(sendIntent, blacklist), 151);
    }

    private Intent generateCustomChooserIntent(Intent prototype, String[] forbiddenChoices) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<>();
        // Querying with only the action and MIME type finds every activity that accepts plain-text
        // sends, whatever extras the prototype carries.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(dummy, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // Entries without activityInfo are skipped, since each targeted intent needs a
                // package and a class name.
                if (resolveInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName))
                    continue;

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                info.put("simpleName", String.valueOf(resolveInfo.loadLabel(mActivity.getPackageManager())));

                intentMetaInfo.add(info);
            }

            // If nothing resolved or everything was filtered out, the fallback below builds a
            // plain chooser from the unmodified prototype, with no per-app link.
            if (!intentMetaInfo.isEmpty()) {


                Collections.sort(intentMetaInfo, shareIntentCompare);
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Cloning gives each target its own extras, starting from the shared message
                    // and subject.
                    Intent targetedShareIntent = (Intent) prototype.clone();

                    if (metaInfo.get("packageName").contains("whatsapp"))
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "");

                    String messageStr = message;
                    // Matches by substring, so any package whose name contains mms or twitter gets
                    // the subject as its text instead of the message.
                    if (metaInfo.get("packageName").contains("mms") || metaInfo.get("packageName").contains("twitter"))
                        messageStr = subject;

                    // The text becomes the chosen string, a space, then the link; for example "Try
                    // this" with link L gives "Try this L".
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, messageStr + " " + getShareUrl(metaInfo.get("packageName")));
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }


                // The last intent in sorted order becomes the chooser's main target, and the rest
                // are passed as EXTRA_INITIAL_INTENTS; with a single target that list is empty.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), shareTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                return chooserIntent;
            }
        }

        Intent chooserIntent = Intent.createChooser(prototype, shareTitle);

        return chooserIntent;
    }

    /**
     * Orders two target entries by rank. Equal packages return 0 and two ranked packages return
     * the difference of their ranks. A ranked package comes before an unranked one, and two
     * unranked ones compare equal, so the stable Collections.sort keeps their query order. For
     * example, ranks 1 and 3 give -2, placing the first entry earlier.
     */
    Comparator<HashMap<String, String>> shareIntentCompare = new Comparator<HashMap<String, String>>() {
        @Override
        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
            String firstPack = lhs.get("packageName");
            String secondPack = rhs.get("packageName");

            return firstPack.equals(secondPack) ? 0 : sharePriorities.containsKey(firstPack) && sharePriorities.containsKey(secondPack) ? sharePriorities.get(firstPack) - sharePriorities.get(secondPack) : sharePriorities.containsKey(firstPack) ? -1 : sharePriorities.containsKey(secondPack) ? 1 : 0;
        }
    };

    private String getShareUrl(String packageName) {
        String retVal = null;

        // With useDefaultLink set, the per-app map is ignored and every target gets
        // defaultShareUrl.
        if (!useDefaultLink) {
            // An empty map, including an empty one passed to addLinks, is filled with the built-in
            // links on first use.
            if (links.size() < 1)
                createDefaultLinks();

            try {
                retVal = links.get(packageName);
            }catch (Exception e){}
        }

        // Packages absent from the map fall back to defaultShareUrl.
        if (retVal == null)
            retVal = defaultShareUrl;

        return retVal;
    }

    private void createDefaultLinks() {
        // Clearing and filling write into whatever map links currently refers to, which may be the
        // caller's map from addLinks.
        links.clear();

        links.put("com.facebook.katana", mRes.getString(R.string.facebook_share_link));
        links.put("com.whatsapp", mRes.getString(R.string.whatsapp_share_link));
        links.put("com.vkontakte.android", mRes.getString(R.string.vk_share_link));
        links.put("com.sina.weibo", mRes.getString(R.string.weibo_share_link));
        links.put("com.linkedin.android", mRes.getString(R.string.linkedin_share_link));
        links.put("com.facebook.orca", mRes.getString(R.string.messenger_share_link));
        links.put("com.twitter.android", mRes.getString(R.string.twitter_share_link));
        links.put("com.android.email", mRes.getString(R.string.email_share_link));
        links.put("com.google.android.gm", mRes.getString(R.string.gmail_share_link));
    }

    private Map<String,String> links = new HashMap<>();

    private void createPriorities() {
        sharePriorities.put("com.facebook.katana", mActivity.getResources().getInteger(R.integer.facebook));
        sharePriorities.put("com.twitter.android", mRes.getInteger(R.integer.twitter));
        sharePriorities.put("com.google.android.gm", mRes.getInteger(R.integer.gmail));
        sharePriorities.put("com.whatsapp", mRes.getInteger(R.integer.whatsup));
        sharePriorities.put("com.android.mms", mRes.getInteger(R.integer.sms));
        sharePriorities.put("com.vkontakte.android", mRes.getInteger(R.integer.vk));
        sharePriorities.put("com.sina.weibo", mRes.getInteger(R.integer.weibo));
        sharePriorities.put("com.linkedin.android", mRes.getInteger(R.integer.linkedin));
        sharePriorities.put("com.facebook.orca", mRes.getInteger(R.integer.messenger));
        sharePriorities.put("com.android.email", mRes.getInteger(R.integer.email));
    }

    /**
     * Every setter writes directly into the one ShareUtils created in the constructor, and build
     * returns that same instance each time it is called.
     */
    public static class Builder {

        private ShareUtils mShareUtils;

        public Builder(Activity activity) {
            mShareUtils = new ShareUtils(activity);
        }

        public Builder addTitle(String title) {
            mShareUtils.shareTitle = title;
            return this;
        }

        public Builder addSubject(String subject) {
            mShareUtils.subject = subject;
            return this;
        }

        public Builder addMessage(String message) {
            mShareUtils.message = message;
            return this;
        }

        public Builder addLinks(Map<String,String> links){
            // Stores the caller's map object itself, so the caller's later changes to it change
            // the links used when sharing.
            mShareUtils.links =links;
            return this;
        }

        public Builder setDefaultLink(String defaultLink){
            mShareUtils.defaultShareUrl = defaultLink;
            return this;
        }

        public Builder setUseDefaultLink(boolean useDefaultLink){
            mShareUtils.useDefaultLink = useDefaultLink;
            return this;
        }

        public ShareUtils build() {
            return mShareUtils;
        }
    }
}
