package com.EvmeVan.util;

import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: view animations, colours, units, dates, strings, and
 * device checks.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * Runs the app's background work (AsyncTasks, server requests). A cached pool, so a task that
     * waits on another never starves it.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Default length of the view animations, in ms.
     */
    private static final int DURATION = 300;

    /**
     * The date format of the server's JSON and of every date the app stores, always in UTC, e.g.
     * "2018-05-01T13:45:12.345". Stored dates are compared as strings, so this width is fixed.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * A date, optionally with a time (seconds and any fraction optional) and a zone ("Z" or an
     * offset): the forms the server sends, e.g. "2018-05-01", "2018-05-01T13:45:12.345678".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * A formula stored as an image rendered by a LaTeX service: the formula is the query of the
     * image's url, e.g. <img src="https://latex.codecogs.com/gif.latex?x^2+1"/>.
     */
    private static final Pattern LATEX_IMAGE = Pattern.compile(
            "<img[^>]*?src=[\"'][^\"']*?latex[^\"'?]*\\?([^\"']*)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Called once when an animation ends.
     */
    public interface LtgCallback {
        void done();
    }

    public interface Predicate<T> {
        boolean apply(T item);
    }

    public enum DistanceUnits {
        KM, MI
    }

    //region Animations

    /**
     * Starts an animation on the view. When it ends, end (if any) runs first, then the callback
     * (if any).
     */
    private static void animate(View view, Animation animation, int duration, final Runnable end, final LtgCallback callback) {
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (end != null) {
                    end.run();
                }
                if (callback != null) {
                    callback.done();
                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Ends a hiding animation: the view stays where the animation left it, now INVISIBLE (so it
     * keeps its size for later measuring).
     */
    private static Runnable hideAtEnd(final View view) {
        return new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Slides the view from (fromX, fromY) to (toX, toY), offsets in pixels from its laid-out
     * place. The view is back at its laid-out place when the animation ends.
     */
    public static void moveView(View view, int fromX, int toX, int fromY, int toY) {
        moveView(view, fromX, toX, fromY, toY, DURATION, null);
    }

    public static void moveView(View view, int fromX, int toX, int fromY, int toY, LtgCallback callback) {
        moveView(view, fromX, toX, fromY, toY, DURATION, callback);
    }

    public static void moveView(View view, int fromX, int toX, int fromY, int toY, int duration) {
        moveView(view, fromX, toX, fromY, toY, duration, null);
    }

    public static void moveView(View view, int fromX, int toX, int fromY, int toY, int duration, LtgCallback callback) {
        animate(view, new TranslateAnimation(fromX, toX, fromY, toY), duration, null, callback);
    }

    /**
     * Makes the view VISIBLE and fades it in. The view's own alpha is kept as the final opacity.
     */
    public static void showView(View view) {
        showView(view, DURATION, null);
    }

    public static void showView(View view, int duration) {
        showView(view, duration, null);
    }

    public static void showView(View view, int duration, LtgCallback callback) {
        view.setVisibility(View.VISIBLE);
        animate(view, new AlphaAnimation(0f, 1f), duration, null, callback);
    }

    /**
     * Fades the view out and leaves it INVISIBLE.
     */
    public static void hideView(View view) {
        hideView(view, DURATION, null);
    }

    public static void hideView(View view, int duration) {
        hideView(view, duration, null);
    }

    public static void hideView(View view, int duration, LtgCallback callback) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setFillAfter(true);
        animate(view, animation, duration, hideAtEnd(view), callback);
    }

    /**
     * Makes the view VISIBLE and slides it up into place from one view height below.
     */
    public static void showFromBottom(View view) {
        showFromBottom(view, DURATION, null);
    }

    public static void showFromBottom(View view, int duration) {
        showFromBottom(view, duration, null);
    }

    public static void showFromBottom(View view, LtgCallback callback) {
        showFromBottom(view, DURATION, callback);
    }

    public static void showFromBottom(View view, int duration, LtgCallback callback) {
        view.setVisibility(View.VISIBLE);
        animate(view, new TranslateAnimation(0, 0, view.getHeight(), 0), duration, null, callback);
    }

    /**
     * Slides the view down by its height and leaves it INVISIBLE. A zero duration hides it at
     * once.
     */
    public static void hideToBottom(View view) {
        hideToBottom(view, DURATION, null);
    }

    public static void hideToBottom(View view, int duration) {
        hideToBottom(view, duration, null);
    }

    public static void hideToBottom(View view, LtgCallback callback) {
        hideToBottom(view, DURATION, callback);
    }

    public static void hideToBottom(View view, int duration, LtgCallback callback) {
        Animation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
        animation.setFillAfter(true);
        animate(view, animation, duration, hideAtEnd(view), callback);
    }

    /**
     * Cross-fades: from is faded out (left INVISIBLE) while to is faded in. The callback runs when
     * to is fully shown.
     */
    public static void switchViews(View from, View to) {
        switchViews(from, to, DURATION, null);
    }

    public static void switchViews(View from, View to, LtgCallback callback) {
        switchViews(from, to, DURATION, callback);
    }

    public static void switchViews(View from, View to, int duration, LtgCallback callback) {
        hideView(from, duration, null);
        showView(to, duration, callback);
    }

    /**
     * Scales the view about (pivotX, pivotY) through the given scales, spending durations[i] ms
     * between scales[i] and scales[i + 1]. E.g. {0.8, 1}, {1000} grows from 80% to full size in a
     * second. The view keeps the last scale.
     */
    public static void scaleView(View view, float[] scales, int[] durations, int pivotX, int pivotY) {
        int total = 0;
        for (int duration : durations) {
            total += duration;
        }
        Keyframe[] xFrames = new Keyframe[scales.length];
        Keyframe[] yFrames = new Keyframe[scales.length];
        int time = 0;
        for (int i = 0; i < scales.length; i++) {
            float fraction = total == 0 ? 1f : (float) time / total;
            xFrames[i] = Keyframe.ofFloat(fraction, scales[i]);
            yFrames[i] = Keyframe.ofFloat(fraction, scales[i]);
            time += i < durations.length ? durations[i] : 0;
        }
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofKeyframe(View.SCALE_X, xFrames),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y, yFrames)).setDuration(total).start();
    }

    /**
     * Shakes the view sideways a few times, e.g. to draw attention to a button.
     */
    public static void showShakeAnimation(View view, int duration) {
        Animation animation = new TranslateAnimation(0, convertToPixels(view.getContext(), 8), 0, 0);
        animation.setDuration(duration);
        animation.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(animation);
    }

    //endregion

    //region Colours

    private static void animateColor(int colorFrom, int colorTo, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(listener);
        colorAnimation.setDuration(DURATION);
        colorAnimation.start();
    }

    /**
     * Sets the fill colour of the view's shape background (a shape, or a plain colour). The
     * drawable is mutated first, so other views with the same background keep theirs.
     */
    public static void changeShapeBackgroundColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
            background.invalidateSelf();
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        }
    }

    public static void changeShapeBackgroundColor(final View view, int colorFrom, int colorTo) {
        animateColor(colorFrom, colorTo, animator -> changeShapeBackgroundColor(view, (Integer) animator.getAnimatedValue()));
    }

    public static void changeBackgroundColor(final View view, int colorFrom, int colorTo) {
        animateColor(colorFrom, colorTo, animator -> view.setBackgroundColor((Integer) animator.getAnimatedValue()));
    }

    public static void changeTextColor(final TextView view, int colorFrom, int colorTo) {
        animateColor(colorFrom, colorTo, animator -> view.setTextColor((Integer) animator.getAnimatedValue()));
    }

    public static void changeColorFilter(final ImageView view, int colorFrom, int colorTo) {
        animateColor(colorFrom, colorTo, animator -> view.setColorFilter((Integer) animator.getAnimatedValue()));
    }

    /**
     * Scales the brightness: 0.6 gives a colour 40% darker with the same hue and alpha.
     */
    public static int darkenColor(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    /**
     * Returns the tinted drawable, to be used in place of the given one.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static int getCompatColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    //endregion

    //region Units

    /**
     * Converts dp to whole pixels (truncated), e.g. 10dp at density 3 gives 30.
     */
    public static int convertToPixels(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int convertToPixels(float dp) {
        return convertToPixels(LtgApp.getInstance(), dp);
    }

    /**
     * The theme's action bar height in pixels, or 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    //endregion

    //region Dates

    public static String getUtcDate() {
        return getUtcDate(new Date());
    }

    public static String getUtcDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Reads a date as getUtcDate writes it, or any of the server's forms (see DATE_PATTERN).
     */
    public static Date parseDate(String date) {
        return parseDate(date, true);
    }

    /**
     * A time with no zone is read as UTC when utc is set, otherwise in the device's zone. A date
     * with no time is a calendar day and starts at local midnight. Returns null for null or
     * unreadable text.
     */
    public static Date parseDate(String date, boolean utc) {
        Matcher matcher = date == null ? null : DATE_PATTERN.matcher(date.trim());
        if (matcher == null || !matcher.matches()) {
            if (date != null) {
                Log.w(TAG, "Unreadable date: " + date);
            }
            return null;
        }
        String zone = matcher.group(8);
        TimeZone timeZone = TimeZone.getDefault();
        if (zone != null) {
            timeZone = TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + zone);
        } else if (utc && matcher.group(4) != null) {
            timeZone = TimeZone.getTimeZone("UTC");
        }
        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)));
        if (matcher.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7) == null ? "0" : (matcher.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        return calendar.getTime();
    }

    //endregion

    /**
     * Server values of enum fields are the constants' ordinals. Returns null for null or an
     * unknown value.
     */
    public static <E extends Enum<E>> E getEnumValue(Class<E> type, Integer value) {
        E[] values = type.getEnumConstants();
        return value == null || value < 0 || value >= values.length ? null : values[value];
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    //region Strings

    /**
     * Writes every non-ASCII character as a numeric entity, so the html survives any encoding
     * the web view assumes. Null gives "".
     */
    public static String safeHtml(String html) {
        if (html == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(html.length());
        for (int i = 0; i < html.length(); i = html.offsetByCodePoints(i, 1)) {
            int codePoint = html.codePointAt(i);
            if (codePoint < 128) {
                builder.append((char) codePoint);
            } else {
                builder.append("&#").append(codePoint).append(';');
            }
        }
        return builder.toString();
    }

    public static boolean containsMathFormulas(String html) {
        return html != null && (LATEX_IMAGE.matcher(html).find() || html.contains("\\(") || html.contains("\\[") || html.contains("$$"));
    }

    /**
     * Replaces each formula image (see LATEX_IMAGE) by its formula in MathJax's inline
     * delimiters, e.g. \(x^2+1\).
     */
    public static String getLatexFromImages(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = LATEX_IMAGE.matcher(html);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String latex = Uri.decode(matcher.group(1).replace("&amp;", "&"));
            matcher.appendReplacement(buffer, Matcher.quoteReplacement("\\(" + latex + "\\)"));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Spaces out a constant name: "EarlyDecision" gives "Early Decision", "Round1" gives "Round 1".
     */
    public static String addSpaces(String text) {
        return text.replaceAll("(?<=[a-z])(?=[A-Z0-9])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=[0-9])(?=[A-Za-z])", " ");
    }

    /**
     * "HamburgerMenu" gives "Hamburger Menu", "SCHOOL_MATCHER" gives "SCHOOL MATCHER".
     */
    public static String splitCamelCase(String text) {
        return text.replace('_', ' ').replaceAll("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
    }

    public static String getAbbreviation(String text) {
        return getAbbreviation(text, false);
    }

    /**
     * The initials of a name of several words, e.g. "Eastern Standard Time" gives "EST". With
     * capitalWordsOnly, words starting in lower case are skipped: "Evidence-Based Reading and
     * Writing" gives "EBRW". A one-word name is kept whole.
     */
    public static String getAbbreviation(String text, boolean capitalWordsOnly) {
        String[] words = text.trim().split("[\\s-]+");
        if (words.length < 2) {
            return text.trim();
        }
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty() && (!capitalWordsOnly || Character.isUpperCase(word.charAt(0)))) {
                builder.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return builder.toString();
    }

    /**
     * How many times part occurs in text, without overlaps.
     */
    public static int countMatches(String text, String part) {
        int count = 0;
        for (int index = text.indexOf(part); index >= 0 && !part.isEmpty(); index = text.indexOf(part, index + part.length())) {
            count++;
        }
        return count;
    }

    /**
     * The decimal value of a hex string such as a uuid (other characters are dropped).
     */
    public static String convertHexToDecimal(String hex) {
        return new BigInteger(hex.replaceAll("[^0-9a-fA-F]", ""), 16).toString();
    }

    /**
     * A nickname from the user's names, or from the email when there is no first name.
     */
    public static String generateUserNickName(User user) {
        return generateUserNickName(user.first_name.getValue(), user.last_name.getValue(), user.email.getValue());
    }

    /**
     * "John" "Smith" gives "John S."; with no first name, "john@mail.com" gives "john". At most 30
     * characters, the longest nickname the profile accepts.
     */
    public static String generateUserNickName(String firstName, String lastName, String email) {
        String nickname;
        if (!TextUtils.isEmpty(firstName) && !firstName.trim().isEmpty()) {
            nickname = firstName.trim();
            if (!TextUtils.isEmpty(lastName) && !lastName.trim().isEmpty()) {
                nickname += " " + lastName.trim().charAt(0) + ".";
            }
        } else {
            nickname = email == null ? "" : email.split("@")[0];
        }
        return nickname.length() > 30 ? nickname.substring(0, 30) : nickname;
    }

    //endregion

    /**
     * Reads a text file from the app's assets, or returns null if it cannot be read.
     */
    public static String readFile(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + path, e);
            return null;
        }
    }

    //region Locale

    /**
     * The string in the given locale, whatever the app's language (e.g. English analytics values).
     */
    public static String translate(Context context, Locale locale, int resId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getString(resId);
    }

    /**
     * Switches the app's resources to the user's language.
     */
    public static void setLocale(User.Language language) {
        if (language == null) {
            return;
        }
        Locale locale = language == User.Language.SIMPLIFIED_CHINESE ? Locale.SIMPLIFIED_CHINESE
                : language == User.Language.TRADITIONAL_CHINESE ? Locale.TRADITIONAL_CHINESE : Locale.ENGLISH;
        Locale.setDefault(locale);
        Resources resources = LtgApp.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The device's country as a lower-case ISO code ("us", "cn"): the mobile network's, else the
     * locale's.
     */
    public static String getCountryCode() {
        TelephonyManager manager = (TelephonyManager) LtgApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String code = manager == null ? null : manager.getNetworkCountryIso();
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code.toLowerCase(Locale.US);
    }

    /**
     * Miles where roads are measured in miles, kilometres elsewhere.
     */
    public static DistanceUnits getDistanceUnits() {
        return Arrays.asList("us", "gb", "lr", "mm").contains(getCountryCode()) ? DistanceUnits.MI : DistanceUnits.KM;
    }

    /**
     * The distance in whole metres between two points; the second one's coordinates are decimal
     * strings as stored.
     */
    public static Integer calcDistance(Double latitude1, Double longitude1, String latitude2, String longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, Double.parseDouble(latitude2), Double.parseDouble(longitude2), results);
        return Math.round(results[0]);
    }

    //endregion

    /**
     * The id at the end of a resource uri: "/api/v1/user/12/" gives "12".
     */
    public static String getIdFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        String[] parts = uri.split("/");
        return parts[parts.length - 1];
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap getSquareBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageExisted(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
