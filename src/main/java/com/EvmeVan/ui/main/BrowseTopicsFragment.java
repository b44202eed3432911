/*
 * Builds an expandable list with one entry per section. Each header shows an icon, the title and
 * the share of completed question sets, and each body is a container that later hosts a
 * LessonSelectorFragment. The list's item listener recolors a header and runs its background
 * transition on expand, and undoes both on collapse. The list is pushed below a top panel and
 * padded at the bottom once both the panel height and the list height are known. The dashboard
 * calls update to redraw percentages when the attempt count has grown, and updateLockState passes
 * lock refreshes on to the selectors.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.view.SplitProgressBar;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class BrowseTopicsFragment extends Fragment {

	public static final String TOP_PANEL_HEIGHT_ARGUMENT = "top_panel";
	public static final String PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT = "prev_attempt";

	/**
	 * Height in pixels of the panel above the list; 0 means not yet known, and initTopPanel then
	 * does nothing.
	 */
	private int topPanelHeight;
	private LtgList topicsContainer;
	/**
	 * Attempt count seen at the last update; it stays null until the first update call, which only
	 * records the count.
	 */
	private Integer prevAttemptsNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_browse_topics, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			topPanelHeight = savedInstanceState.getInt(TOP_PANEL_HEIGHT_ARGUMENT);
			// getInt returns 0 when no count was saved, so after such a restore any existing
			// attempt makes the next update redraw.
			prevAttemptsNumber = savedInstanceState.getInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT);
		}
		initFragmentView(view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DashboardActivity dashboardActivity = (DashboardActivity) activity;
		// Stores this fragment in the dashboard's field; any other host activity makes the cast
		// throw ClassCastException.
		dashboardActivity.browseTopics = this;
	}

	/**
	 * Redraws only when the count grew. With 5 recorded and 7 now, it redraws and records 7. With
	 * 7 and 7, or with a drop, it only records the current count.
	 */
	public void update() {
		int currentAttemptsNumber = Attempt.table.getCount();
		if(prevAttemptsNumber == null || prevAttemptsNumber >= currentAttemptsNumber) {
			prevAttemptsNumber = currentAttemptsNumber;
			return;
		}
		updateFragmentView();
		prevAttemptsNumber = currentAttemptsNumber;
	}

	private void updateFragmentView() {
		// Does nothing without a view; a newly created view computes its percentages in
		// createSectionTopic anyway.
		if (getView() != null) {
			LtgList topicsContainer = (LtgList) getView().findViewById(R.id.topics_list);
			List<Section> sections = Section.table.getAll();

			// Header i is taken to belong to sections.get(i), which holds while getAll returns
			// sections in the order initFragmentView added them.
			for(int i = 0; i< sections.size(); i++){

				List<Lesson> sectionLessons = Lesson.table.getIds().getBy(sections.get(i));
				List<QuestionSet> sectionQuestionSets = QuestionSet.table.getIds().getBy(QuestionSet.properties.lesson, sectionLessons);
				List<UserQuestionSetActivity> sectionQuestionSetsActivity = UserQuestionSetActivity.table
						.getBy(UserQuestionSetActivity.properties.questionSet, sectionQuestionSets);

				double questionSetNumber = sectionQuestionSets.size();
				double questionSetCompletNumber = 0.0;
				for (UserQuestionSetActivity set : sectionQuestionSetsActivity) {
					questionSetCompletNumber += set.isCompleted.getValue() ? 1.0 : 0.0;
				}
				// Gives the rounded share of completed sets: 3 of 8 is 37.5, shown as 38%. With no
				// sets, 0.0/0.0 is NaN and Math.round returns 0.
				int percent = (int) Math.round((questionSetCompletNumber / questionSetNumber) * 100);

				SplitProgressBar progress = ((SplitProgressBar) topicsContainer.getItemHeader(i)
						.findViewById(R.id.section_percentage_progressbar));
				progress.setProgress(percent);
				((TextView)topicsContainer.getItemHeader(i).findViewById(R.id.section_percentage_text))
						.setText(percent+"%");
			}
		}
	}

	private void initFragmentView(View view) {
		topicsContainer = (LtgList) view.findViewById(R.id.topics_list);
		for (final Section section : Section.table.getAll()) {

			View topic = createSectionTopic(section, topicsContainer);
			View content = createLessonSelector(section);
			// Each header is paired with an empty container that createLessonSelector fills after
			// layout.
			topicsContainer.addItem(topic, content);
		}
		topicsContainer.addOnItemSelectedListener(new LtgList.OnItemSelected() {
			@Override
			public void startExpanded(int index) {
				TextView title;
				SplitProgressBar progress;
				ImageView icon;
				View topic = topicsContainer.getItemHeader(index);

				title = (TextView) topic.findViewById(R.id.section_title);
				// The expanded look changes the title and icon from primary to white and the bar
				// background from lighter gray to translucent white. It also swaps the bar colors
				// and runs the background to its second layer over 300 ms.
				Util.changeTextColor(title, getResources().getColor(R.color.primary), Color.WHITE);

				icon = (ImageView) topic.findViewById(R.id.section_icon);
				Util.changeColorFilter(icon, getResources().getColor(R.color.primary), Color.WHITE);

				progress = (SplitProgressBar) topic.findViewById(R.id.section_percentage_progressbar);
				Util.changeBackgroundColor(progress, getResources().getColor(R.color.lighter_gray), Color.parseColor("#8EFFFFFF"));
				progress.setProgressColor(getResources().getColor(R.color.light), getResources().getColor(R.color.highlight));
				((TransitionDrawable) topic.getBackground()).startTransition(300);
			}

			@Override
			public void endExpanded(int index) {
			}

			@Override
			public void startCollapse(int index) {
				// Reverses every change of startExpanded with the same colors and duration, so the
				// two must be edited together for a collapsed header to return to its first look.
				TextView title;
				SplitProgressBar progress;
				ImageView icon;

				View prevTopic = topicsContainer.getItemHeader(index);

				title= (TextView) prevTopic.findViewById(R.id.section_title);
				Util.changeTextColor(title, Color.WHITE, getResources().getColor(R.color.primary));

				icon= (ImageView) prevTopic.findViewById(R.id.section_icon);
				Util.changeColorFilter(icon, Color.WHITE, getResources().getColor(R.color.primary));

				progress = (SplitProgressBar) prevTopic.findViewById(R.id.section_percentage_progressbar);
				Util.changeBackgroundColor(progress, Color.parseColor("#8EFFFFFF"), getResources().getColor(R.color.lighter_gray));
				progress.setProgressColor(getResources().getColor(R.color.highlight), getResources().getColor(R.color.light));
				((TransitionDrawable) prevTopic.getBackground()).reverseTransition(300);
			}

			@Override
			public void endCollapse(int index) {
			}
		});
		// Applies a panel height that was set or restored before the view existed.
		initTopPanel();
	}

	private void initTopPanel() {
		// Without a view, while detached, or with no panel height yet, nothing happens;
		// setTopPanelHeight or view creation calls this again later.
		if (getView() != null && isAdded() && topPanelHeight > 0) {
			if (topicsContainer.getHeight() > 0) {
				((FrameLayout.LayoutParams) topicsContainer.getLayoutParams())
						.setMargins(0, topPanelHeight, 0, 0);
				Point size = new Point();
				getActivity().getWindowManager().getDefaultDisplay().getSize(size);
				// The margin takes effect at the next layout: the list's height under the panel is
				// its parent's less the panel. For example, a 1920px screen, a 1200px list and a
				// 300px panel give 420. Adding 10dp (30px at 3x density) and removing a 168px action
				// bar leaves 282.
				int listHeight = ((View) topicsContainer.getParent()).getHeight() - topPanelHeight;
				int bottomPadding = size.y - listHeight - topPanelHeight;
				bottomPadding += Util.convertToPixels(getContext(), 10.0F); // add small space
				bottomPadding -= Util.getActionBarHeight(getContext()); // decrease actionbar height
				topicsContainer.setPaddingBottom(bottomPadding);
			} else {
				// wait for the list to be laid out before measuring it
				topicsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself before retrying, so each wait runs once; if
						// the height is still 0, the retry registers a new listener.
						topicsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						initTopPanel();
					}
				});
			}
		}
	}

	/**
	 * May be called before the view exists; the height is kept and applied from initFragmentView.
	 */
	public void setTopPanelHeight(int topPanelHeight) {
		this.topPanelHeight = topPanelHeight;
		initTopPanel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TOP_PANEL_HEIGHT_ARGUMENT, topPanelHeight);
		// Skipped while null, since putInt takes a primitive int.
		if(prevAttemptsNumber != null){
			outState.putInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT, prevAttemptsNumber);
		}
	}

	private View createSectionTopic(Section section, ViewGroup root) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.component_list_item, root, false);

		TransitionDrawable drawable = (TransitionDrawable) ResourcesCompat
				.getDrawable(getResources(), R.drawable.background_list_item, null);
		if (drawable != null) {
			view.setBackground(drawable);
			// resetTransition shows the first layer, the collapsed look that startExpanded moves
			// away from and startCollapse returns to.
			drawable.resetTransition();
		}

		String sectionTitle = section.title.getValue();

		// Commas are dropped, each run of hyphens, spaces and ampersands becomes one underscore,
		// and the name is lowercased: "Math & Science, Basics" looks up
		// R.drawable.math_science_basics. The field is static, so getInt ignores its argument.
		try {
			// the icon drawable is named after the section title
			Field iconField = R.drawable.class.getField(sectionTitle.replaceAll(",", "")
					.replaceAll("[- &]+", "_").toLowerCase(Locale.US));

			((ImageView) view.findViewById(R.id.section_icon)).setImageResource(iconField.getInt(iconField));
			((ImageView) view.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.primary));
			
		} catch (Exception e) {
			// Any lookup failure leaves the header without icon or color filter; the title and
			// percentage below are still filled.
			Log.e("Ready4", "dont find icon file:" + e.getMessage());
		}

		// Uses the same completion share as updateFragmentView, so a header drawn here matches a
		// later refresh.
		List<Lesson> sectionLessons = Lesson.table.getIds().getBy(section);
		List<QuestionSet> sectionQuestionSets = QuestionSet.table.getIds().getBy(QuestionSet.properties.lesson, sectionLessons);
		List<UserQuestionSetActivity> sectionQuestionSetsActivity = UserQuestionSetActivity.table
				.getBy(UserQuestionSetActivity.properties.questionSet, sectionQuestionSets);

		double questionSetNumber = sectionQuestionSets.size();
		double questionSetCompletNumber = 0.0;
		for (UserQuestionSetActivity set : sectionQuestionSetsActivity) {
			questionSetCompletNumber += set.isCompleted.getValue() ? 1.0 : 0.0;
		}
		int percent = (int) Math.round((questionSetCompletNumber / questionSetNumber) * 100);

		((TextView) view.findViewById(R.id.section_title)).setText(sectionTitle);

		SplitProgressBar progress = ((SplitProgressBar) view.findViewById(R.id.section_percentage_progressbar));
		// Starts in the bar color that startCollapse also returns to.
		progress.setProgressColor(getResources().getColor(R.color.light));
		progress.setProgress(percent);

		((TextView) view.findViewById(R.id.section_percentage_text)).setText(percent+"%");

		return view;
	}

	private View createLessonSelector(Section section) {
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The section's hash code is the container id used in the fragment transaction, so
		// sections need distinct hash codes to get separate containers.
		ll.setId(section.hashCode());

		final LessonSelectorFragment lessonSelector = LessonSelectorFragment.newInstance(section);
		// The selector is added only once the container has been laid out and this fragment is
		// attached. Until then the listener stays registered and retries on each layout pass.
		ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(isAdded()) {
					// commitAllowingStateLoss lets the commit go through even after the state has
					// been saved.
					getFragmentManager().beginTransaction().replace(ll.getId(), lessonSelector).commitAllowingStateLoss();
					ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		return ll;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 2435 refresh the selectors' lock state.
		if (requestCode == 2435) {
			updateLockState();
		}
	}

	public void updateLockState() {
		// Walks every fragment in the manager the selectors were added to; instanceof is false for
		// null entries.
		for (Fragment f : getFragmentManager().getFragments()) {
			if(f instanceof LessonSelectorFragment){
				((LessonSelectorFragment)f).updateLockState();
			}

		}
	}

}
