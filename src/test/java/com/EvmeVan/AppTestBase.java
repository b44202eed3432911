package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.main.PracticeSelectorActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.QuestionView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.util.ArrayList;
import java.util.List;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoActivity;
import com.quaroren.RoadView;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import backend.Backend;
import webinar.GoToWebinar;

/** Runs the app in Robolectric against the backend replacement and GoToWebinar's, started on 127.0.0.1 for each test. */
@RunWith(AppTestBase.FreshSandbox.class)
public abstract class AppTestBase {

    /** Gives each test its own sandbox: the app keeps its database, user and storage in static singletons. */
    public static class FreshSandbox extends RobolectricTestRunner {
        public FreshSandbox(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("sandbox." + method.getDeclaringClass().getName() + "." + method.getName()).build();
        }
    }

    protected LtgApp app;
    protected Backend backend;
    protected GoToWebinar webinars;

    @Before
    public void startBackend() throws Exception {
        app = (LtgApp) RuntimeEnvironment.getApplication();
        backend = new Backend(app.getString(R.string.ltg_property_regex), app.getString(R.string.free_stripe_coupon));
        webinars = new GoToWebinar(app.getString(R.string.gotowebinar_organizer_key), app.getString(R.string.gotowebinar_auth_key));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", backend.url()).putString("gotowebinar_url", webinars.url()).commit();
    }

    /** Robolectric's MediaPlayer plays only sources it knows: the app's bundled sounds (points, clicks). */
    @Before
    public void knowBundledSounds() {
        for (int sound : new int[]{R.raw.points, R.raw.single})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopBackend() {
        backend.stop();
        webinars.stop();
    }

    /** Runs the main looper, 100 ms of its clock at a time, while the app's threads work, until done (60 s at most). */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Waits for the activity the app starts next and brings it up as the system would. */
    protected static Activity next() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T next(Class<T> type) {
        Activity activity = next();
        assertEquals(type, activity.getClass());
        return type.cast(activity);
    }

    /** Clicks the view whose android:onClick names this method of its activity. */
    protected static void clickCalling(Activity activity, String method) {
        View view = viewCalling(activity.getWindow().getDecorView(), method);
        assertNotNull("no view calls " + method, view);
        click(view);
    }

    private static View viewCalling(View view, String method) {
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        Object listener = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && method.equals(ReflectionHelpers.getField(listener, "mMethodName"))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewCalling(((ViewGroup) view).getChildAt(i), method);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    protected Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void click(View view) {
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The text that the view of this id under root shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view under root of this type that shows this text (any text when null), depth first. */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Every view under root (root included) that passes the test, depth first. */
    protected static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(all(((ViewGroup) root).getChildAt(i), test));
        return found;
    }

    /** Fills in and submits the e-mail sign-up form; returns the loader it opens. */
    protected static LoaderActivity signUp(Activity account, String email, Consumer<Activity> beforeSubmit) {
        type(account, R.id.first_name, "Ada");
        type(account, R.id.last_name, "Lovelace");
        type(account, R.id.email_address, email);
        type(account, R.id.password, "secret12");
        beforeSubmit.accept(account);
        click(account.findViewById(R.id.submit_button));
        return next(LoaderActivity.class);
    }

    /** Answers each onboarding step with its defaults (Next, or No on a yes/no step); returns the screen it ends on. */
    protected static Activity finishOnboarding(Activity steps, Consumer<Activity> onStep) {
        ViewPager pager = steps.findViewById(R.id.pages_carousel);
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < pager.getAdapter().getCount() && shadow.peekNextStartedActivity() == null; i++) {
            onStep.accept(steps);
            int item = pager.getCurrentItem();
            View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(item).getView();
            View nextButton = page.findViewById(R.id.next_button);
            click(nextButton.getVisibility() == View.VISIBLE ? nextButton : page.findViewById(R.id.no_button));
            idleUntil(() -> pager.getCurrentItem() > item || shadow.peekNextStartedActivity() != null);
        }
        return next();
    }

    /** A new user's way to the loader: launch, value pages, register, the sign-up form. */
    protected LoaderActivity signUp(String email) throws ClassNotFoundException {
        launch();
        clickCalling(next(ValuesPagesActivity.class), "register");
        return signUp(next(UserAccountActivity.class), email, filled -> { });
    }

    /** A new user's way to the dashboard: sign-up, then onboarding with its defaults; waits for the road's steps. */
    protected DashboardActivity dashboard(String email) throws ClassNotFoundException {
        signUp(email);
        clickCalling(next(OnBoardingMainActivity.class), "startOnboarding");
        DashboardActivity dashboard = (DashboardActivity) finishOnboarding(next(OnBoardingUserInfoActivity.class), steps -> { });
        RoadView road = dashboard.findViewById(R.id.study_road);
        idleUntil(() -> road.getStepsCount() > 0);
        return dashboard;
    }

    /** The side menu's item with this title, as the open drawer shows it. */
    protected static HamburgerMenuItem menuItem(DashboardActivity dashboard, int title) {
        ViewGroup items = dashboard.findViewById(R.id.option_list);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof HamburgerMenuItem
                    && ((HamburgerMenuItem) items.getChildAt(i)).getHamburgerDataItem().getTitle().equals(dashboard.getString(title)))
                return (HamburgerMenuItem) items.getChildAt(i);
        throw new AssertionError("no side menu item " + dashboard.getString(title));
    }

    /** Runs the main looper for this long (real time), as a user waits. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The class (or, without one, the action) of the activity the app asked for last, without starting it. */
    protected String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction();
    }

    /** Signs a new user up and waits for the content download; returns the first lesson. */
    protected Lesson signedUp(String email) throws Exception {
        signUp(email);
        next(OnBoardingMainActivity.class);
        return Lesson.table.getAll().get(0);
    }

    /** The lesson's practice selector, as the analytics screen and topic list open it. */
    protected ActivityController<PracticeSelectorActivity> selector(Lesson lesson) {
        Intent intent = new Intent(app, PracticeSelectorActivity.class).putExtra("lesson_id", lesson.getIdValue());
        return Robolectric.buildActivity(PracticeSelectorActivity.class, intent).setup();
    }

    /** Opens the lesson's flashcard set and closes it at once; returns to the selector, on its question set. */
    protected PracticeQuestionsActivity practice(Lesson lesson) {
        ActivityController<PracticeSelectorActivity> selector = selector(lesson);
        clickPage(selector.get(), 0);
        next(FlashcardsSetActivity.class).onBackPressed();
        selector.pause().resume();
        clickPage(selector.get(), 1);
        return next(PracticeQuestionsActivity.class);
    }

    /** Taps the carousel page of the practice selector, after bringing it into view. */
    protected static void clickPage(Activity selector, int page) {
        ViewPager carousel = selector.findViewById(R.id.practice_carousel);
        idleUntil(() -> carousel.getChildCount() > page);
        carousel.setCurrentItem(page);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            if ((int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == page) { click(child); return; }
        }
        throw new AssertionError("no page " + page);
    }

    /** Robolectric runs no page scripts: reports each question page loaded, as the page would; returns the pages. */
    protected static List<QuestionView> loaded(PracticeQuestionsActivity practice) {
        List<QuestionView> views = ReflectionHelpers.getField(practice, "questionViews");
        for (QuestionView view : views) loaded(view);
        return views;
    }

    /** Reports the page loaded once it loads (pages load within two questions of the current one). */
    protected static QuestionView loaded(QuestionView view) {
        WebView page = view.getWebView();
        idleUntil(() -> shadowOf(page).getWebViewClient() != null || Boolean.TRUE.equals(ReflectionHelpers.getField(view, "isLoaded")));
        if (shadowOf(page).getWebViewClient() != null) shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        return view;
    }

    /** Calls the page script's bridge, as a tap in the page does. */
    protected static void script(QuestionView view, String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(shadowOf(view.getWebView()).getJavascriptInterface("Android"), method, args);
    }

    /** Picks a right or a wrong choice on each question and goes on with the bottom right button. */
    protected static void answerAll(PracticeQuestionsActivity practice, boolean... correct) {
        List<QuestionView> views = ReflectionHelpers.getField(practice, "questionViews");
        assertEquals(correct.length, views.size());
        for (int i = 0; i < views.size(); i++) {
            List<String> choices = ReflectionHelpers.getField(loaded(views.get(i)), "choiceIdList");
            int pick = 0;
            while (Choice.table.getById(choices.get(pick)).is_correct.getValue() != correct[i]) pick++;
            script(views.get(i), "selectAnswer", ClassParameter.from(int.class, pick));
            View right = practice.findViewById(R.id.practice_right_button);
            idleUntil(right::isEnabled);
            click(right);
        }
    }

    /** Answers the button of the test's finish (or time-over) dialog that finishes the test. */
    protected static void finishTest(Activity test, String tag) {
        idleUntil(() -> test.getFragmentManager().findFragmentByTag(tag) != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.app.DialogFragment) test.getFragmentManager().findFragmentByTag(tag)).getDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Asserts that a user sees the whole view: shown, with a size, and neither clipped nor outside the window. */
    protected static void assertSeen(View view) {
        Rect shown = new Rect();
        assertTrue(view + " is not shown", view.isShown() && view.getGlobalVisibleRect(shown));
        assertTrue(view + " is " + shown.width() + "x" + shown.height() + " of " + view.getWidth() + "x" + view.getHeight() + " on screen",
                view.getWidth() > 0 && view.getHeight() > 0 && shown.width() == view.getWidth() && shown.height() == view.getHeight());
    }

    /** Waits for the recap's points to end (its action bar shows again) and asserts that the user sees each of these views, scrolled to. */
    protected static void assertRecapSeen(Activity recap, int... ids) {
        idleUntil(() -> recap.getActionBar().isShowing());
        idleFor(500);
        for (int id : ids) {
            View view = recap.findViewById(id);
            scrollIntoView(view);
            assertSeen(view);
        }
    }

    /** Scrolls the view's scrolling parents until the whole view is on the screen, as a user's swipe would. */
    protected static void scrollIntoView(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idleFor(200);
    }

    /** Where the view's visible part lies in the window. */
    protected static Rect onScreen(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /** Asserts that the user sees the whole view and that the activity's action bar, where it shows, covers no part of it. */
    protected static void assertSeenBelowActionBar(Activity activity, View view) {
        assertSeen(view);
        Rect bar = onScreen(activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android")));
        Rect shown = onScreen(view);
        assertTrue(view + " at " + shown + " lies under the action bar at " + bar, !activity.getActionBar().isShowing() || shown.top >= bar.bottom);
    }

    /** The view as it draws itself (native graphics), its colour filters included. */
    protected static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the window with native graphics into target/screens/name.png, to look at. */
    protected static File screenshot(View root, String name) {
        Bitmap bitmap = drawn(root);
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** The action bar's item of this id, as the window shows it (native graphics draw the action bar). */
    protected static TextView actionItem(Activity activity, int id) {
        for (View item : all(activity.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("ActionMenuItemView")))
            if (((android.view.MenuItem) ReflectionHelpers.callInstanceMethod(item, "getItemData")).getItemId() == id) return (TextView) item;
        throw new AssertionError("no action bar item " + activity.getResources().getResourceEntryName(id));
    }

    /** Opens the dashboard's side menu and returns its item of this title. */
    protected static View sideMenuItem(DashboardActivity dashboard, int title) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idleFor(500);
        return menuItem(dashboard, title);
    }
}
