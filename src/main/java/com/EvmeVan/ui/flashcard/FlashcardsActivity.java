/*
 * Shows a swipeable deck of flashcards whose ids come from the launching intent, each page a card
 * with the concept title on the front and an html body rendered in a web view on the back, turned
 * over with a rotating flip animation. Every page selection goes through setCurrentFlashcard,
 * which refreshes the bookmark and counter menu items, switches the audio, and asks the adapter to
 * load that page's html. The adapter prepares each card's html when the page is instantiated but
 * loads it into the web view only once the page becomes current. When the audio resource flag is
 * on, a playlist keyed by flashcard id is built, and sticky player status events move the pager to
 * the card being played and flip it. Bookmark changes go to the bookmark table, which is flushed
 * when the study screen closes.
 */
package com.EvmeVan.ui.flashcard;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.audio.AudioPlayerView;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.ui.view.LtgWebView;
import com.EvmeVan.util.Util;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcAudioPlayer;
import com.example.jean.jcplayer.JcPlayerService;
import com.example.jean.jcplayer.Origin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class FlashcardsActivity extends LtgActivity {
    /**
     * Key of a String ArrayList extra; loadFlashcards passes the ids to Flashcard.table.getByIds.
     */
    public static final String EXTRA_FLASHCARD_IDS = "extra_flashcard_ids";
    /**
     * Subtitle value treated as absent: both the front subtitle view and the back header title
     * skip it.
     */
    private static final String DEFAULT_SUBTITLE = "default subtitle";
    /**
     * Read once when the class is initialized; when false the player view is hidden, no audio map
     * is built and playMedia is never called.
     */
    private static final boolean supportAudio =
            LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_audio_flashcards);
    /**
     * Number of off-screen flashcard pages the pager keeps on each side of the current page.
     */
    private static final int MAX_CACHED_FLASHCARDS = 10;
    /**
     * Assigned in onCreateOptionsMenu and null before that, which makes setCurrentFlashcard do
     * nothing until the menu exists.
     */
    protected Menu actionBarMenu;
    /**
     * Pager data in the order returned by loadFlashcards; every pager position is an index into
     * this list.
     */
    protected List<Flashcard> flashcards;
    private ViewPager flashcardPager;
    private FlashcardAdapter adapter;
    private AudioPlayerView playerView;
    /**
     * Flashcard id to audio, in deck order, so the playlist built from values() follows the cards
     * and skips those without audio.
     */
    private LinkedHashMap<String, JcAudio> flashcardAudio;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.flashcards, menu);

        actionBarMenu = menu;
        // setCurrentFlashcard must run after actionBarMenu is assigned, since it returns early
        // while the menu is null.
        if (flashcards != null && flashcards.size() > 0) {
            setCurrentFlashcard(flashcardPager.getCurrentItem());

            MenuItem reportItem = menu.findItem(R.id.report);
            Drawable newIcon = reportItem.getIcon();
            // mutate() gives this icon its own drawable state, so the white tint is not shared
            // with other users of the same drawable.
            newIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            reportItem.setIcon(newIcon);
        } else {
            actionBarMenu.findItem(R.id.bookmark).setVisible(false);
            actionBarMenu.findItem(R.id.report).setVisible(false);
        }

        // With one card or none the counter is hidden; with 5 cards this sets it to 1/5.
        if (flashcards != null && flashcards.size() > 1) {
            actionBarMenu.findItem(R.id.num_questions)
                    .setTitle("1/" + flashcards.size());
        } else {
            actionBarMenu.findItem(R.id.num_questions).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bookmark and unbookmark swap the two menu items right away without re-reading the table;
        // home goes through finishStudy like the back button.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishStudy();
        } else if (itemId == R.id.bookmark) {
            bookmarkFlashcard(flashcardPager.getCurrentItem());
            actionBarMenu.findItem(R.id.bookmark).setVisible(false);
            actionBarMenu.findItem(R.id.unbookmark).setVisible(true);
        } else if (itemId == R.id.unbookmark) {
            unbookmarkFlashcard(flashcardPager.getCurrentItem());
            actionBarMenu.findItem(R.id.bookmark).setVisible(true);
            actionBarMenu.findItem(R.id.unbookmark).setVisible(false);
        } else if (itemId == R.id.report) {
            reportFlashcardMistake(flashcardPager.getCurrentItem());
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards);

        if (getActionBar() != null) {
            getActionBar().setTitle(getString(R.string.close));
        }

        flashcardPager = findViewById(R.id.flashcard_pager);
        playerView = findViewById(R.id.audio_player);

        // The pager must be set up before the player because loadAudio iterates the flashcards
        // that initFlashcardPager loads.
        initFlashcardPager();

        if (supportAudio) {
            initPlayer();
        } else {
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs menu and audio with the shown page; it has effect only once the options menu
        // exists.
        setCurrentFlashcard(flashcardPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called even when audio is disabled, in which case the player view was only hidden and
        // never given a playlist.
        playerView.kill();
    }

    private void initPlayer() {
        loadAudio();

        playerView.initPlaylist(new ArrayList<>(flashcardAudio.values()));
        // Starts audio for the current page, which only happens if the menu has already been
        // created.
        setCurrentFlashcard(flashcardPager.getCurrentItem());
    }

    /**
     * @return a list of flashcards.
     */
    protected List<Flashcard> loadFlashcards() {
        ArrayList<String> flashcardIds = getIntent().getStringArrayListExtra(EXTRA_FLASHCARD_IDS);
        // Subclasses may override this to supply the deck another way; the rest of the activity
        // only uses the returned list.
        return Flashcard.table.getByIds(flashcardIds);
    }

    /**
     * Loads flashcard audio for this activity.
     */
    protected void loadAudio() {
        // Rebuilt from scratch on each call.
        flashcardAudio = new LinkedHashMap<>();

        for (int i = 0; i < flashcards.size(); i++) {
            Flashcard flashcard = flashcards.get(i);

            // Cards with an empty or missing audio URL get no entry, so playMedia stops and hides
            // the player on them.
            if (TextUtils.isEmpty(flashcard.audioUrl.getValue())) {
                continue;
            }

            // A missing lesson or concept gives an empty title instead of failing.
            String lessonTitle = flashcard.lesson.get() != null ? flashcard.lesson.get().title.getValue() : "";
            String conceptTitle = flashcard.concept.get() != null ? flashcard.concept.get().title.getValue() : "";

            // The position passed is the card's deck index i, not its playlist index: with audio
            // only on cards 0 and 2, the entries carry positions 0 and 2, which onPlayerStatus
            // uses to move the pager.
            flashcardAudio.put(flashcard.getIdValue(), new JcAudio(i, conceptTitle, lessonTitle, flashcard.audioUrl.getValue(), Origin.URL));
        }
    }

    protected void finishStudy() {
        // Writes pending bookmark changes before closing; both the home item and the back button
        // end here.
        BookmarkedFlashcard.table.flush();
        finish();
    }

    @Override
    public void onBackPressed() {
        finishStudy();
    }

    /**
     * Updates the menu and audio for the flashcard at the given position and loads its html.
     */
    protected void setCurrentFlashcard(int index) {
        // Skips everything while the menu is not yet created or the deck is empty.
        if (actionBarMenu != null && flashcards.size() > 0) {

            showIfBookmarked(index);

            if (flashcards.size() > 1) {
                // For index 2 of 5 cards the counter reads 3/5.
                actionBarMenu.findItem(R.id.num_questions)
                        .setTitle((index + 1) + "/" + flashcards.size());
            }

            if (supportAudio) {
                playMedia(index);
            }

            // Html is loaded only when a page becomes current; loadHtml ignores pages already
            // loaded or not yet bound.
            adapter.loadHtml(index);
        }
    }

    private void playMedia(int index) {
        String id = flashcards.get(index).getIdValue();

        // Resets the player info on every page change, whether or not the new card has audio.
        playerView.resetPlayerInfo();

        if (flashcardAudio.containsKey(id)) {
            JcAudio jcAudio = flashcardAudio.get(id);
            // The stored progress is read before playback starts and applied afterwards, so
            // returning to a card resumes near where it was.
            long lastProgress = jcAudio.getProgress();

            // Playback restarts only when the player's current audio differs, so selecting the
            // page of the audio already playing does not restart it.
            if (playerView.getCurrentAudio() == null || !playerView.getCurrentAudio().equals(jcAudio)) {
                playerView.playAudio(jcAudio);
                playerView.onTimeChanged(lastProgress);
            }

            Util.showFromBottom(playerView);
        } else {
            playerView.stop();
            Util.hideToBottom(playerView);
        }
    }

    /**
     * Sticky subscription, so the last posted status is also delivered on registration; only
     * PLAYING is handled.
     */
    @Subscribe(sticky = true)
    public void onPlayerStatus(JcPlayerService.PlayerStatus playerStatus) {
        switch (playerStatus.status) {
            case PLAYING:
                if (playerStatus.jcAudio != null) {
                    // When the playing audio belongs to another card, the pager jumps there only
                    // if the player reports it is playing; that jump fires onPageSelected and so
                    // setCurrentFlashcard and playMedia.
                    if (playerStatus.jcAudio.getPosition() != flashcardPager.getCurrentItem()) {
                        if (JcAudioPlayer.getInstance().isPlaying()) {
                            flashcardPager.setCurrentItem(playerStatus.jcAudio.getPosition(), true);
                        }

                        // Counted whenever the playing audio's position differs from the shown
                        // page, even if the pager was not moved.
                        new AnalyticsEvent("Audio Flashcards").increment();
                    }


                    playerView.seekTo(playerStatus.jcAudio.getProgress());
                    // flip only acts while the front is visible, so repeated PLAYING events leave
                    // the back showing instead of flipping again.
                    adapter.flip(flashcardPager.getCurrentItem());
                }
                break;
        }
    }


    /**
     * Setup the view pager and listeners.
     */
    private void initFlashcardPager() {
        // Load flashcards
        flashcards = loadFlashcards();

        adapter = new FlashcardAdapter();
        flashcardPager.setAdapter(adapter);

        // With 10 pages kept on each side, up to 21 pages and their web views can be alive at
        // once.
        flashcardPager.setOffscreenPageLimit(MAX_CACHED_FLASHCARDS);
        flashcardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and the programmatic setCurrentItem from onPlayerStatus both arrive here.
                setCurrentFlashcard(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows the unbookmark item if the flashcard is bookmarked, the bookmark item otherwise.
     */
    private void showIfBookmarked(int position) {
        Flashcard currentFlashcard = flashcards.get(position);
        // True whenever getBy returns at least one row for the card, whatever that row's
        // is_bookmarked value.
        boolean isBookmarked = BookmarkedFlashcard.table.getBy(currentFlashcard).size() != 0;
        actionBarMenu.findItem(R.id.bookmark).setVisible(!isBookmarked);
        actionBarMenu.findItem(R.id.unbookmark).setVisible(isBookmarked);
    }

    /**
     * Saves the flashcard in the device.
     *
     * @param position the flashcard position in the activity.
     */
    private void bookmarkFlashcard(int position) {
        Flashcard currentFlashcard = flashcards.get(position);
        List<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);

        // The first existing row is updated and saved; otherwise a new row is added. Either way
        // the flag, the UTC timestamp and the device id are set.
        if(bookmarkedFlashcards.size() > 0){
            BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }else{
            BookmarkedFlashcard bookmarkedFlashcard = new BookmarkedFlashcard(currentFlashcard);
            bookmarkedFlashcard.is_bookmarked.set(true);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.add(bookmarkedFlashcard);
        }

        Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();

        new AnalyticsEvent("Flashcards")
                .set("Button Type", "Bookmark", false)
                .send();
    }

    /**
     * Removes the flashcard from the bookmarks.
     *
     * @param position the flashcard position in the activity.
     */
    private void unbookmarkFlashcard(int position) {
        Flashcard currentFlashcard = flashcards.get(position);
        List<BookmarkedFlashcard> bookmarkedFlashcards = BookmarkedFlashcard.table.getBy(currentFlashcard);

        // With no row for the card nothing is written, but the analytics event below is still
        // sent.
        if(bookmarkedFlashcards.size() > 0){
            BookmarkedFlashcard bookmarkedFlashcard = bookmarkedFlashcards.get(0);
            // The row is kept and marked false with a fresh timestamp rather than removed.
            bookmarkedFlashcard.is_bookmarked.set(false);
            bookmarkedFlashcard.client_creation_date.set(Util.getUtcDate());
            bookmarkedFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedFlashcard.table.save(bookmarkedFlashcard);
        }

        new AnalyticsEvent("Flashcards")
                .set("Button Type", "Unbookmark", false)
                .send();
    }

    /**
     * Opens a dialogue with a pre-loaded message to send a report.
     *
     * @param position of the current flashcard
     */
    private void reportFlashcardMistake(int position) {
        // The analytics event is sent before the dialog is built.
        new AnalyticsEvent("Report Content")
                .set("Action", "Flashcards Flag", false)
                .send();

        HashMap<String, String> extraDetails = new HashMap<String, String>();
        Flashcard currentFlashcard = flashcards.get(position);
        extraDetails.put("cardUuid", currentFlashcard.uuid.getValue());
        extraDetails.put("cardId", currentFlashcard.getIdValue());
        // cardTitle is always read from the concept, while the lesson fields are added only when
        // the card has a lesson.
        extraDetails.put("cardTitle", currentFlashcard.concept.get().title.getValue());
        if(currentFlashcard.lesson.get() != null){
            extraDetails.put("lessonId", currentFlashcard.lesson.get().getIdValue());
            extraDetails.put("lessonTitle", currentFlashcard.lesson.get().title.getValue());
            extraDetails.put("section", currentFlashcard.lesson.get().section.getValue());
        }

        // The user's first name fills the email body template together with the test name string.
        User u = (User) User.singleton.get();
        ContactUsDialog.ContactUsDetails details =
                new ContactUsDialog.ContactUsDetails(
                        getResources().getString(R.string.email_report_title_flashcard),
                        R.drawable.ic_flag,
                        getString(R.string.report),
                        getString(R.string.email_report_title_flashcard),
                        getString(R.string.report_email_back_body_flashcard, u.first_name.getValue(), getString(R.string.test_name)),
                        getString(R.string.report_email_feedback_title_flashcard),
                        extraDetails);

        ContactUsDialog.newInstance(details, "Flashcard Post")
                .show(getSupportFragmentManager(), "contact us");
    }

    /**
     * A pager adapter to load flashcards.
     */
    private class FlashcardAdapter extends PagerAdapter {
        /**
         * Both maps are keyed by resource_uri, unlike the audio map, which uses the id value; a
         * null html value marks a page whose html was already loaded.
         */
        private Map<String, LtgWebView> flashcardContents = new HashMap<>();
        private Map<String, String> flashcardHtmlStrings = new HashMap<>();
        /**
         * Created on the thread that builds the adapter, so runnables posted from the JavaScript
         * bridge, whose methods Android calls off the main thread, run on that thread.
         */
        private Handler handler = new Handler();
        /**
         * Both templates are read lazily on the first bindFlashcardBack and shared by every card
         * afterwards.
         */
        private String flashcardTemplate;
        private String mathjaxTemplate;

        public FlashcardAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View flashcardView = getLayoutInflater().inflate(R.layout.theory_flashcard, container, false);
            // The position tag is what getCurrentView looks up with findViewWithTag.
            flashcardView.setTag(position);
            // Binding fills both maps with this card's web view and prepared html before the page
            // is attached.
            bindFlashcard(flashcards.get(position), flashcardView);
            container.addView(flashcardView);
            return flashcardView;
        }

        @Override
        public int getCount() {
            return flashcards.size();
        }

        // Applies the LtgWebView fix for web views that were re-positioned by the pager.
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Skips positions beyond the deck; otherwise calls applyAfterMoveFix on the web view
            // registered for that card.
            if (flashcards.size() > position) {
                String flashcardId = flashcards.get(position).resource_uri.getValue();
                flashcardContents.get(flashcardId).applyAfterMoveFix();
            }
        }

        /**
         * Loads the prepared html of the flashcard at the given position into its web view, once;
         * the stored html is cleared after loading.
         */
        public void loadHtml(int position) {
            String flashcardId = flashcards.get(position).resource_uri.getValue();
            String flashcardHtml = flashcardHtmlStrings.get(flashcardId);
            LtgWebView flashcardContent = flashcardContents.get(flashcardId);
            if (flashcardHtml != null && flashcardContent != null) {
                // The asset base URL lets relative references in the template resolve against the
                // app's assets folder.
                flashcardContent.loadDataWithBaseURL(
                        "file:///android_asset/",
                        flashcardHtml,
                        "text/html",
                        null,
                        null
                );
                // Storing null, not removing, keeps the web view entry; a later call for the same
                // page finds no html and does nothing until the page is bound again.
                flashcardHtmlStrings.put(flashcardId, null);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
            String flashcardId = flashcards.get(position).resource_uri.getValue();
            LtgWebView flashcardContent = ((View) view).findViewById(R.id.flashcard_content);
            // Map entries are dropped only if they still point to this page's web view, since a
            // newer instantiateItem for the same card may have replaced them.
            if (flashcardContents.get(flashcardId) == flashcardContent) {
                flashcardContents.remove(flashcardId);
                flashcardHtmlStrings.remove(flashcardId);
            }
            if (flashcardContent != null) {
                // Detaches the bridge under the same name it was added with in bindFlashcardBack
                // before destroying the web view.
                flashcardContent.removeJavascriptInterface("Android");
                flashcardContent.destroy();
            }
        }

        private void bindFlashcard(Flashcard flashcard, final View flashcardView) {
            final View flashcardFront = flashcardView.findViewById(R.id.flashcard_front);
            final View flashcardBack = flashcardView.findViewById(R.id.flashcard_back);

            // Tapping the front flips forward; tapping the back and a click reported by the page
            // through onClickContent share one runnable that flips back.
            flashcardFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, false);
                }
            });

            bindFlashcardFront(flashcardFront, flashcard);

            final Runnable flipAnimation = new Runnable() {
                @Override
                public void run() {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, true);
                }
            };

            flashcardBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipAnimation.run();
                }
            });
            bindFlashcardBack(flashcardBack, flashcard, flipAnimation);
        }

        private View getCurrentView(int position) {
            // Returns null when the page at that position is not currently instantiated.
            return flashcardPager.findViewWithTag(position);
        }

        public void flip(int index) {
            View flashcardView = getCurrentView(index);
            if (flashcardView != null) {
                View flashcardFront = flashcardView.findViewById(R.id.flashcard_front);
                View flashcardBack = flashcardView.findViewById(R.id.flashcard_back);

                if (flashcardFront.getVisibility() == View.VISIBLE) {
                    showFlipAnimation(flashcardView, flashcardFront, flashcardBack, false);
                }
            }
        }

        private void bindFlashcardFront(View flashcardFront, Flashcard flashcard) {
            TextView titleView = flashcardFront.findViewById(R.id.front_title);
            TextView subtitleView = flashcardFront.findViewById(R.id.subtitle);

            titleView.setText(flashcard.concept.get().title.getValue());
            // When the subtitle is null or the default value, the subtitle view keeps its layout
            // text.
            if(!(flashcard.subtitle.getValue() == null || flashcard.subtitle.getValue().equals(DEFAULT_SUBTITLE))){
                subtitleView.setText(flashcard.subtitle.getValue());
            }

            // A border of width Util.convertToPixels(2) in light blue, placed in a one-layer
            // LayerDrawable inset by Util.convertToPixels(4) on each side.
            GradientDrawable border = new GradientDrawable();
            border.setStroke(Util.convertToPixels(2), ContextCompat.getColor(FlashcardsActivity.this, R.color.light_blue));

            LayerDrawable ld = new LayerDrawable(new Drawable[]{border});

            int inset = Util.convertToPixels(4);
            ld.setLayerInset(0, inset, inset, inset, inset);

            flashcardFront.setBackground(ld);
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void bindFlashcardBack(View flashcardBack, final Flashcard flashcard, final Runnable flipAnimation) {
            final LtgWebView flashcardContent = flashcardBack.findViewById(R.id.flashcard_content);
            final FrameLayout progressSection = flashcardBack.findViewById(R.id.progress_section);
            final TextView titleView = flashcardBack.findViewById(R.id.back_title);
            titleView.setText(flashcard.concept.get().title.getValue());

            String html;
            if (flashcardTemplate == null || mathjaxTemplate == null) {
                flashcardTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/flashcard");
                mathjaxTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/mathjax_script");
            }

            String headerTitle = flashcard.subtitle.getValue() == null ||
                    flashcard.subtitle.getValue().equals(DEFAULT_SUBTITLE) ? "" : flashcard.subtitle.getValue();
            // String.replace substitutes every occurrence of each placeholder, headerTitle first,
            // then the script, then the body.
            html = flashcardTemplate.replace("<<headerTitle>>", headerTitle);

            // With formulas, the MathJax script is injected and the body converted by
            // getLatexFromImages, and the progress section stays until the page reports end;
            // without them it is hidden at once and the script placeholder is emptied.
            if (Util.containsMathFormulas(flashcard.body.getValue())) {
                html = html.replace("<<mathjaxScript>>", mathjaxTemplate)
                        .replace("<<bodyContent>>", Util.getLatexFromImages(flashcard.body.getValue()));
            } else {
                progressSection.setVisibility(View.GONE);
                html = html.replace("<<mathjaxScript>>", "")
                        .replace("<<bodyContent>>", flashcard.body.getValue());
            }

            html = Util.safeHtml(html);

            // JavaScript is required for the injected script and for the Android bridge callbacks.
            flashcardContent.getSettings().setJavaScriptEnabled(true);
            flashcardContent.setVerticalScrollBarEnabled(false);
            flashcardContent.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onClickContent() {
                    handler.post(flipAnimation);
                }

                @JavascriptInterface
                public void mathjaxMessage(String message) {
                    // The match ignores case; the progress section is hidden 250 ms after the end
                    // message.
                    if (message.toLowerCase().equals("end")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressSection.setVisibility(View.GONE);
                            }
                        }, 250);
                    }
                }
            }, "Android");
            // The html is stored rather than loaded here; loadHtml loads it when the page becomes
            // current.
            flashcardHtmlStrings.put(flashcard.resource_uri.getValue(), html);
            flashcardContents.put(flashcard.resource_uri.getValue(), flashcardContent);
        }

        private void showFlipAnimation(final View flashcardView,
                                       final View flashcardFront,
                                       final View flashcardBack,
                                       final boolean isFlipped) {
            final FrameLayout flashcardContainer = flashcardView.findViewById(R.id.flashcard_container);
            // Runs 0 to 180 over 600 ms; isFlipped runs the same values backwards as 180 to 0 to
            // turn the card back.
            ValueAnimator anim = ValueAnimator.ofFloat(0, 180);
            anim.setDuration(600);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float degree = (float) animation.getAnimatedValue();
                    if (isFlipped) {
                        degree = 180 - degree;
                    }
                    // Scale is 1 at both ends and 0.5 at the midpoint: a fraction of 0.25 gives
                    // 0.75.
                    float amount = Math.abs(animation.getAnimatedFraction() - 0.5f) + 0.5f;
                    // Faces swap when the angle crosses 90; the visibility checks make each swap
                    // happen only once per animation.
                    if (isFlipped && degree <= 90 && flashcardBack.getVisibility() == View.VISIBLE) {
                        flashcardFront.setVisibility(View.VISIBLE);
                        flashcardBack.setVisibility(View.INVISIBLE);
                    } else if (degree >= 90 && flashcardFront.getVisibility() == View.VISIBLE) {
                        flashcardFront.setVisibility(View.INVISIBLE);
                        flashcardBack.setVisibility(View.VISIBLE);
                    }
                    // Darkening overlay alpha is 255 * (1 - amount): 0 at both ends and 127 at the
                    // midpoint.
                    int color = Color.argb((int) (255 * (1 - amount)), 0, 0, 0);
                    flashcardContainer.setForeground(new ColorDrawable(color));

                    float angle = degree;
                    // Past 90 the angle is shifted by -180 so the revealed face is not shown
                    // mirrored; for example 120 becomes -60.
                    if (degree >= 90) {
                        angle = degree - 180;
                    }

                    flashcardView.setRotationY(angle);
                    flashcardView.setScaleX(amount);
                    flashcardView.setScaleY(amount);
                }
            });
            anim.start();
        }
    }
}
