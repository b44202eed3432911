/*
 * Runs a bottom bar that steps through the flashcards tied to each practice question and shows
 * their bodies in a web view. onViewCreated builds, for each question, an ordered and deduplicated
 * flashcard list, plus a map from flashcard id to the keyword uuids that list it.
 * setQuestionsArgument supplies the question views and containers and renders every flashcard into
 * one HTML page. It must follow onViewCreated, whose lists it reads, and precede start, close and
 * the arrows, which use the question views. start, the arrows and close move a shared
 * questionIndex/flashcardIndex pair through goToKeyword, which updates the title, bar colours,
 * highlights and the card shown.
 */
package com.EvmeVan.ui.practice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XrayFragment extends Fragment {
    public static final String QUESTIONS_ARGUMENT = "questions";

    /**
     * Card j in a question's list takes entry j % 6, so the seventh card (j = 6) reuses the first
     * colour. goToKeyword also prefixes "dd" to the hex digits to get a partly transparent variant
     * for the open button.
     */
    private static final String[] XRAY_COLORS = {"#99cc66", "#67cfc6", "#fd6e6e", "#ac90be", "#ccc113", "#f19167"};

    /**
     * Static, so the three templates are shared by every instance. initFlashcardFrame reads all
     * three again only while any of them is still null.
     */
    private static String flashcardBodyTemplate, xrayFrameTemplate, mathjaxTemplate;

    /**
     * Boxed so null can mean no active session. goToKeyword sets both, and close clears them once
     * its hide animation ends without a reopen.
     */
    private Integer questionIndex, flashcardIndex;
    private ArrayList<Question> mQuestions;

    /**
     * Same positions as mQuestions. Each inner list holds the cards reached through keywords, in
     * keyword order, then the primary flashcard, then the secondary ones.
     */
    private List<List<Flashcard>> questionIndexToFlashcards;
    /**
     * Keyed by getIdValue. A flashcard reached through several keywords collects every one of
     * their uuids, in the order they are met.
     */
    private HashMap<String,List<String>> flashcardIdToKeywords;
    /**
     * isXrayOpen makes start and close run only on a real change of state. isXrayFlashcardOpen
     * records whether the flashcard frame is slid up and the foreground dimmed.
     */
    private boolean isXrayOpen = false, isXrayFlashcardOpen = false;
    private FrameLayout flashcardSectionContainer, darkSection;
    private List<QuestionView> questionViews;
    /**
     * A Handler made with no arguments posts to the looper of the thread that ran this
     * constructor.
     */
    private Handler handler;

    public XrayFragment () {
        questionIndexToFlashcards = new ArrayList<>();
        flashcardIdToKeywords = new HashMap<>();
        handler = new Handler();
    }

    /**
     * The list goes into the arguments so onViewCreated can read it on first creation.
     */
    public static XrayFragment newInstance(ArrayList<Question> questions) {
        XrayFragment fragment = new XrayFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(QUESTIONS_ARGUMENT, questions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_xray, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the list comes from the bundle written in onSaveInstanceState, not from
        // the arguments.
        if(savedInstanceState == null)
            mQuestions = getArguments().getParcelableArrayList(QUESTIONS_ARGUMENT);
        else
            mQuestions = savedInstanceState.getParcelableArrayList(QUESTIONS_ARGUMENT);

        if(mQuestions != null) {
            for (Question question : mQuestions) {
                List<Xray> keywords = question.keywords.getAll();
                ArrayList<String> flashcardIds = new ArrayList<>();
                ArrayList<Flashcard> currentFlashcards = new ArrayList<>();

                for (Xray keyword : keywords) {
                    String keywordUuid = keyword.keyword_uuid.getValue();
                    List<Flashcard> flashcards = keyword.flashcards.getAll();

                    for (Flashcard flashcard : flashcards) {
                        String flashcardId = flashcard.getIdValue();

                        // Every keyword is recorded, even for a card already in this question's
                        // list. For example, if keyword A lists f1 and f2 and keyword B lists f2
                        // and f3, the list becomes f1, f2, f3, and f2 maps to both A and B.
                        if (!flashcardIdToKeywords.containsKey(flashcardId))
                            flashcardIdToKeywords.put(flashcardId, new ArrayList<String>());

                        flashcardIdToKeywords.get(flashcardId).add(keywordUuid);

                        // Only the first sighting adds the card to the list, so a card shared by
                        // several keywords appears once.
                        if (!flashcardIds.contains(flashcardId)) {
                            flashcardIds.add(flashcardId);
                            currentFlashcards.add(flashcard);
                        }
                    }
                }

                Flashcard primaryFlashcard = question.primary_flashcard.get();

                // The primary flashcard is appended after the keyword cards, and only if its
                // resource uri is not yet in flashcardIds.
                if(primaryFlashcard != null && !flashcardIds.contains(primaryFlashcard.resource_uri.getValue())) {
                    currentFlashcards.add(primaryFlashcard);
                    flashcardIds.add(primaryFlashcard.resource_uri.getValue());
                }

                List<Flashcard> secondaryFlashcards = question.flashcards.getAll();

                for(Flashcard secondaryFlashcard : secondaryFlashcards) {
                    // Secondary cards are checked against flashcardIds by resource uri but
                    // recorded there by getIdValue.
                    if(!flashcardIds.contains(secondaryFlashcard.resource_uri.getValue())) {
                        currentFlashcards.add(secondaryFlashcard);
                        flashcardIds.add(secondaryFlashcard.getIdValue());
                    }
                }

                // Added even when empty, so list positions stay aligned with question positions
                // and haveKeyword returns false for that question.
                questionIndexToFlashcards.add(currentFlashcards);
            }
        }

        initXrayView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved so that onViewCreated can rebuild the flashcard lists after
        // recreation.
        outState.putParcelableArrayList(QUESTIONS_ARGUMENT, mQuestions);
    }

    private void initXrayView(View view) {
        initConceptTitleSwitcher(view);
        initOpenButton(view);
        initArrowButtons(view);
    }

    /**
     * Keeps the views that start, close and goToKeyword act on, then builds the flashcard page
     * into flashcardSectionContainer. It relies on questionIndexToFlashcards already being filled.
     */
    public void setQuestionsArgument(List<QuestionView> questionViews, FrameLayout flashcardSectionContainer, FrameLayout darkSection) {
        this.questionViews = questionViews;
        this.flashcardSectionContainer = flashcardSectionContainer;
        this.darkSection = darkSection;

        initFlashcardFrame();
    }

    public void start(final int questionIndex) {
        if(!isXrayOpen) {
            isXrayOpen = true;
            // A null previous index makes goToKeyword set the bar colours directly rather than
            // animate from an earlier colour.
            goToKeyword(questionIndex, 0, null);

            if(getView() != null) {
                getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The heights are read in a global layout callback because they are only
                        // measured once layout has run.
                        int xrayBottomBarHeight = getView().findViewById(R.id.xray_bar).getHeight() + getView().findViewById(R.id.open_button).getHeight();
                        // Divides by the pixel size of one unit to turn pixels into units. For
                        // example, 90 + 30 px with convertToPixels(1) = 3 gives a padding of 40.
                        xrayBottomBarHeight /= Util.convertToPixels(1);

                        questionViews.get(questionIndex).setPadding(xrayBottomBarHeight);

                        // Removing the listener makes the padding be set once per start, not on
                        // every later layout pass.
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                Util.showFromBottom((View)getView().getParent());
            }
        }
    }

    /**
     * questionIndex and flashcardIndex are cleared only once the hide animation ends, and only if
     * no new session has started in the meantime.
     */
    public void close() {
        if(isXrayOpen) {
            isXrayOpen=false;
            // Kept in a final local because start may change questionIndex before the hide
            // animation finishes.
            final int closingIndex = questionIndex;
            questionViews.get(questionIndex).removePrevHighlights();

            if(getView() != null) {
                Util.hideToBottom((View)getView().getParent(), new Util.LtgCallback() {
                    @Override
                    public void done() {
                        // If start reopened on the same question, its padding still fits the bar
                        // and is kept. Otherwise the closed question loses its bottom padding.
                        if (!isXrayOpen || questionIndex != closingIndex)
                            questionViews.get(closingIndex).setPadding(0);
                        if (!isXrayOpen) {
                            questionIndex = null;
                            flashcardIndex = null;
                        }
                    }
                });

                if(isXrayFlashcardOpen) {
                    lightForground();

                    // The frame and its container slide down together over 1200 ms.
                    Util.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 1200);
                    Util.hideToBottom(flashcardSectionContainer, 1200, new Util.LtgCallback() {
                        @Override
                        public void done() {
                            // Brings the container straight back with no animation while the frame
                            // stays hidden, ready for the next open.
                            Util.showFromBottom(flashcardSectionContainer, 0);
                        }
                    });
                }
            }

            // Cleared even when there is no view, so the next session starts with the frame
            // closed.
            isXrayFlashcardOpen=false;
        }
    }

    public boolean haveKeyword(int questionIndex) {
        // Counts every collected card, including the primary and secondary ones, not only cards
        // reached through keywords.
        return questionIndexToFlashcards.get(questionIndex).size() > 0;
    }

    public boolean isOpen() {
        return isXrayOpen;
    }

    private void initConceptTitleSwitcher(View view) {
        AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(300);
        AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(300);

        ((TextSwitcher) view.findViewById(R.id.title)).setInAnimation(inAnimation);
        ((TextSwitcher) view.findViewById(R.id.title)).setOutAnimation(outAnimation);
        ((TextSwitcher) view.findViewById(R.id.title)).setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Each view the switcher builds is a white, centred, 20-size line of title text,
                // 60 units tall.
                TextView text = new TextView(getActivity());
                text.setHeight(Util.convertToPixels(60));
                text.setTextSize(20);
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.CENTER);

                return text;
            }
        });
    }

    private void initOpenButton(View view) {
        view.findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the frame: each click flips the flag, animates the foreground and slides
                // the frame over 600 ms.
                if (isXrayFlashcardOpen) {
                    isXrayFlashcardOpen = false;
                    lightForground();

                    Util.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 600);
                } else {
                    isXrayFlashcardOpen = true;
                    darkForground();

                    Util.showFromBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 600);
                }
            }
        });
    }

    private void lightForground() {
        // Fades the foreground of darkSection from alpha 125 (of 255) to fully clear.
        // darkForground runs the reverse.
        final ObjectAnimator animation = ObjectAnimator.ofInt(darkSection.getForeground(), "alpha", new int[]{125, 0});
        animation.setDuration(600);
        animation.start();
    }

    private void darkForground() {
        final ObjectAnimator animation = ObjectAnimator.ofInt(darkSection.getForeground(), "alpha", new int[]{0, 125});
        animation.setDuration(600);
        animation.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initFlashcardFrame() {
        // A null check on any template reloads all three. mathjaxTemplate is read through the
        // application instance, not the activity.
        if(flashcardBodyTemplate == null || xrayFrameTemplate == null || mathjaxTemplate == null) {
            flashcardBodyTemplate = Util.readFile(getActivity(), "html_templates/xray_flashcard_body");
            xrayFrameTemplate = Util.readFile(getActivity(), "html_templates/xray_frame");
            mathjaxTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/mathjax_script");
        }

        String xrayBodyString = "";

        // Boxed loop counters so toString can fill the index placeholders. Each card's block is
        // tagged with its question and card position, the same pair goToKeyword passes to
        // show(...).
        for (Integer i = 0; i < questionIndexToFlashcards.size(); i++) {
            for (Integer j = 0; j < questionIndexToFlashcards.get(i).size(); j++) {
                Flashcard flashcard = questionIndexToFlashcards.get(i).get(j);
                Concept concept = flashcard.concept.get();
                xrayBodyString += flashcardBodyTemplate.replace("<<flashcardTitle>>", concept.title.getValue())
                                                       .replace("<<questionIndex>>", i.toString())
                                                       .replace("<<flashcardIndex>>", j.toString())
                                                       .replace("<<flashcardBody>>", flashcard.body.getValue());
            }
        }

        String xrayHtmlString = xrayFrameTemplate;

        // With formulas present, the MathJax script is injected and the progress section stays up
        // until the page reports "end". Without formulas, the placeholder is emptied and the
        // progress section is hidden through the handler.
        if (Util.containsMathFormulas(xrayBodyString)) {
            xrayHtmlString = xrayHtmlString.replace("<<mathjaxScript>>", mathjaxTemplate)
                                           .replace("<<xrayBody>>", Util.getLatexFromImages(xrayBodyString));
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flashcardSectionContainer.findViewById(R.id.progress_section).setVisibility(View.GONE);
                }
            });

            xrayHtmlString = xrayHtmlString.replace("<<mathjaxScript>>", "")
                                           .replace("<<xrayBody>>", xrayBodyString);
        }

        // Util.safeHtml is applied to the whole assembled page before it is loaded.
        xrayHtmlString = Util.safeHtml(xrayHtmlString);

        FrameLayout flashcardSection = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.component_xray_flashcard, flashcardSectionContainer, false);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)flashcardSectionContainer.getLayoutParams();
        // 60 dp converted to pixels for the current screen density, applied as the container's
        // bottom margin.
        int marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        marginParams.setMargins(0, 0, 0, marginBottom);
        flashcardSectionContainer.setLayoutParams(marginParams);
        flashcardSectionContainer.addView(flashcardSection);

        darkSection.setForeground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.foreground_dialog, null));
        // The dimming drawable starts fully transparent. Only lightForground and darkForground
        // change its alpha afterwards.
        darkSection.getForeground().setAlpha(0);

        WebView flashcardContent = (WebView) flashcardSectionContainer.findViewById(R.id.flashcard_content);
        // The asset base URL lets the page load files from the app's assets by relative path.
        flashcardContent.loadDataWithBaseURL("file:///android_asset/", xrayHtmlString, "text/html", null, null);
        flashcardContent.getSettings().setJavaScriptEnabled(true);
        flashcardContent.setVerticalScrollBarEnabled(false);
        flashcardContent.setBackgroundColor(Color.TRANSPARENT);
        // Registered as "Android", so page script calls Android.mathjaxMessage(...). WebView runs
        // such methods off the UI thread, so the view change is posted to the handler.
        flashcardContent.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void mathjaxMessage(String msg) {
                // The match ignores case. Any other message is ignored, and on "end" the progress
                // section is hidden 250 ms later.
                if (msg.toLowerCase().equals("end"))
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flashcardSectionContainer.findViewById(R.id.progress_section).setVisibility(View.GONE);
                        }
                    }, 250);
            }
        }, "Android");

        // A zero duration places the frame out of sight at once, until the open button slides it
        // up.
        Util.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 0);
    }

    private void initArrowButtons(View view) {
        view.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first card. The current index is passed as the previous one so the
                // bar colours animate between the two.
                if (flashcardIndex > 0)
                    goToKeyword(questionIndex, flashcardIndex - 1, flashcardIndex);

            }
        });

        view.findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last card of the current question's list.
                if (flashcardIndex < questionIndexToFlashcards.get(questionIndex).size() - 1)
                    goToKeyword(questionIndex, flashcardIndex + 1, flashcardIndex);
            }
        });
    }

    private void runJsFunction(final String scriptSrc) {
        // Posting to the WebView queues the script on the UI thread after pending work. loadUrl
        // with the javascript: scheme runs it in the loaded page.
        flashcardSectionContainer.findViewById(R.id.flashcard_content).post(new Runnable() {
            @Override
            public void run() {
                WebView mWebView = (WebView) flashcardSectionContainer.findViewById(R.id.flashcard_content);
                mWebView.loadUrl("javascript:" + scriptSrc);
            }
        });
    }

    /**
     * Sets the shared indices, tells the page which card to show, and then updates the title, bar
     * colours and highlights. The two indices must be valid positions in
     * questionIndexToFlashcards.
     */
    private void goToKeyword(int questionIndex, int flashcardIndex, Integer prevFlashcardIndex) {
        this.questionIndex = questionIndex;
        this.flashcardIndex = flashcardIndex;
        runJsFunction("show(" + questionIndex + "," + flashcardIndex + ")");

        Flashcard flashcard = questionIndexToFlashcards.get(questionIndex).get(flashcardIndex);
        Concept concept = flashcard.concept.get();

        ((TextSwitcher) getView().findViewById(R.id.title)).setText(Html.fromHtml(concept.title.getValue()));

        // For flashcardIndex 8: 8 % 6 = 2, so the bar gets "#fd6e6e" and the open button
        // "#ddfd6e6e", whose leading dd is the alpha.
        int currentColor = Color.parseColor(XRAY_COLORS[flashcardIndex % XRAY_COLORS.length]);
        int currentTransparentColor  = Color.parseColor("#dd" + XRAY_COLORS[flashcardIndex % XRAY_COLORS.length].substring(1));

        // The arrows pass the old index so both shapes change from the old colour to the new one.
        // start passes null, so the new colours are set directly.
        if(prevFlashcardIndex != null) {
            int prevColor = Color.parseColor(XRAY_COLORS[prevFlashcardIndex % XRAY_COLORS.length]);
            int prevTransparentColor  = Color.parseColor("#dd" + XRAY_COLORS[prevFlashcardIndex % XRAY_COLORS.length].substring(1));

            Util.changeShapeBackgroundColor(getView().findViewById(R.id.xray_bar), prevColor, currentColor);
            Util.changeShapeBackgroundColor(getView().findViewById(R.id.open_button), prevTransparentColor, currentTransparentColor);
        }
        else {
            Util.changeShapeBackgroundColor(getView().findViewById(R.id.xray_bar), currentColor);
            Util.changeShapeBackgroundColor(getView().findViewById(R.id.open_button), currentTransparentColor);
        }

        // Old highlights are cleared first, so only the keywords of the current card stay marked.
        questionViews.get(questionIndex).removePrevHighlights();

         // The map is keyed by getIdValue but looked up here by resource uri. A card with no entry
         // leaves the question without highlights.
         if (flashcardIdToKeywords.containsKey(flashcard.resource_uri.getValue())) {
             for (String keywordUuid : flashcardIdToKeywords.get(flashcard.resource_uri.getValue()))
                 questionViews.get(questionIndex).highlight(keywordUuid, XRAY_COLORS[flashcardIndex % XRAY_COLORS.length]);
         }
    }
}
