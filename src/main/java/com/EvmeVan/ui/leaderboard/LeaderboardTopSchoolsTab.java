/*
 * Shows the leaderboard for one of the user's top schools, at most three. Each school has a
 * tappable image slot, and a strip holds these slots. getSchools takes the first three schools
 * from SchoolsManager, selects index 0 and shows either the strip or the empty state. Tapping a
 * slot calls updateSelectedSchool, which sets selectedSchool, shows that school's logo and title,
 * clears the podium and calls getUsers. getUrl reads selectedSchool. Scroll-state changes slide
 * the strip out of view or back into place, and returning from the school picker reloads the
 * schools.
 */
package com.EvmeVan.ui.leaderboard;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class LeaderboardTopSchoolsTab extends AbsLeaderBoardTabFragment {

	/**
	 * Matched in onActivityResult to recognise a return from the school picker.
	 */
	private static final int REQUEST_TOP_SCHOOL = 10002;
	private SimpleDraweeView firstSchool;
	private SimpleDraweeView secondSchool;
	private SimpleDraweeView thirdSchool;
	private List<School> schools;
	/**
	 * Index into schools, 0 to 2, read by getUrl to choose the school id.
	 */
	private int selectedSchool;
	/**
	 * Set true only when at least one school exists; the slot tap handlers do nothing while it is
	 * false.
	 */
	private boolean shouldSelectSchools;
	private View schoolsStrip;
	/**
	 * Vertical scroll offset recorded at the last scroll-state change.
	 */
	private int scrollingOffset;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_leaderboard_school_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		emptyStateLayout = view.findViewById(R.id.leaderboard_empty_schools);

		firstSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_first_school_image);
		secondSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_second_school_image);
		thirdSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_third_school_image);
		schoolsStrip = view.findViewById(R.id.leaderboard_schools_strip);
		setOnClickListener(view.findViewById(R.id.leaderboard_first_school),
				view.findViewById(R.id.leaderboard_second_school),
				view.findViewById(R.id.leaderboard_third_school));
		getSchools();

		view.findViewById(R.id.leaderboard_empty_school_choose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AnalyticsEvent("Leaderboard").set("Button Type", "Choose School").send();
				// Whatever resultCode comes back for REQUEST_TOP_SCHOOL, onActivityResult calls
				// getSchools again.
				Intent schoolsIntent = new Intent(getActivity(), SchoolWorldActivity.class);
				schoolsIntent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS);
				startActivityForResult(schoolsIntent, REQUEST_TOP_SCHOOL);
			}
		});

		leaderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);


			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				super.onScrollStateChanged(recyclerView, newState);
				// The difference is negative when the content moved down the list. For example, a
				// saved offset of 100 and a current offset of 450 give -350, which passes the 200
				// threshold and slides the strip down by its own height.
				int offset = scrollingOffset - recyclerView.computeVerticalScrollOffset();
				Log.i("Ready4", "leader baord scrolling offset " + offset);
				// Hide the strip when scrolling down, show it again when scrolling up
				if (Math.abs(offset) > 200) {
					if (offset < 0) {
						moveSchoolsStrip(schoolsStrip.getHeight());
					} else {
						moveSchoolsStrip(0);
					}
				}
				// Saved after every state change, so the next comparison measures only the
				// distance scrolled since this one.
				scrollingOffset = recyclerView.computeVerticalScrollOffset();
			}
		});

	}

	private void moveSchoolsStrip(final float pos) {
		// The animation starts from the current translation, so a move that interrupts another
		// continues from where the strip is; a target of 0 puts the strip back in place.
		ValueAnimator posAnim = ValueAnimator.ofFloat(schoolsStrip.getTranslationY(), pos).setDuration(300);
		posAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float p = (float) valueAnimator.getAnimatedValue();
				schoolsStrip.setTranslationY(p);
			}
		});

		posAnim.start();
	}

	private void setOnClickListener(View... views) {
		for (int i = 0; i < views.length; i++) {
			final View view = views[i];
			// The tag is the slot's position, 0 to 2, which the tap handler passes as the index
			// into schools.
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (shouldSelectSchools) {
						Object tag = view.getTag();
						if (tag instanceof Integer) {
							// The progress layout is shown before updateSelectedSchool; an index
							// beyond the list takes its empty branch instead of getUsers.
							progressLayout.setVisibility(View.VISIBLE);
							int id = (int) tag;
							updateSelectedSchool(id, true);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onEmptyUserList() {
	}

	@Override
	protected void onLoad() {
	}

	private void getSchools() {
		int MAX_SCHOOLS = 3;
		List<School> allSchools = SchoolsManager.getInstance().getTopSchools();
		// With five top schools the cap stays 3; with two it becomes 2, so subList never runs past
		// the end.
		if (allSchools.size() <= 3) {
			MAX_SCHOOLS = allSchools.size();
		}
		// subList returns a view backed by the list that getTopSchools returned, not a separate
		// copy.
		schools = allSchools.subList(0, MAX_SCHOOLS);
		if (schools.size() > 0) {
			// Always starts on the first school; isClick is false, so no button analytics event is
			// sent.
			updateSelectedSchool(0, false);
			toggleEmptyState(false);
			shouldSelectSchools = true;
			getView().findViewById(R.id.leaderboard_schools_strip).setVisibility(View.VISIBLE);
		} else {
			firstSchool.setVisibility(View.INVISIBLE);
			secondSchool.setVisibility(View.INVISIBLE);
			thirdSchool.setVisibility(View.INVISIBLE);
			shouldSelectSchools = false;
			toggleEmptyState(true);
			getView().findViewById(R.id.leaderboard_schools_strip).setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TOP_SCHOOL) {
			getSchools();
		}
	}

	private void updateSelectedSchool(int clickedView, boolean isClick) {

		// Returns early when the fragment is detached, because the empty-text lookup and getString
		// need a view and a context.
		if (!isAdded() || getView() == null) {
			return;
		}

		// All three slots are hidden first, and then at most one is shown again, so only the
		// chosen slot is visible.
		firstSchool.setVisibility(View.INVISIBLE);
		secondSchool.setVisibility(View.INVISIBLE);
		thirdSchool.setVisibility(View.INVISIBLE);
		// An index with no school shows a placeholder icon in slots 1 and 2. Index 0 reaches this
		// branch only with an empty list, and then no slot is shown.
		if (clickedView >= schools.size()) {
			toggleEmptyState(true);
			TextView textView = (TextView) getView().findViewById(R.id.leaderboard_empty_school_text);
			if (clickedView == 1) {
				textView.setText(getString(R.string.leaderboard_empty_school,
						getString(R.string.second_short)));
				secondSchool.setImageResource(R.drawable.ic_leaderboard_no_uni);
				secondSchool.setVisibility(View.VISIBLE);
				if (isClick) {
					new AnalyticsEvent("Leaderboard").set("Status", "No School").send();
				}
			} else if (clickedView == 2) {
				textView.setText(getString(R.string.leaderboard_empty_school,
						getString(R.string.third_short)));
				thirdSchool.setImageURI(null);
				thirdSchool.setImageResource(R.drawable.ic_leaderboard_no_uni);
				thirdSchool.setVisibility(View.VISIBLE);
				if (isClick) {
					new AnalyticsEvent("Leaderboard").set("Status", "No School").send();
				}
			}
		} else {
			toggleEmptyState(false);
			// selectedSchool changes only here, and only to an index inside the list, so getUrl
			// reads a school that exists.
			selectedSchool = clickedView;
			titleView.setText(schools.get(clickedView).list_display_name.getValue());
			String image = schools.get(clickedView).logo.getValue();
			if (selectedSchool == 0) {
				firstSchool.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(image)) {
					firstSchool.setImageURI(Uri.parse(image));
				} else {
					firstSchool.setImageURI(null);
				}
				if (isClick) {
					new AnalyticsEvent("Leaderboard").set("Button Type", "First Choice").send();
				}
			} else if (selectedSchool == 1) {
				secondSchool.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(image)) {
					secondSchool.setImageURI(Uri.parse(image));
				} else {
					secondSchool.setImageURI(null);
				}
				if (isClick) {
					new AnalyticsEvent("Leaderboard").set("Button Type", "Second Choice").send();
				}
			} else if (selectedSchool == 2) {
				thirdSchool.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(image)) {
					thirdSchool.setImageURI(Uri.parse(image));
				} else {
					thirdSchool.setImageURI(null);
				}
				if (isClick) {
					new AnalyticsEvent("Leaderboard").set("Button Type", "Third Choice").send();
				}
			}

			// The three podium slots are cleared and the list is hidden before getUsers, so the
			// previous school's ranking is not shown while the new one loads.
			setUserData(topCenterUser, null);
			setUserData(topLeftUser, null);
			setUserData(topRightUser, null);
			leaderRecyclerView.setVisibility(View.GONE);
			getUsers();
		}
	}

	@Override
	protected String getUrl() {
		// The school id comes from its resource_uri, and the query also restricts results to
		// active user-school links.
		return LtgApp.getInstance().getServerUrl() +
				"leaderboard/?schools__in=" + Util.getIdFromUri(schools.get(selectedSchool).resource_uri.getValue()) + "&userschool__is_active=1";
	}
}
