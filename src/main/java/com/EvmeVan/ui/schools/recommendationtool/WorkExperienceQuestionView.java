/*
 * Shows answer buttons beside a row of bag icons, one per answer, growing in size with the answer
 * index, where only the selected answer's icon is fully opaque. updateViewParams builds the icons
 * into icons_container after the base setup. buttonClicked notes the first given answer before
 * delegating, then fades the new choice's icon in and the old one's out. Icons are matched to
 * answers by child index.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.ButtonsQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.util.List;

public class WorkExperienceQuestionView extends ButtonsQuestionView {
    public WorkExperienceQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public WorkExperienceQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkExperienceQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.work_experience_layout;
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();
        // Icons are only built once both the question adapter and the buttons layout exist.
        if(questionAdapter != null && buttonsLayout != null){
            LinearLayout container = (LinearLayout) findViewById(R.id.icons_container);
            // Walking from the last index down while inserting at position 0 leaves child i as
            // answer i's icon when the container starts empty, which buttonClicked relies on.
            for (int i = getQuestionAdapter().getCount()-1; i >=0 ; i--) {
                // Sizes grow by 6 per index before conversion, e.g. index 0 gives 20 and index 2
                // gives 32, while the top margin shrinks: (30-12)/2 = 9 for index 2.
                int size = Util.convertToPixels(20 + i*6);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.topMargin = Util.convertToPixels((30-i*6) /2);
                ImageView icon = new ImageView(getContext());
                lp.rightMargin = Util.convertToPixels(10.0f);
                lp.bottomMargin = Util.convertToPixels(10.0f);
                icon.setLayoutParams(lp);
                icon.setImageResource(R.drawable.bag);
                if(!getQuestionAdapter().isSelected(i)){
                    // 0.3 matches the end value of the fade-out in buttonClicked, so drawn and
                    // animated states agree.
                    icon.setAlpha(0.3f);
                }
                container.addView(icon, 0);
            }
        }
    }

    private void setAnimator(float from, float to, final View view){

        // Runs with the default duration and start delay; each call makes a new animator for its
        // one view.
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                view.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void buttonClicked(int buttonPos, boolean selected) {
        List<Integer> list = ((SimpleQuestionAdapter)getQuestionAdapter()).getGivenAnswers();
        // Read before the base handler runs so it holds the selection as it was before this click.
        Integer prev = null;
        if(list.size() > 0){
            prev = list.get(0);
        }
        super.buttonClicked(buttonPos, selected);
        LinearLayout container = (LinearLayout) findViewById(R.id.icons_container);
        // Clicking the button that was already selected changes no icon.
        boolean isSelectionChanged = (prev == null || buttonPos != prev);
        if(isSelectionChanged){
            for (int i = 0; i < container.getChildCount(); i++) {
                ImageView view = (ImageView) container.getChildAt(i);
                // E.g. with prev 1 and a click on 3, icon 3 fades from 0.3 to 1 and icon 1 from 1
                // to 0.3.
                if(i == buttonPos){
                    setAnimator(0.3f, 1, view);
                }else if(prev != null && prev == i){
                    setAnimator(1, 0.3f, view);
                }
            }

        }
    }
}
