/*
 * Lays out a scrollable zig-zag road of step views and draws a connecting path whose traversed
 * part, up to the reach step, uses a second color. RoadView keeps every step plus the subset
 * passing the current StepsFilter, and hosts the views in an inner FrameLayout, RoadContent, whose
 * onMeasure places views and rebuilds the path when setters have flagged it. The path is built for
 * one cycle of stepsInRow.length alternating rows, and onDraw repeats it once per cycle, each
 * cycle with its own dash-limited Paints in cycleToPaints. Reach changes animate those paints
 * along pathLengths, while scrolling, filtering and first display animate scroll offset, step
 * views and paint alpha.
 */
package com.quaroren;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RoadView extends ScrollView {

  /**
   * Default sizes in dp, passed through Util.fromDpToPx when initRoadView applies them via the
   * setters.
   */
  private static final int VERTICAL_SPACE = 150;
  private static final int VERTICAL_PADDING = 100;
  private static final int HORIZONTAL_PADDING = 20;
  private static final float CORNER_RADIUS = 30f;
  private static final float PATH_WIDTH = 2;
  /**
   * Default row pattern of two steps then three; being of even length it is kept as is, so one
   * cycle spans two rows and five steps.
   */
  private static final int[] STEPS_IN_ROW = {2, 3};
  /**
   * Sentinel for horizontalSpace: while it holds this value, updateStepsLocations derives the
   * spacing from the view width.
   */
  private static final int FIT_WIDTH = -1;
  /**
   * Milliseconds: DURATION for fades and grouping, PATH_DURATION for a whole traversed-path
   * animation, SCROLL_DURATION for a short animated scroll.
   */
  private static final int DURATION = 500;
  private static final int PATH_DURATION = 1000;
  private static final int SCROLL_DURATION = 300;

  /**
   * Sole child of the ScrollView; it owns the step views and draws the path.
   */
  private RoadContent roadContent;
  /**
   * Path of one cycle only, in content coordinates; RoadContent.onDraw repeats it once per cycle.
   */
  private Path path;
  /**
   * Path distance from each step to the next, indexed by position within a cycle; the last entry
   * reaches the first step of the following cycle. Rebuilt by updatePath.
   */
  private float[] pathLengths;
  /**
   * Scratch point reused by every getPivot call, so its value holds only right after the call that
   * filled it.
   */
  private PointF pivot;

  /**
   * Every step in insertion order; RoadContent's children follow this same order, so an index here
   * is also a child index.
   */
  private List<RoadStep> stepsWithoutFilter;
  /**
   * Steps passing stepsFilter, in the same relative order; positions in the public methods index
   * this list.
   */
  private List<RoadStep> steps;
  private StepsFilter stepsFilter;
  private boolean scrollingEnabled;
  /**
   * Non-null only while an animated scroll runs; further scroll requests are dropped meanwhile.
   */
  private ValueAnimator roadScrollAnimator;
  /**
   * True from a touch down or move until up or cancel; decides whether onScrollChanged also
   * reports onUserScrollChanged.
   */
  private boolean userScrolling;

  // Config
  private float verticalSpace;
  private float topPadding;
  private float bottomPadding;
  private float horizontalPadding;
  /**
   * Horizontal distance between neighbouring steps in a row, or FIT_WIDTH.
   */
  private float horizontalSpace;
  private float cornerRadius;
  private float pathWidth;
  private int pathColor;
  private int traversedPathColor;
  private int pathDuration;
  private int scrollDuration;
  private int duration;
  /**
   * Added to the computed target in scrollToStep, moving where the step lands relative to the view
   * centre.
   */
  private int scrollOffset;
  /**
   * Steps per row, repeated row after row; kept at even length so each cycle ends on the side
   * where it began and drawn copies join.
   */
  private int[] stepsInRow;
  private boolean isPathBeginFromLeft;
  /**
   * Index in steps of the step reached so far; the path up to it is drawn traversed. It may be at
   * or past steps.size().
   */
  private int reachStepPosition;
  /**
   * One Paint list per cycle: a single paint when the cycle is wholly traversed or not, or a
   * traversed prefix plus an untraversed rest when the reach step lies inside it.
   */
  private List<List<Paint>> cycleToPaints;
  private RoadScrollListener roadScrollListener;

  public RoadView(Context context) {
    super(context);
    initRoadView(context);
  }

  public RoadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initRoadView(context);
  }

  public RoadView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initRoadView(context);
  }

  /**
   * Each count must be positive. An odd-length pattern is doubled so a cycle has an even row
   * count, e.g. {2, 3, 4} becomes {2, 3, 4, 2, 3, 4}; an even-length array is stored by reference,
   * not copied.
   */
  public void setStepsInRow(@NonNull int[] stepsInRow) {
    for (int stepsInRowCount : stepsInRow) {
      Util.checkIfPositive(stepsInRowCount);
    }

    if (stepsInRow.length % 2 == 0) {
      this.stepsInRow = stepsInRow;
    } else {
      this.stepsInRow = new int[stepsInRow.length * 2];
      for (int i = 0; i < stepsInRow.length; i++) {
        this.stepsInRow[i] = stepsInRow[i];
        this.stepsInRow[i + stepsInRow.length] = stepsInRow[i];
      }
    }

    roadContent.requestUpdate();
  }

  public void setVerticalSpace(float verticalSpace) {
    Util.checkIfPositive(verticalSpace);
    this.verticalSpace = verticalSpace;
    roadContent.requestUpdate();
  }

  public void setHorizontalSpace(float horizontalSpace) {
    Util.checkIfPositive(horizontalSpace);
    this.horizontalSpace = horizontalSpace;
    roadContent.requestUpdate();
  }

  public float getTopPadding() {
    return topPadding;
  }

  public void setTopPadding(float padding) {
    Util.checkIfNotNegative(padding);
    this.topPadding = padding;
    roadContent.requestUpdate();
  }

  public float getBottomPadding() {
    return bottomPadding;
  }

  public void setBottomPadding(float padding) {
    Util.checkIfNotNegative(padding);
    this.bottomPadding = padding;
    // Only a layout pass is needed: onMeasure adds bottomPadding to the height on every pass, and
    // step and path positions do not use it.
    roadContent.requestLayout();
  }

  public void setHorizontalPadding(float horizontalPadding) {
    Util.checkIfNotNegative(horizontalPadding);
    this.horizontalPadding = horizontalPadding;
    roadContent.requestUpdate();
  }

  public void setPathBeginFromLeft(boolean isPathBeginFromLeft) {
    if (this.isPathBeginFromLeft != isPathBeginFromLeft) {
      this.isPathBeginFromLeft = isPathBeginFromLeft;
      roadContent.requestUpdate();
    }
  }

  public int getReachStepPosition() {
    return reachStepPosition;
  }

  /**
   * When a layout is pending, only the field changes here; no step is notified and nothing
   * animates. Otherwise every step between old and new positions, inclusive, is told of the
   * change, then the traversed path animates between the two positions clamped to the last step.
   */
  public void setReachStepPosition(int reachStepPosition) {
    int prevReachStepPosition = this.reachStepPosition;
    this.reachStepPosition = reachStepPosition;

    if (!isLayoutRequested() && reachStepPosition != prevReachStepPosition) {
      // maxStep is clamped so a reach position past the end still updates the last step.
      int minStep = reachStepPosition > prevReachStepPosition ? prevReachStepPosition : reachStepPosition;
      int maxStep = reachStepPosition > prevReachStepPosition ? reachStepPosition : prevReachStepPosition;
      if (maxStep >= steps.size()) {
        maxStep = steps.size() - 1;
      }

      for (int position = minStep; position <= maxStep; position++) {
        RoadStep step = steps.get(position);
        step.onReachStepChanged(position, prevReachStepPosition, reachStepPosition);
      }

      // With both ends clamped, moving between two positions past the end, e.g. 7 to 9 with 5
      // steps, becomes 4 to 4 and plays no path animation.
      if (reachStepPosition >= steps.size()) {
        reachStepPosition = steps.size() - 1;
      }
      if (prevReachStepPosition >= steps.size()) {
        prevReachStepPosition = steps.size() - 1;
      }

      if (prevReachStepPosition != reachStepPosition) {
        showTraversedPathAnimation(prevReachStepPosition, reachStepPosition);
      }
    }
  }

  public void setCornerRadius(float cornerRadius) {
    Util.checkIfNotNegative(cornerRadius);
    this.cornerRadius = cornerRadius;
    roadContent.requestPathUpdate();
  }

  /**
   * Stored for paints created later and for the stroke bulge in createPathAnimator; here only a
   * redraw is requested.
   */
  public void setPathWidth(float pathWidth) {
    Util.checkIfPositive(pathWidth);
    this.pathWidth = pathWidth;
    roadContent.invalidate();
  }

  /**
   * Paints are rebuilt because their color is fixed at creation; isTraversed also tells paints
   * apart by comparing against traversedPathColor.
   */
  public void setPathColor(int color) {
    this.pathColor = color;
    roadContent.requestPathUpdate();
  }

  public void setTraversedPathColor(int color) {
    this.traversedPathColor = color;
    roadContent.requestPathUpdate();
  }

  public int getPathDuration() {
    return pathDuration;
  }

  public void setPathDuration(int duration) {
    this.pathDuration = duration;
  }

  public int getScrollDuration() {
    return scrollDuration;
  }

  public void setScrollDuration(int duration) {
    this.scrollDuration = duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void addStep(RoadStep step) {
    addStep(step, steps.size());
  }

  /**
   * position indexes the filtered list; when some steps are hidden it is translated to an index in
   * stepsWithoutFilter. Example: all [A, B, C, D], filtered [A, C]: position 1 inserts before C at
   * 2, position 2 right after C at 3, and with no visible steps position 0 appends at 4.
   */
  public void addStep(final RoadStep step, int position) {
    int fixedPosition = position;

    if (stepsWithoutFilter.size() > steps.size()) {
      if (position == 0 && steps.isEmpty()) {
        fixedPosition = stepsWithoutFilter.size();
      } else if (position == steps.size()) {
        fixedPosition = stepsWithoutFilter.indexOf(steps.get(position - 1)) + 1;
      } else {
        fixedPosition = stepsWithoutFilter.indexOf(steps.get(position));
      }
    }

    stepsWithoutFilter.add(fixedPosition, step);
    // The view is inflated against roadContent, then added at the same index as in
    // stepsWithoutFilter so both orders stay aligned.
    View stepView = step.onCreateView(LayoutInflater.from(getContext()), roadContent);
    step.setView(stepView);
    stepView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        step.onClick();
      }
    });
    roadContent.addView(stepView, fixedPosition);

    // A step rejected by the filter still gets its view, kept GONE, so a later filterSteps can
    // show it.
    if (stepsFilter.checkStep(step)) {
      steps.add(position, step);
      // Inserting at or before the reach step shifts reach right so the same step stays reached;
      // when the new step is the only one, reach stays at 0.
      if (position <= reachStepPosition && steps.size() > 1) {
        reachStepPosition++;
      }
      stepView.setVisibility(View.VISIBLE);
    } else {
      stepView.setVisibility(View.GONE);
    }

    roadContent.requestUpdate();
  }

  /**
   * position indexes the filtered list. The unfiltered index, which is also the child index, is
   * looked up only when some steps are hidden, since otherwise both lists match. onRemove runs
   * before the step leaves either list.
   */
  public void removeStep(int position) {
    RoadStep step = steps.get(position);
    step.onRemove();

    int i = stepsWithoutFilter.size() > steps.size() ? stepsWithoutFilter.indexOf(step) : position;
    steps.remove(position);
    stepsWithoutFilter.remove(i);
    roadContent.removeViewAt(i);

    // Removing a step before the reach step moves reach back one; removing the reach step itself
    // leaves the index on the step that followed it.
    if (position < reachStepPosition) {
      reachStepPosition--;
    }

    roadContent.requestUpdate();
  }

  public void clearSteps() {
    steps.clear();
    stepsWithoutFilter.clear();
    roadContent.removeAllViews();
    reachStepPosition = 0;
    // -1 makes the next measure notify every newly added step of the reach position.
    roadContent.prevReachStepPosition = -1;
    roadContent.requestUpdate();
  }

  public int getStepsCount() {
    return steps.size();
  }

  public int getStepsCountWithoutFilter() {
    return stepsWithoutFilter.size();
  }

  /**
   * Unchecked cast: a wrong T fails with ClassCastException where the caller uses the result.
   */
  public <T extends RoadStep> T getStep(int position) {
    return (T) steps.get(position);
  }

  public <T extends RoadStep> T getStepWithoutFilter(int position) {
    return (T) stepsWithoutFilter.get(position);
  }

  @Nullable
  public <T extends RoadStep> T getReachStep() {
    // null when no step sits at the reach position, e.g. with no steps or with reach past the end.
    return reachStepPosition < steps.size() ? (T) steps.get(reachStepPosition) : null;
  }

  public void setReachStep(RoadStep step) {
    // Resolves the step's index in the filtered list.
    int position = steps.indexOf(step);
    setReachStepPosition(position);
  }

  /**
   * Runs onAdd only for steps overlapping the visible scroll window, then fades the path of
   * visible cycles in from alpha 0.
   */
  public void showFirstAnimation() {
    int screenTop = getScrollY();
    int screenBottom = screenTop + getMeasuredHeight();
    for (RoadStep step : steps) {
      View stepView = step.getView();
      if (stepView.getBottom() > screenTop && stepView.getTop() < screenBottom) {
        step.onAdd();
      }
    }

    showPathFadeAnimation(true, 0);
  }

  public int getContentHeight() {
    return roadContent.getHeight();
  }

  /**
   * Runs in phases: visible path fades out while steps shrink toward point, given in view
   * coordinates. When grouping ends the content hides and the lists are rebuilt on the next
   * message; duration ms later the content reappears at the new reach step, steps spread out from
   * point, and the path fades in half a duration later. onFinish runs when dispersion ends.
   */
  public void filterSteps(
      final StepsFilter filter,
      final Point point,
      final Runnable onFilter,
      final Runnable onFinish) {

    // Stored first so every later phase reads the new filter.
    stepsFilter = filter;
    showGroupingDispersionAnimation(point, true, new Runnable() {
      @Override
      public void run() {
        // Hidden while grouped steps hold their fill-after state and positions are recomputed.
        roadContent.setVisibility(INVISIBLE);

        // Posted so the rebuild runs after the current animation callback returns.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            steps.clear();
            for (RoadStep step : stepsWithoutFilter) {
              View stepView = step.getView();
              // Removes the fill-after grouping animation so each view returns to full size before
              // dispersion.
              stepView.clearAnimation();
              if (stepsFilter.checkStep(step)) {
                steps.add(step);
                stepView.setVisibility(VISIBLE);
                stepView.setEnabled(true);
              } else {
                stepView.setVisibility(GONE);
                stepView.setEnabled(false);
              }
            }

            // The filter decides the new reach; each step then gets a previous position of -1 so
            // it treats the reach as new rather than moved.
            reachStepPosition = filter.getReachStepPosition();

            for (int position = 0; position < steps.size(); position++) {
              steps.get(position).onReachStepChanged(position, -1, reachStepPosition);
            }

            if (onFilter != null) {
              onFilter.run();
            }

            roadContent.requestUpdate();
          }
        });

        // Delayed by duration ms after grouping ends; scrollToStep reposts itself if a layout is
        // still pending.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            roadContent.setVisibility(VISIBLE);
            // A jump without animation, so dispersion starts from the final scroll position.
            scrollToStep(reachStepPosition, false, false, null);
            showGroupingDispersionAnimation(point, false, onFinish);
            showPathFadeAnimation(true, duration / 2);
          }
        }, duration);
      }
    });

    // Starts together with grouping, not after it.
    showPathFadeAnimation(false, 0);
  }

  public void scrollTo(int offsetY) {
    scrollTo(offsetY, true, true, null);
  }

  public void scrollTo(int offsetY, Runnable callback) {
    scrollTo(offsetY, true, true, callback);
  }

  /**
   * Ignored while another animated scroll runs. A scroll spanning more than two view heights
   * counts as long: with zoomOutAnimation it lasts three times scrollDuration and the content
   * shrinks and regrows on the way. Without animation ScrollView.scrollTo jumps directly.
   */
  public void scrollTo(final int offsetY,
                       final boolean withAnimation,
                       final boolean zoomOutAnimation,
                       final Runnable callback) {

    if (roadScrollAnimator != null && roadScrollAnimator.isRunning()) {
      return;
    }
    if (withAnimation) {
      final boolean isLongScrolling = Math.abs(offsetY - getScrollY()) > getHeight() * 2;
      roadScrollAnimator = ValueAnimator.ofObject(new IntEvaluator(), getScrollY(), offsetY);
      roadScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int scrollY = (int) animation.getAnimatedValue();
          scrollTo(0, scrollY);

          if (zoomOutAnimation && isLongScrolling) {
            float pointerFraction = animation.getAnimatedFraction();
            // Scale is 1 - 2(f - f²): 1 at f = 0 and f = 1, and 0.5 at the midpoint f = 0.5.
            float scale = 1 - 2f * (pointerFraction - pointerFraction * pointerFraction);

            roadContent.setScaleX(scale);
            roadContent.setScaleY(scale);
            // Pivot tracks the centre of the current scroll window so content shrinks around what
            // is on screen.
            roadContent.setPivotY(getScrollY() + getHeight() / 2);
          }
        }
      });
      roadScrollAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          roadContent.setPivotX(getWidth() / 2);
          // Stops any fling in progress so it does not compete with the animator.
          fling(0);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          roadScrollAnimator = null;
          roadContent.setScaleX(1);
          roadContent.setScaleY(1);
          if (callback != null) {
            callback.run();
          }
        }

        // A cancel, e.g. from a touch, restores scale but does not run the callback.
        @Override
        public void onAnimationCancel(Animator animation) {
          roadScrollAnimator = null;
          roadContent.setScaleX(1);
          roadContent.setScaleY(1);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      int animationDuration = zoomOutAnimation && isLongScrolling ? scrollDuration * 3 : scrollDuration;
      roadScrollAnimator.setDuration(animationDuration);
      roadScrollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      roadScrollAnimator.start();
    } else {
      scrollTo(0, offsetY);
    }
  }

  public void scrollToReachStep(Runnable callback) {
    scrollToReachStep(true, callback);
  }

  public void scrollToReachStep(boolean zoomOutAnimation, Runnable callback) {
    scrollToStep(reachStepPosition, true, zoomOutAnimation, callback);
  }

  public void scrollToStep(RoadStep step, boolean scrollingAnimation, boolean zoomOutAnimation, Runnable callback) {
    int position = steps.indexOf(step);
    scrollToStep(position, scrollingAnimation, zoomOutAnimation, true, callback);
  }

  /**
   * Passes requestLayout = true, so a call during a pending layout waits one message for current
   * margins.
   */
  public void scrollToStep(int position, boolean scrollingAnimation, boolean zoomOutAnimation, Runnable callback) {
    scrollToStep(position, scrollingAnimation, zoomOutAnimation, true, callback);
  }

  public void setScrollOffset(int offsetY) {
    scrollOffset = offsetY;
  }

  public void setScrollingEnabled(boolean enabled) {
    scrollingEnabled = enabled;
  }

  public void setScrollListener(RoadScrollListener scrollListener) {
    this.roadScrollListener = scrollListener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean result = false;
    if (scrollingEnabled) {
      // Any action but ACTION_UP and ACTION_CANCEL counts as user scrolling, and a touch cancels a
      // programmatic scroll. With scrolling disabled, ScrollView never sees the event and nothing
      // is consumed.
      userScrolling = (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP
          && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL;
      if (userScrolling && roadScrollAnimator != null) {
        roadScrollAnimator.cancel();
      }
      result = super.onInterceptTouchEvent(event);
    }

    return result;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = false;
    if (scrollingEnabled) {
      // Same rules as onInterceptTouchEvent; both update userScrolling since either may receive a
      // given event.
      userScrolling = (ev.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP
          && (ev.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL;
      if (userScrolling && roadScrollAnimator != null) {
        roadScrollAnimator.cancel();
      }
      result = super.onTouchEvent(ev);
    }

    return result;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (roadScrollListener != null) {
      roadScrollListener.onScrollChanged(this, t, oldt);
      if (userScrolling) {
        roadScrollListener.onUserScrollChanged(this, t, oldt);
      }
    }
  }

  /**
   * Only paints of cycles overlapping the visible window are animated. The cycle count is the
   * ceiling of steps over steps per cycle: 12 steps with {2, 3} give 3 cycles, each 2 ×
   * verticalSpace tall, the first starting at topPadding.
   */
  protected void showPathFadeAnimation(boolean fadeIn, long startOffset) {
    int screenTop = getScrollY();
    int screenBottom = screenTop + getMeasuredHeight();
    final Set<Paint> paints = new HashSet<>();
    int cycleStepsCount = Util.calculateSum(stepsInRow);
    int cycleCount = steps.size() / cycleStepsCount + (steps.size() % cycleStepsCount > 0 ? 1 : 0);
    float cycleHeight = verticalSpace * stepsInRow.length;
    float cycleStartY = topPadding;
    for (int cycle = 0; cycle < cycleCount; cycle++) {
      float cycleEndY = cycleStartY + cycleHeight;
      if (cycleStartY < screenBottom && cycleEndY > screenTop) {
        List<Paint> cyclePaints = cycleToPaints.get(cycle);
        paints.addAll(cyclePaints);
      }
      cycleStartY = cycleEndY;
    }
    final int startAlpha = fadeIn ? 0 : 255;
    final int stopAlpha = fadeIn ? 255 : 0;

    for (Paint paint : paints) {
      // Start alpha is applied at once, so during a startOffset delay a fade-in keeps the path
      // hidden rather than fully drawn.
      paint.setAlpha(startAlpha);
    }

    ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator(), startAlpha, stopAlpha);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int alpha = (int) animation.getAnimatedValue();

        for (Paint paint : paints) {
          paint.setAlpha(alpha);
        }

        roadContent.invalidate();
      }
    });
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setDuration(duration);
    animator.setStartDelay(startOffset);
    animator.start();
  }

  /**
   * Animates the traversed front between two reach positions as per-cycle animators played one
   * after another. Each lasts in proportion to its share of path length, so the front moves at a
   * steady rate over pathDuration ms in total; progress selects forward or backward.
   */
  protected void showTraversedPathAnimation(int prevReachStepPosition, final int reachStepPosition) {
    boolean progress = reachStepPosition > prevReachStepPosition;
    float cycleLength = Util.calculateSum(pathLengths);
    int cycleStepsCount = Util.calculateSum(stepsInRow);
    int prevCyclePosition = prevReachStepPosition / cycleStepsCount;
    int cyclePosition = reachStepPosition / cycleStepsCount;
    float cycleStepLengthA = getCycleLength(progress ? prevReachStepPosition : reachStepPosition);
    float cycleStepLengthB = getCycleLength(progress ? reachStepPosition : prevReachStepPosition);
    // Total distance: in-cycle offset of the later step minus that of the earlier, plus one full
    // cycle per cycle boundary crossed.
    float animationLength = cycleStepLengthB - cycleStepLengthA + Math.abs(cyclePosition - prevCyclePosition) * cycleLength;
    float animationScale = pathDuration / animationLength;
    List<Animator> animators = new ArrayList<>();
    // Example with 5 steps per cycle, prev 3, reach 10: cycle 0 runs from L(3) to the cycle
    // length, cycle 1 over the whole cycle, cycle 2 from 0 to L(10 % 5) = 0, so with zero
    // duration.
    for (int cycle = prevCyclePosition, offset = progress ? 1 : -1; progress ? cycle <= cyclePosition : cycle >= cyclePosition; cycle += offset) {
      float fromLength = progress ? 0 : cycleLength;
      float toLength = progress ? cycleLength : 0;
      if (cycle == prevCyclePosition) {
        fromLength = progress ? cycleStepLengthA : cycleStepLengthB;
      }
      if (cycle == cyclePosition) {
        toLength = progress ? cycleStepLengthB : cycleStepLengthA;
      }

      int duration = (int) (Math.abs(toLength - fromLength) * animationScale);

      boolean left = cycle > prevCyclePosition;
      // left marks a segment continuing a previous one, right one followed by a non-empty segment;
      // the first accelerates, middles run linear, the last decelerates, so the chain reads as one
      // ease. A target at a cycle's first step leaves an empty last segment, so in the example
      // cycle 0 accelerates and cycle 1 decelerates.
      boolean right = cycle < cyclePosition - 1 || (cycle < cyclePosition && reachStepPosition % cycleStepsCount != 0);
      // Backward runs mirror the test, with prevReachStepPosition as the far end.
      if (!progress) {
        left = cycle < prevCyclePosition - 1 || (cycle < prevCyclePosition && prevReachStepPosition % cycleStepsCount != 0);
        right = cycle > cyclePosition;
      }

      Interpolator interpolator = new AccelerateDecelerateInterpolator();
      if (left && right) {
        interpolator = new LinearInterpolator();
      } else if (right) {
        interpolator = new AccelerateInterpolator();
      } else if (left) {
        interpolator = new DecelerateInterpolator();
      }

      Animator animator = createPathAnimator(cycle, fromLength, toLength, cycleLength);
      animator.setInterpolator(interpolator);
      animator.setDuration(duration);

      animators.add(animator);
    }

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playSequentially(animators);
    animatorSet.start();
  }

  /**
   * toGroup shrinks each filtered step to scale 0 while moving its pivot onto point; otherwise the
   * reverse plays. Steps overlapping a band from one screen above the visible top to the visible
   * bottom animate with a random start offset below duration / 2; the rest snap with duration 0.
   * fillAfter keeps grouped steps collapsed until clearAnimation.
   */
  protected void showGroupingDispersionAnimation(final Point point,
                                                 final boolean toGroup,
                                                 final Runnable onFinish) {

    int screenTop = getScrollY() - getMeasuredHeight();
    int screenBottom = getScrollY() + getMeasuredHeight();
    screenTop = screenTop < 0 ? 0 : screenTop;
    screenBottom = screenBottom > roadContent.getMeasuredHeight() ? roadContent.getMeasuredHeight() : screenBottom;
    int destinationX = point.x;
    // Adding the scroll offset turns point.y into content coordinates, where step margins live.
    int destinationY = getScrollY() + point.y;
    AnimationSet longestAnimationSet = null;
    long longestDuration = 0;

    Random random = new Random();

    for (RoadStep step : steps) {
      step.getPivot(pivot);
      View stepView = step.getView();

      float fromScale = toGroup ? 1 : 0;
      float toScale = toGroup ? 0 : 1;
      // Translation that brings the pivot onto the destination: destination minus the view's left
      // or top minus the pivot offset.
      float fromTranslationX = toGroup ? 0 : destinationX - stepView.getLeft() - pivot.x;
      float toTranslationX = toGroup ? destinationX - stepView.getLeft() - pivot.x : 0;
      float fromTranslationY = toGroup ? 0 : (destinationY - stepView.getTop() - pivot.y);
      float toTranslationY = toGroup ? destinationY - stepView.getTop() - pivot.y : 0;

      AnimationSet animationSet = new AnimationSet(true);
      Animation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, pivot.x, pivot.y);
      animationSet.addAnimation(animation);
      animation = new TranslateAnimation(fromTranslationX, toTranslationX, fromTranslationY, toTranslationY);
      animationSet.addAnimation(animation);
      animationSet.setDuration(0);

      if (stepView.getBottom() > screenTop && stepView.getTop() < screenBottom) {
        animationSet.setDuration(duration);
        animationSet.setStartOffset(random.nextInt(duration / 2));
      }

      animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
      animationSet.setFillAfter(true);

      long currentDuration = animationSet.getDuration() + animationSet.getStartOffset();
      if (currentDuration > longestDuration) {
        longestDuration = currentDuration;
        longestAnimationSet = animationSet;
      }

      stepView.startAnimation(animationSet);
    }

    // onFinish hangs on the set with the greatest duration plus start offset, so it runs once,
    // after the other step animations.
    if (longestAnimationSet != null) {
      longestAnimationSet.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          if (onFinish != null) {
            onFinish.run();
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
    }
  }

  /**
   * Path distance from a cycle's start to the step at position, summing the pieces before position
   * % pieces. With pieces {a, b, c, d, e}, position 7 gives a + b; any multiple of 5 gives 0.
   */
  private float getCycleLength(int position) {
    float cycleLength = 0;
    int pathPieceCount = position % pathLengths.length;
    for (int i = 0; i < pathPieceCount; i++) {
      cycleLength += pathLengths[i];
    }

    return cycleLength;
  }

  /**
   * Centres the step's pivot in the view, shifted by scrollOffset: target = topMargin - height / 2
   * + pivot.y + scrollOffset. Ignored past the end or during an animated scroll. With
   * requestLayout set and a layout pending, the work is posted so it reads margins and height
   * after layout.
   */
  private void scrollToStep(final int position,
                            final boolean withAnimation,
                            final boolean zoomOutAnimation,
                            final boolean requestLayout,
                            final Runnable callback) {

    final Runnable scrollingRunnable = new Runnable() {
      @Override
      public void run() {
        RoadStep step = steps.get(position);
        step.getPivot(pivot);
        // topMargin, set by updateStepsLocations during measure, is read instead of getTop, which
        // only changes once layout runs.
        int y = ((FrameLayout.LayoutParams) step.getView().getLayoutParams()).topMargin;
        y = (int) (y - getHeight() / 2 + pivot.y + scrollOffset);

        RoadView.this.scrollTo(y, withAnimation, zoomOutAnimation, callback);
      }
    };

    if (position >= steps.size() || (roadScrollAnimator != null && roadScrollAnimator.isRunning())) {
      return;
    }

    if (requestLayout && isLayoutRequested()) {
      new Handler().post(scrollingRunnable);
    } else {
      scrollingRunnable.run();
    }
  }

  /**
   * Builds one cycle's animator that moves the traversed end from fromLength to toLength, the
   * untraversed dash covering the rest. It reuses the cycle's existing paints of each kind, told
   * apart by color, and creates any that is missing; on start the cycle's list is replaced with
   * exactly these two.
   */
  private Animator createPathAnimator(int cycle,
                                      final float fromLength,
                                      final float toLength,
                                      final float length) {

    int untraversedIndex = -1;
    int traversedIndex = -1;
    final List<Paint> paints = cycleToPaints.get(cycle);

    for (int i = 0; i < paints.size(); i++) {
      if (isTraversed(paints.get(i))) {
        traversedIndex = i;
      } else untraversedIndex = i;
    }

    final Paint untraversedPaint = untraversedIndex != -1 ? paints.get(untraversedIndex) : createPaint(false);
    final Paint traversedPaint = traversedIndex != -1 ? paints.get(traversedIndex) : createPaint(true);

    // In the last cycle the untraversed part stops at the last step rather than the cycle end.
    final float endLength = cycle == cycleToPaints.size() - 1
        ? getCycleLength(steps.size() - 1)
        : length;

    ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), fromLength, toLength);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();

        // Dash {value on, length off} draws the first value pixels; dash {0, value, endLength -
        // value, length} draws from value up to endLength.
        traversedPaint.setPathEffect(new DashPathEffect(new float[]{value, length}, 0));

        untraversedPaint.setPathEffect(new DashPathEffect(
            new float[]{0, value, endLength - value, length},
            0));

        float progress = animation.getAnimatedFraction();
        // Bulge 4(p - p²) is 0 at both ends and 1 at p = 0.5, so the traversed line is twice
        // pathWidth halfway through.
        float progressWidth = 4f * (progress - progress * progress);
        float width = pathWidth * (1 + progressWidth);
        traversedPaint.setStrokeWidth(width);

        roadContent.invalidate();
      }
    });
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        paints.clear();
        paints.add(untraversedPaint);
        paints.add(traversedPaint);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The paint with nothing left to show is dropped: untraversed when the cycle ends fully
        // traversed, traversed when fully rolled back.
        if (Util.isEqual(toLength, length)) {
          paints.remove(untraversedPaint);
        } else if (Util.isEqual(toLength, 0)) {
          paints.remove(traversedPaint);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    return animator;
  }

  /**
   * roadContent must exist before the setters below, since each flags or invalidates it;
   * setBottomPadding reads topPadding, so it follows setTopPadding.
   */
  private void initRoadView(Context context) {
    path = new Path();
    pivot = new PointF();
    scrollingEnabled = true;
    stepsWithoutFilter = new ArrayList<>();
    steps = new ArrayList<>();
    isPathBeginFromLeft = true;
    horizontalSpace = FIT_WIDTH;

    roadContent = new RoadContent(context);
    stepsFilter = new StepsFilter();
    addView(roadContent);

    setVerticalSpace(Util.fromDpToPx(context, VERTICAL_SPACE));
    setTopPadding(Util.fromDpToPx(context, VERTICAL_PADDING));
    setBottomPadding(topPadding);
    setHorizontalPadding(Util.fromDpToPx(context, HORIZONTAL_PADDING));
    setCornerRadius(Util.fromDpToPx(context, CORNER_RADIUS));
    setPathWidth(Util.fromDpToPx(context, PATH_WIDTH));
    setStepsInRow(STEPS_IN_ROW);
    setPathColor(Color.LTGRAY);
    setTraversedPathColor(Color.DKGRAY);
    setPathDuration(PATH_DURATION);
    setScrollDuration(SCROLL_DURATION);
    setDuration(DURATION);
  }

  /**
   * Assigns each filtered step margins that put its pivot on its row line, returns the rows'
   * height (last row index × verticalSpace), and starts add or move animations when showAnimations
   * is set.
   */
  private int updateStepsLocations(int viewWidth, int prevReachStepLocation, boolean showAnimations) {
    float fixedHSpace = horizontalSpace;
    if (horizontalSpace == FIT_WIDTH) {
      int maxStepsCount = Util.findMax(stepsInRow);
      // Example: width 1080, padding 60 and a widest row of 3 give (1080 - 120) / 3 = 320 per
      // step.
      fixedHSpace = (viewWidth - 2 * horizontalPadding) / maxStepsCount;
    }
    boolean left = isPathBeginFromLeft;

    int stepsContentHeight = 0;
    int screenTop = getScrollY();
    int screenBottom = screenTop + getMeasuredHeight();
    int stepRow = 0;
    int stepPosition = 0;
    for (int position = 0; position < steps.size(); position++) {
      RoadStep step = steps.get(position);
      final View stepView = step.getView();
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stepView.getLayoutParams();

      step.getPivot(pivot);
      int lobed = stepRow % stepsInRow.length;
      int stepsInRowCount = stepsInRow[lobed];

      // Offset from the row centre in spacing units: -0.5 and 0.5 for two steps, -1, 0 and 1 for
      // three. With width 1080 and spacing 320 the first of two steps sits at 540 - 160 = 380,
      // mirrored to 700 on a right-to-left row.
      float stepOffset = stepPosition - ((float) (stepsInRowCount - 1) / 2);
      float stepX = viewWidth / 2f + stepOffset * fixedHSpace;
      if (!left) {
        stepX = viewWidth - stepX;
      }

      int leftMargin = Math.round(stepX - pivot.x);
      int topMargin = Math.round(topPadding + stepRow * verticalSpace - pivot.y);

      int stepBottom = topMargin + stepView.getMeasuredHeight();
      params.leftMargin = leftMargin;
      params.topMargin = topMargin;
      stepView.setLayoutParams(params);

      // Every step is notified when reach differs from the last measure, including the first
      // measure after clearSteps, where prev is -1.
      if (prevReachStepLocation != this.reachStepPosition) {
        step.onReachStepChanged(position, prevReachStepLocation, this.reachStepPosition);
      }

      boolean isStepVisible = stepBottom > screenTop && topMargin < screenBottom;
      // A view still at (0, 0) has not been laid out since it was added, so it gets onAdd; a
      // laid-out view that moves gets onMove with its old offset from the new spot, only when its
      // old or new place overlaps the screen.
      boolean isStepAdded = stepView.getLeft() == 0 && stepView.getTop() == 0;
      if (isStepAdded && showAnimations && isStepVisible) {
        step.onAdd();
      } else if (!isStepAdded && (stepView.getLeft() != leftMargin || stepView.getTop() != topMargin) && showAnimations
          && (topMargin < screenBottom || stepView.getTop() < screenBottom)
          && (stepBottom > screenTop || stepView.getBottom() > screenTop)) {
        step.onMove(stepView.getLeft() - leftMargin, 0, stepView.getTop() - topMargin, 0);
      }

      if (position == steps.size() - 1) {
        stepsContentHeight = (int) (stepRow * verticalSpace);
      }

      // After a full row the next row begins and runs the other way.
      stepPosition = (stepPosition + 1) % stepsInRowCount;
      if (stepPosition == 0) {
        left = !left ? true : false;
        stepRow++;
      }
    }
    return stepsContentHeight;
  }

  /**
   * Builds one cycle: per row a horizontal run of hLength, a turn out and back by radius around
   * the drop between rows, with radius capped at half the step spacing. The first row starts at
   * the first step's x; the last row ends overRoundingLength further, at the first step's x one
   * cycle lower, so per-cycle copies join. pathLengths and paints are then rebuilt.
   */
  private void updatePath(int viewWidth) {
    path.reset();
    float pathWidth = viewWidth - 2 * horizontalPadding;
    float hSpace = pathWidth / Util.findMax(stepsInRow);
    float roundRadius = hSpace / 2;
    float radius = cornerRadius > roundRadius ? roundRadius : cornerRadius;
    float hLength = pathWidth - 2 * radius;

    boolean left = isPathBeginFromLeft;

    // Distance from a row end to the outermost step of the first row; equals that row's
    // hPieceLength.
    float overRoundingLength = (hLength - (stepsInRow[0] - 1) * hSpace) / 2;
    for (int stepRow = 0; stepRow < stepsInRow.length; stepRow++) {
      int direction = left ? 1 : -1;

      if (stepRow == 0) {
        // Equals the first step's x: width / 2 - direction × (count - 1) × hSpace / 2.
        float startX = getMeasuredWidth() / 2 - direction * (hLength / 2 - overRoundingLength);
        path.moveTo(startX, topPadding);
        path.rLineTo(direction * (hLength - overRoundingLength), 0);
      } else {
        path.rLineTo(direction * hLength, 0);
      }

      // Out by radius and down by radius, the straight drop, then down by radius and back by
      // radius, a net horizontal shift of zero.
      path.rQuadTo(direction * radius, 0, direction * radius, radius);
      path.rLineTo(0, verticalSpace - 2 * radius);
      path.rQuadTo(0, radius, -radius * direction, radius);

      if (stepRow == stepsInRow.length - 1) {
        path.rLineTo(-overRoundingLength * direction, 0);
      }
      left = !left ? true : false;
    }

    int pathPiecesCount = Util.calculateSum(stepsInRow);
    pathLengths = new float[pathPiecesCount];
    PathMeasure pathMeasure = new PathMeasure(path, false);
    float pathLength = pathMeasure.getLength();
    // Each row adds one run plus one turn, the shorter first run and the closing tail cancelling;
    // subtracting hLength leaves the turn.
    float roundRingLength = pathLength / stepsInRow.length;
    float verticalRingLength = roundRingLength - hLength;
    int pieceIndex = 0;

    // Pieces between neighbours are hSpace; a row's last piece runs to the row end and through the
    // turn, and the next row adds its lead-in to that same piece. With {2, 3}: [hSpace, turn + h0
    // + h1, hSpace, hSpace, turn + h1 + tail].
    for (int stepRow = 0; stepRow < stepsInRow.length; stepRow++) {
      int stepsCount = stepsInRow[stepRow];
      float hPieceLength = (hLength - (stepsCount - 1) * hSpace) / 2;
      if (stepRow > 0) {
        pathLengths[pieceIndex] += hPieceLength;
        pieceIndex++;
      }
      for (int stepColumn = 0; stepColumn < stepsCount - 1; stepColumn++) {
        pathLengths[pieceIndex] = hSpace;
        pieceIndex++;
      }
      pathLengths[pieceIndex] = verticalRingLength + hPieceLength;
    }
    // The tail from the last row end to the next cycle's first step closes the cycle.
    pathLengths[pieceIndex] += overRoundingLength;

    createPathPaints(pathPiecesCount);
  }

  /**
   * One paint list per cycle of the filtered steps, with reach clamped to the last step. A cycle
   * holding the reach step gets a traversed dash up to it and an untraversed dash on to the cycle
   * end, or to the last step in the final cycle. Other cycles get one paint, traversed when reach
   * lies beyond them; in the final cycle it ends at the last step.
   */
  private void createPathPaints(int cycleStepsCount) {
    int cyclesCount = steps.size() / cycleStepsCount + (steps.size() % cycleStepsCount > 0 ? 1 : 0);
    float cycleLength = Util.calculateSum(pathLengths);
    cycleToPaints = new ArrayList<>();
    for (int cycleNumber = 0; cycleNumber < cyclesCount; cycleNumber++) {
      List<Paint> paints = new ArrayList<>();
      int cycleMinStepPosition = cycleNumber * cycleStepsCount;
      int cycleMaxStepPosition = cycleMinStepPosition + cycleStepsCount - 1;
      if (cycleMaxStepPosition >= steps.size()) {
        cycleMaxStepPosition = steps.size() - 1;
      }

      // Because the test on the cycle start is strict, reach exactly at a cycle's first step has
      // offset 0 and leaves that cycle untraversed.
      int reachPathPosition = reachStepPosition < steps.size() ? reachStepPosition : steps.size() - 1;

      // if traversed step in this cycle
      if (reachPathPosition > cycleMinStepPosition && reachPathPosition <= cycleMaxStepPosition) {
        float traversedLength = getCycleLength(reachPathPosition);
        float untraversedLength = (cycleNumber < cyclesCount - 1 ? cycleLength : getCycleLength(cycleMaxStepPosition)) - traversedLength;

        Paint paint = createPaint(true);
        paint.setPathEffect(new DashPathEffect(new float[]{traversedLength, cycleLength}, 0));
        paints.add(paint);

        paint = createPaint(false);
        paint.setPathEffect(new DashPathEffect(new float[]{0, traversedLength, untraversedLength, cycleLength}, 0));
        paints.add(paint);
      } else {
        Paint paint = createPaint(reachPathPosition > cycleMaxStepPosition);
        if (cycleNumber == cyclesCount - 1) {
          float traversedLength = getCycleLength(cycleMaxStepPosition);
          paint.setPathEffect(new DashPathEffect(new float[]{traversedLength, cycleLength}, 0));
        }
        paints.add(paint);
      }

      cycleToPaints.add(paints);
    }
  }

  /**
   * Traversed strokes get round caps and traversedPathColor, others pathColor; width is pathWidth
   * at creation.
   */
  private Paint createPaint(boolean isTraversed) {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(pathWidth);
    paint.setAntiAlias(true);
    if (isTraversed) {
      paint.setColor(traversedPathColor);
      paint.setStrokeCap(Paint.Cap.ROUND);
    } else {
      paint.setColor(pathColor);
    }
    return paint;
  }

  private boolean isTraversed(Paint paint) {
    return paint.getColor() == traversedPathColor;
  }

  /**
   * Default filter keeps every step and resets reach to 0; subclasses override both. filterSteps
   * consults both, addStep only checkStep.
   */
  public static class StepsFilter {

    public boolean checkStep(RoadStep step) {
      return true;
    }

    public int getReachStepPosition() {
      return 0;
    }
  }

  /**
   * Recomputes step margins and the path inside onMeasure when flagged, sizes itself to the rows
   * plus paddings, and draws the path per cycle.
   */
  private class RoadContent extends FrameLayout {

    /**
     * True until the first onLayout; meanwhile every measure recomputes everything and add
     * animations stay off.
     */
    private boolean firstTimeLoaded = true;
    private boolean updateStepsRequested = true;
    private boolean updatePathRequested = true;
    /**
     * Reach position seen at the last measure; -1 makes the next measure notify every step.
     */
    private int prevReachStepPosition = -1;
    private int stepsContentHeight;

    public RoadContent(Context context) {
      super(context);
      setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int width = getMeasuredWidth();

      if (updateStepsRequested) {
        stepsContentHeight = updateStepsLocations(width, prevReachStepPosition, !firstTimeLoaded);
      }

      if (updatePathRequested) {
        updatePath(width);
      }

      setMeasuredDimension(width, (int) (stepsContentHeight + bottomPadding + topPadding));
      // After the first layout the flags clear, so later measures reuse positions until a request
      // sets them again.
      updateStepsRequested = firstTimeLoaded;
      updatePathRequested = firstTimeLoaded;
      prevReachStepPosition = reachStepPosition;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (firstTimeLoaded) {
        // The first layout jumps to the reach step without animation.
        scrollToStep(getReachStepPosition(), false, false, null);
      }
      firstTimeLoaded = false;
    }

    protected void requestUpdate() {
      updateStepsRequested = true;
      updatePathRequested = true;
      requestLayout();
    }

    protected void requestStepsUpdate() {
      updateStepsRequested = true;
      requestLayout();
    }

    protected void requestPathUpdate() {
      updatePathRequested = true;
      requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      int cycleStepsCount = Util.calculateSum(stepsInRow);
      canvas.save();

      // One pass per cycle: the shared path is drawn with that cycle's paints, then the canvas
      // shifts down one cycle height, rows × verticalSpace.
      for (int position = 0; position < steps.size(); position += cycleStepsCount) {
        int cyclePosition = position / cycleStepsCount;
        List<Paint> paints = cycleToPaints.get(cyclePosition);
        for (Paint paint : paints) {
          canvas.drawPath(RoadView.this.path, paint);
        }
        canvas.translate(0, stepsInRow.length * verticalSpace);
      }

      canvas.restore();
    }
  }
}
