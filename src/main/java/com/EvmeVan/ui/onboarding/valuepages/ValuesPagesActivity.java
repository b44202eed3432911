/*
 * Runs a four-page onboarding pager beneath a header sized to 30% of the screen, whose text slides
 * left or right to follow the swipe direction. The one shared field, prevPosition, lets
 * setHeaderPosition choose the slide direction and lets onPageSelected stop the page being left.
 * While the user swipes from the first page to the second, onPageScrolled moves, scales and
 * cross-fades an overlay of two images. The overlay travels from a drawable on the first page to
 * an image on the second, following the scroll offset. The two button handlers open the account
 * screen, and one of them asks for the login tab.
 */
package com.EvmeVan.ui.onboarding.valuepages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.rd.PageIndicatorView;
import com.rd.animation.AnimationType;

import java.util.ArrayList;
import java.util.List;

public class ValuesPagesActivity extends LtgActivity implements ViewPager.OnPageChangeListener {
    /**
     * Ratio of the moving image's end size to its start size, e.g. a 100px start image gets a
     * 126px end image.
     */
    private static final float TEST_IMAGE_FACTOR = 1.26f;


    private PageIndicatorView pageIndicator;
    private TextSwitcher headerText;
    private ViewPager pager;
    private FrameLayout headerSection;

    /**
     * Index of the last page shown; it starts at 0 and is updated only at the end of
     * setHeaderPosition.
     */
    private int prevPosition;
    private List<ValuePage> valuesPages;

    /**
     * Overlay whose child 0 is the start image and child 1 the end image; its visibility doubles
     * as state: INVISIBLE means ready to set up, VISIBLE means mid-flight, GONE means disabled.
     */
    private FrameLayout testImagesContainer;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    private Animation slideInRightAnimation;
    private Animation slideOutLeftAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_values_pages);

        pager = (ViewPager) findViewById(R.id.pager);
        headerSection = (FrameLayout) findViewById(R.id.header_section);
        headerText = (TextSwitcher) findViewById(R.id.header_text);
        pageIndicator = (PageIndicatorView) findViewById(R.id.page_indicator);
        testImagesContainer = (FrameLayout) findViewById(R.id.test_images_container);

        // The header factory and animations are created before the pager registers this activity
        // as its page listener, because onPageSelected calls setHeaderPosition.
        initHeader();
        initPager();
    }

    private void initHeader() {
        // The switcher alternates between views built here: each is a full-width, centered, 22sp
        // dark-blue TextView.
        headerText.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                Context context = ValuesPagesActivity.this;
                TextView textView = new TextView(ValuesPagesActivity.this);
                textView.setLayoutParams(
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT));
                textView.setGravity(Gravity.CENTER);

                textView.setTextSize(22); // sp units
                textView.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));

                return textView;
            }

        });

        slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        slideInLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideOutRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideInRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideOutLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // At this point prevPosition and position are both 0, so no slide animation is set and the
        // first header simply appears.
        setHeaderPosition(0);
    }

    private void initPager() {
        // The order fixes page indexes 0 to 3; onPageScrolled casts index 0 to ValuePage1 and
        // index 1 to ValuePage2, so reordering breaks that cast.
        valuesPages = new ArrayList<>();
        valuesPages.add(new ValuePage1(this));
        valuesPages.add(new ValuePage2(this));
        valuesPages.add(new ValuePage3(this));
        valuesPages.add(new ValuePage4(this));


        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // For example, a 1920px-tall display gives a 576px header, and the pager gets the same top
        // padding so its pages start below it.
        int headerHeight = (int) (0.3 * size.y);
        headerSection.getLayoutParams().height = headerHeight;
        headerSection.requestLayout();
        pager.setPadding(0, headerHeight, 0, 0);

        // A limit equal to the page count keeps every page attached, so the second page's image
        // has a laid-out position while the first page is still showing.
        pager.setOffscreenPageLimit(valuesPages.size());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself is the key object, which is why isViewFromObject can
                // compare by identity.
                ValuePage view = valuesPages.get(position);
                container.addView((View) view);
                return view;
            }

            @Override
            public int getCount() {
                return valuesPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        pager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // remove listener - not needed anymore
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Only after the first layout do the pages have sizes, so the first page's
                        // animation starts here, and removing the listener keeps it from running
                        // again.
                        valuesPages.get(0).startAnimation();
                    }
                });

        pager.addOnPageChangeListener(this);
        pageIndicator.setViewPager(pager);
        pageIndicator.setSelectedColor(ContextCompat.getColor(this, R.color.dark_blue));
        pageIndicator.setUnselectedColor(ContextCompat.getColor(this, R.color.light_gray));
        pageIndicator.setAnimationType(AnimationType.SCALE);
        pageIndicator.setInteractiveAnimation(true);

    }

    private void setHeaderPosition(int position) {
        // Moving forward brings new text in from the right and pushes old text out to the left,
        // backward is the mirror, and an equal position keeps the last animations set.
        if (prevPosition < position) {
            headerText.setInAnimation(slideInRightAnimation);
            headerText.setOutAnimation(slideOutLeftAnimation);
        } else if (prevPosition > position) {
            headerText.setInAnimation(slideInLeftAnimation);
            headerText.setOutAnimation(slideOutRightAnimation);
        }
        // The header for this index is formatted with the test name as the argument and parsed as
        // HTML, so the array needs an entry for every page index.
        headerText.setText(Html.fromHtml(String.format(getResources().getStringArray(R.array.value_page_headers)[position], getString(R.string.test_name))));
        prevPosition = position;
    }

    @Override
    protected boolean showInAppMessage() {
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called on every scroll frame; the flight runs only while between page 0 and page 1 with
        // the overlay not GONE, otherwise the real images are restored.
        final ValuePage1 valuePage1 = (ValuePage1) valuesPages.get(0);
        final ValuePage2 valuePage2 = (ValuePage2) valuesPages.get(1);

        // The third square drawable and its image drawable are the pair that the overlay replaces
        // during the flight.
        Drawable testDrawable = valuePage1.getSquareDrawables()[2];
        Drawable testImageDrawable = valuePage1.getSquareImageDrawables()[2];
        ImageView finalImage = valuePage2.getTestImage();

        final ImageView startMovingImage = (ImageView) testImagesContainer.getChildAt(0);
        final ImageView endMovingImage = (ImageView) testImagesContainer.getChildAt(1);

        if (position == 0 && positionOffset > 0 && testImagesContainer.getVisibility() != View.GONE) {

            int startImageSize = testImageDrawable.getBounds().height();
            float endImageSize = TEST_IMAGE_FACTOR * startImageSize;

            // INVISIBLE marks the first frame of a new swipe. The real drawables and the target
            // image are hidden, and the two overlay images get their sizes. The overlay is then
            // placed over the drawable's bounds, shifted by the page's top.
            if (testImagesContainer.getVisibility() == View.INVISIBLE) {

                testImagesContainer.setVisibility(View.VISIBLE);
                testDrawable.setAlpha(0);
                testImageDrawable.setAlpha(0);
                finalImage.setImageAlpha(0);
                valuePage1.invalidate();

                startMovingImage.getLayoutParams().width = startImageSize;
                startMovingImage.getLayoutParams().height = startImageSize;
                endMovingImage.getLayoutParams().width = (int) endImageSize;
                endMovingImage.getLayoutParams().height = (int) endImageSize;

                int size = testDrawable.getBounds().height();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) testImagesContainer.getLayoutParams();
                params.width = size;
                params.height = size;
                params.topMargin = testDrawable.getBounds().top + valuePage1.getTop();
                params.leftMargin = testDrawable.getBounds().left;
                testImagesContainer.setLayoutParams(params);
            }

            // Cross-fade: at offset 0.25 the start image is 0.75 opaque, the end image 0.25, and
            // the background alpha is 191.
            startMovingImage.setAlpha(1 - positionOffset);
            endMovingImage.setAlpha(positionOffset);
            testImagesContainer.getBackground().setAlpha((int) ((1 - positionOffset) * 255f));

            float startXCoord, startYCoord, endXCoord, endYCoord;

            // The translation is the offset's share of the distance from the drawable's center to
            // the target image's position plus its pivot.
            startXCoord = testImageDrawable.getBounds().centerX();
            endXCoord = finalImage.getX() + finalImage.getPivotX();
            float diffX = positionOffset * (endXCoord - startXCoord);

            startYCoord = testImageDrawable.getBounds().centerY();
            endYCoord = finalImage.getY() + finalImage.getPivotY();
            float diffY = positionOffset * (endYCoord - startYCoord);

            testImagesContainer.setTranslationX(diffX);
            testImagesContainer.setTranslationY(diffY);

            // Scale grows from 1 at offset 0 to the target height divided by endImageSize at
            // offset 1; with endImageSize 126 and target height 252, offset 0.5 gives 1.5.
            float scaleDiff = finalImage.getMeasuredHeight() / endImageSize - 1;
            float factor = 1 + positionOffset * scaleDiff;

            testImagesContainer.setScaleX(factor);
            testImagesContainer.setScaleY(factor);

        } else {

            // Only resting exactly on page 0 makes the overlay INVISIBLE, which lets the next
            // swipe rerun the setup; any other case makes it GONE, so the flight stays off until
            // the pager settles on page 0 again.
            testImagesContainer.setVisibility(position == 0 && positionOffset == 0 ? View.INVISIBLE : View.GONE);

            // The real drawables and the target image go back to full opacity, since the setup
            // branch set them to 0.
            testDrawable.setAlpha(255);
            testImageDrawable.setAlpha(255);
            finalImage.setImageAlpha(255);
            valuePage1.invalidate();

        }
    }

    @Override
    public void onPageSelected(int position) {
        // When going back from page 1 to page 0, the overlay is hidden so the backward swipe shows
        // the real images and not a reversed flight.
        if (prevPosition == 1 && position == 0) {
            testImagesContainer.setVisibility(View.GONE);
        }
        // prevPosition must be read before setHeaderPosition overwrites it, or the wrong page's
        // animation would be cleared.
        valuesPages.get(prevPosition).clearAnimation();
        setHeaderPosition(position);
        valuesPages.get(position).startAnimation();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Both handlers take a View so they can serve as click callbacks; this one opens the account
     * screen with no extra, while signIn adds the login-tab flag.
     */
    public void register(View view) {
        Intent intent = new Intent(this, UserAccountActivity.class);
        startActivity(intent);
    }

    public void signIn(View view) {
        Intent intent = new Intent(this, UserAccountActivity.class);
        intent.putExtra("extra_is_login_tab", true);
        startActivity(intent);
    }

}
