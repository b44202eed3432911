/*
 * Shows a deck's word count for each learning state as one labelled row with a bar, plus a totals
 * row, and can fold those rows into a single stacked bar. init inflates the layout and caches the
 * header views and the row container. The other methods find rows by child position: row i belongs
 * to the LearningState of ordinal i, and the last row holds the total. setProgress fills in the
 * texts and bar widths. expandCollapse only runs view animations over the laid-out rows, so any
 * bar width it reads comes from the last layout. getExpandedHeight and getCollapsedHeight give the
 * two heights a container can size itself between.
 */
package com.EvmeVan.ui.vocabulary;

import android.content.Context;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity.LearningState;

import java.util.Map;

public class VocabularyProgressView extends RelativeLayout {

  private TextView headerTitle;
  private TextView headerSubtitle;
  private FrameLayout learningProgress;
  /**
   * When true, collapsing fades the subtitle in and moves the rows down by its height, and
   * getCollapsedHeight adds that height; it is read when those methods run, so set it before
   * calling them.
   */
  private boolean showSubtitleWhenCollapse;

  public VocabularyProgressView(Context context) {
    super(context);
    init(context);
  }

  public VocabularyProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public VocabularyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public void setHeaderTitle(String title) {
    // A null or empty title hides the view with GONE, which frees its space instead of showing
    // blank text.
    if (!TextUtils.isEmpty(title)) {
      headerTitle.setText(title);
      headerTitle.setVisibility(VISIBLE);
    } else {
      headerTitle.setVisibility(GONE);
    }
  }

  public void setHeaderTitleColor(int color) {
    headerTitle.setTextColor(color);
  }

  public void showSubtitleWhenCollapsed(boolean toShow) {
    showSubtitleWhenCollapse = toShow;
  }

  public void setProgress(Map<LearningState, Integer> stateCountMap) {
    setProgress(stateCountMap, false);
  }

  public void setProgress(Map<LearningState, Integer> stateCountMap, boolean withAnimation) {
    // Every state needs an entry in the map, because each get result is unboxed to int and a
    // missing key throws.
    int totalWordCount = 0;
    for (LearningState state : LearningState.values()) {
      totalWordCount += stateCountMap.get(state);
    }
    int masteredWordCount = stateCountMap.get(LearningState.MASTERED);
    // The mastered_count string is formatted with the mastered count first and the total second.
    headerSubtitle.setText(getResources().getString(R.string.mastered_count, masteredWordCount, totalWordCount));

    // The first animated bar starts 300 ms in, and each later bar that has words starts 150 ms
    // after the one before. States with 0 words leave no gap: counts 4, 0, 2 give start times of
    // 300 and 450 ms.
    int startOffset = 300;
    for (LearningState learningState : LearningState.values()) {
      // Each state row: 0 = title, 1 = value text, 2 = percent layout holding frame and progress bar
      FrameLayout stateLayout = (FrameLayout) learningProgress.getChildAt(learningState.ordinal());
      TextView progressValueText = (TextView) stateLayout.getChildAt(1);
      View progress = ((PercentFrameLayout) stateLayout.getChildAt(2)).getChildAt(1);
      PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) progress.getLayoutParams();
      PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = params.getPercentLayoutInfo();

      int stateWordCount = stateCountMap.get(learningState);
      progressValueText.setText(String.valueOf(stateWordCount));
      progressValueText.setTextColor(learningState.getColor(getContext()));
      // The bar width is the state's share of all words, so 3 of 12 gives 0.25 of the row's width.
      // Setting the params back on the view is what makes the layout pick up the new percent.
      percentLayoutInfo.widthPercent = (float) stateWordCount / (float) totalWordCount;
      progress.setLayoutParams(params);

      if (withAnimation && stateWordCount > 0) {
        // Scales x from 0 to 1 with y held at 1 and the pivot at the left edge, so the bar grows
        // rightward out to its width.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, 0, 0);
        scaleAnimation.setDuration(600);
        scaleAnimation.setStartOffset(startOffset);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        progress.startAnimation(scaleAnimation);
        startOffset += 150;
      }
    }
    // The totals row is the last child, after one row per state.
    FrameLayout totalCardsLayout = (FrameLayout) learningProgress.getChildAt(learningProgress.getChildCount() - 1);
    ((TextView) totalCardsLayout.getChildAt(1)).setText(String.valueOf(totalWordCount));
  }

  /**
   * Plays the change between expanded and collapsed over duration ms. Every animation fills after,
   * so the end look stays while the views' real layout positions never move.
   */
  public void expandCollapse(boolean toExpand, int duration) {
    float startMargin = 0;
    for (int i = 0; i < learningProgress.getChildCount(); i++) {
      FrameLayout stateLayout = (FrameLayout) learningProgress.getChildAt(i);
      TextView progressTitle = (TextView) stateLayout.getChildAt(0);
      TextView progressValueText = (TextView) stateLayout.getChildAt(1);
      int topMargin = ((MarginLayoutParams) stateLayout.getLayoutParams()).topMargin;
      // Collapsing slides each row up by its own top margin, so all rows end on the first row's
      // position. Expanding plays the same path back from there.
      float from = toExpand? - topMargin : 0;
      float to = toExpand? 0 : - topMargin;

      TranslateAnimation verticalAnimation = new TranslateAnimation(0, 0, from, to);
      verticalAnimation.setDuration(duration);
      verticalAnimation.setFillAfter(true);
      verticalAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      stateLayout.startAnimation(verticalAnimation);

      // One fade is shared by the row's title, value and bar frame, which fade out on collapse and
      // in on expand.
      AlphaAnimation alphaAnimation = new AlphaAnimation(toExpand? 0 : 1, toExpand? 1 : 0);
      alphaAnimation.setDuration(duration);
      alphaAnimation.setFillAfter(true);
      alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      progressTitle.startAnimation(alphaAnimation);
      progressValueText.startAnimation(alphaAnimation);

      // Only state rows have a bar section; the totals row after them is only slid and faded.
      if (i < LearningState.values().length) {
        PercentFrameLayout progressSection = (PercentFrameLayout) stateLayout.getChildAt(2);
        View progressFrame = progressSection.getChildAt(0);
        View progress = progressSection.getChildAt(1);

        from = toExpand? startMargin : 0;
        to = toExpand? 0 : startMargin;
        TranslateAnimation horizontalAnimation = new TranslateAnimation(from, to, 0, 0);
        horizontalAnimation.setDuration(duration);
        horizontalAnimation.setFillAfter(true);
        horizontalAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        progress.startAnimation(horizontalAnimation);
        // startMargin adds up the widths of the bars so far, so on collapse each bar shifts right
        // past the ones before it and they join end to end. Bars 40, 60 and 20 px wide end at
        // offsets 0, 40 and 100.
        startMargin += progress.getWidth();

        progressFrame.startAnimation(alphaAnimation);
      }
    }

    if (showSubtitleWhenCollapse) {
      // The subtitle runs opposite to the rows: it fades in on collapse and out on expand. The
      // whole row container moves down by the subtitle's height to make room for it.
      AlphaAnimation alphaAnimation = new AlphaAnimation(toExpand? 1 : 0, toExpand? 0 : 1);
      alphaAnimation.setDuration(duration);
      alphaAnimation.setFillAfter(true);
      alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      headerSubtitle.startAnimation(alphaAnimation);

      float from = toExpand? headerSubtitle.getHeight() : 0;
      float to = toExpand? 0 : headerSubtitle.getHeight();
      TranslateAnimation verticalAnimation = new TranslateAnimation(0, 0, from, to);
      verticalAnimation.setDuration(duration);
      verticalAnimation.setFillAfter(true);
      verticalAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      learningProgress.startAnimation(verticalAnimation);
    }
  }

  /**
   * Gives the height the view needs with every row shown, at its laid-out width. Its laid-out
   * height falls short of that in a card shorter than its rows, as the cards are at the list's
   * default height when the lists open on the last opened deck. It is 0 before the first layout.
   */
  public int getExpandedHeight() {
    // An unspecified height lets every row report its full height at the exact current width. The
    // result is read from getMeasuredHeight, since measuring does not change the laid-out bounds.
    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return getHeight() > 0 ? getMeasuredHeight() : 0;
  }

  public int getCollapsedHeight() {
    View firstChild = learningProgress.getChildAt(0);
    // This is the bottom of the first row in this view's coordinates: the container's top, plus
    // the row's top inside it, plus the row's height.
    int height = learningProgress.getTop() + firstChild.getTop() + firstChild.getHeight();
    if (showSubtitleWhenCollapse) {
      height += headerSubtitle.getHeight();
    }
    return height;
  }

  private void init(Context context) {
    // Inflating with this as the root attaches the layout to this view. Every other method uses
    // the three fields, so this must run first, which each constructor does.
    View view = inflate(context, R.layout.view_vocabulary_progress, this);

    headerTitle = (TextView) view.findViewById(R.id.header_title);
    headerSubtitle = (TextView) view.findViewById(R.id.header_subtitle);
    learningProgress = (FrameLayout) view.findViewById(R.id.learning_progress);
  }

}
