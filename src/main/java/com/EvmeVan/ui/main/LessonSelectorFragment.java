package com.EvmeVan.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.user.UserProgress;

import java.util.Set;

/**
 * The lessons of one section, as the expanded body of that section in BrowseTopicsFragment. Only
 * lessons with content are listed. An open lesson opens its practice selector; a locked one,
 * marked with a lock, opens the purchase screen.
 */
public class LessonSelectorFragment extends Fragment {

    private static final String KEY_SECTION = "section";

    private LinearLayout lessonsContainer;

    public static LessonSelectorFragment newInstance(Section section) {
        LessonSelectorFragment fragment = new LessonSelectorFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lessonsContainer = new LinearLayout(getActivity());
        lessonsContainer.setOrientation(LinearLayout.VERTICAL);
        lessonsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return lessonsContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Section section = getArguments().getParcelable(KEY_SECTION);
        Set<String> activeLessons = UserProgress.getInstance().getActiveLessons();
        for (final Lesson lesson : Lesson.table.getBy(section)) {
            if (!activeLessons.contains(lesson.resource_uri.getValue())) {
                continue;
            }
            View lessonItem = getLayoutInflater().inflate(R.layout.lesson_selector_item, lessonsContainer, false);
            ((TextView) lessonItem.findViewById(R.id.lesson_title)).setText(lesson.title.getValue());
            // The lesson is kept on its row, so updateLockState can re-read each row's lock.
            lessonItem.setTag(lesson);
            lessonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserProgress.getInstance().isOpen(lesson)) {
                        Intent intent = new Intent(getActivity(), PracticeSelectorActivity.class);
                        intent.putExtra(PracticeSelectorActivity.EXTRA_LESSON_ID, lesson.getIdValue());
                        startActivity(intent);
                    } else {
                        BillingManager.getInstance().startPurchaseActivity((LtgActivity) getActivity(), BillingManager.PurchaseSource.Topics);
                    }
                }
            });
            lessonsContainer.addView(lessonItem);
        }
        updateLockState();
    }

    /**
     * Shows the lock on exactly the rows whose lesson is not open, for example after a purchase.
     */
    public void updateLockState() {
        for (int i = 0; i < lessonsContainer.getChildCount(); i++) {
            View lessonItem = lessonsContainer.getChildAt(i);
            boolean isOpen = UserProgress.getInstance().isOpen((Lesson) lessonItem.getTag());
            lessonItem.findViewById(R.id.lock_icon).setVisibility(isOpen ? View.GONE : View.VISIBLE);
        }
    }
}
