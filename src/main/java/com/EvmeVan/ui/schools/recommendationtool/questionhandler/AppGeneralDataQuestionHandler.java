/*
 * Base for questions whose possible answers are AppGeneralData rows of one type. initData loads
 * those rows, ordered by their order column and then by the title in the user's language. It also
 * loads the user's active UserExtraInfo records for that type, then derives the titles, the focus,
 * sticky and switch positions, and the positions already answered. fillData picks an adapter by
 * view class, setAnswer takes the adapter's selection and forwards to the subclass's poster, and
 * save rewrites the user's records on a background thread. initData must run before fillData,
 * setAnswer or save, since they all read answersList.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.ui.schools.recommendationtool.GpaQuestionView;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.Util;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.AutoCompleteQuestionView;
import com.pelvonia.questionnaireview.questions.ButtonsQuestionView;
import com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView;
import com.pelvonia.questionnaireview.questions.PickerQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AppGeneralDataQuestionHandler implements QuestionHandler {

	/**
	 * Every position in givenAnswers, focusValue, stickyValue and switchValue indexes into this
	 * list.
	 */
	public List<AppGeneralData> answersList;
	/**
	 * Replaced by the list the adapter returns on each setAnswer, not merged into it.
	 */
	public List<Integer> givenAnswers = new ArrayList<>();

	/**
	 * Active records at initData time, used only to mark answers already given.
	 */
	protected List<UserExtraInfo> prevAnswers;


	private List<String> answersTitles;
	protected AppGeneralData.GeneralDataType generalDataType;
	/**
	 * Stays -1 when no row code equals stickyAnswer.
	 */
	public int stickyValue = -1;

	private String focusAnswer;
	private String stickyAnswer;
	private String switchAnswer;

	/**
	 * Defaults to the first row when no code matches focusAnswer.
	 */
	private int focusValue = 0;
	protected int switchValue = -1;
	/**
	 * Defaults to 1; fillData raises it to the row count for check-box views.
	 */
	protected int maxSelectableAnswers = 1;

	protected AppGeneralDataQuestionHandler(final Builder builder) {
		this.generalDataType = builder.generalDataType;
		this.focusAnswer = builder.focusValue;
		this.stickyAnswer = builder.stickyValue;
		this.switchAnswer = builder.switchValue;
		this.maxSelectableAnswers = builder.maxSelectableAnswers;
	}

	/**
	 * Gets from the DB the possible answers in this question
	 */
	protected List<AppGeneralData> initAnswerList() {
		// The type is matched by enum ordinal, so reordering GeneralDataType constants changes
		// which rows are returned.
		return AppGeneralData.table.addOrderList(getOrderProperties()).getBy(AppGeneralData.properties.type,
				generalDataType.ordinal());
	}

	/**
	 * Builds the titles shown to the user, finds the focus, sticky and switch answers
	 * and marks the answers the user already gave
	 */
	protected void updateAnswerTitles() {
		answersTitles = new ArrayList<>();
		// Cleared so that repeated calls do not add duplicate positions.
		givenAnswers.clear();
		for (int i = 0; i < answersList.size(); i++) {
			AppGeneralData answer = answersList.get(i);
			// Only the row code is lower-cased, so a focus value matches only when given in lower
			// case: code "US" matches "us" but not "US". Sticky and switch compare exactly. If
			// several rows match, the last one wins.
			if (!TextUtils.isEmpty(focusAnswer) && !TextUtils.isEmpty(answersList.get(i).code.getValue()) && answer.code
					.getValue().toLowerCase().equals(focusAnswer)) {
				focusValue = i;
			}

			if (!TextUtils.isEmpty(stickyAnswer) && !TextUtils.isEmpty(answersList.get(i).code.getValue()) && answer.code
					.getValue().equals(stickyAnswer)) {
				stickyValue = i;
			}

			if (!TextUtils.isEmpty(switchAnswer) && !TextUtils.isEmpty(answersList.get(i).code.getValue()) && answer.code
					.getValue().equals(switchAnswer)) {
				switchValue = i;
			}

			answersTitles.add(answer.getTitle());
			// A row counts as answered when any previous record's item has the same id.
			if (isUserAnswered(answer)) {
				givenAnswers.add(i);
			}
		}
	}

	@Override
	public void initData() {
		this.answersList = initAnswerList();
		this.prevAnswers = getUserAnswers(true);
		updateAnswerTitles();
	}

	private boolean isUserAnswered(AppGeneralData appGeneralData) {
		boolean result = false;
		// Linear scan per row; an empty prevAnswers marks nothing as given.
		for (UserExtraInfo userExtraInfo : prevAnswers) {
			if (userExtraInfo.info_item.get().getId().getValue().equals(appGeneralData.getId().getValue())) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void fillData(final AbsQuestionView questionView) {
		// With no rows loaded the view is left without an adapter.
		if (answersList.size() <= 0) {
			Log.e("Ready4", generalDataType.name() + " is not loaded");
			return;
		}

		if (questionView instanceof GpaQuestionView) {
			GpaQuestionView gpaPickerQuestionView = (GpaQuestionView) questionView;
			// The GPA view gets the full rows and the first given position, or -1 when nothing is
			// given.
			gpaPickerQuestionView.setAnswers(answersList, givenAnswers.size() > 0 ? givenAnswers.get(0) : -1);
		} else if (questionView instanceof CheckBoxesQuestionView) {
			// The limit becomes the number of rows, e.g. 7 rows allow up to 7 ticks, and the field
			// keeps this value afterwards.
			maxSelectableAnswers = answersTitles.size();

			CheckBoxesQuestionView checkBoxesQuestionView = (CheckBoxesQuestionView) questionView;
			ListQuestionAdapter adapter = new ListQuestionAdapter(checkBoxesQuestionView, answersTitles,
					maxSelectableAnswers, focusValue, Collections.singletonList(stickyValue), switchValue);
			adapter.setGivenAnswers(givenAnswers);
			checkBoxesQuestionView.setQuestionAdapter(adapter);
		} else if (questionView instanceof ButtonsQuestionView) {
			SimpleQuestionAdapter<ButtonsQuestionView> adapter = new SimpleQuestionAdapter<>(
					(ButtonsQuestionView) questionView, answersTitles, maxSelectableAnswers);
			adapter.setGivenAnswers(givenAnswers);
			questionView.setQuestionAdapter(adapter);
		} else if (questionView instanceof AutoCompleteQuestionView) {
			AutoCompleteQuestionView autoCompleteQuestionView = (AutoCompleteQuestionView) questionView;
			// The adapter is attached first; the text then shows the title of the first given
			// answer, if any.
			ListQuestionAdapter adapter = new ListQuestionAdapter((AutoCompleteQuestionView) questionView, answersTitles,
					maxSelectableAnswers, focusValue, Collections.singletonList(stickyValue), switchValue);
			autoCompleteQuestionView.setQuestionAdapter(adapter);
			if (givenAnswers.size() > 0) {
				adapter.setGivenAnswers(givenAnswers);
				autoCompleteQuestionView.setText(answersList.get(givenAnswers.get(0)).getTitle());
			}
		}

		// Not chained to the branches above, so a view that matches one of them and is also a
		// PickerQuestionView gets this adapter last.
		if (questionView instanceof PickerQuestionView) {
			PickerQuestionView pickerQuestionView = (PickerQuestionView) questionView;
			ListQuestionAdapter adapter = new ListQuestionAdapter(pickerQuestionView, answersTitles, maxSelectableAnswers,
					focusValue, Collections.singletonList(stickyValue), switchValue);
			pickerQuestionView.setQuestionAdapter(adapter);
			if (givenAnswers.size() > 0) {
				adapter.setGivenAnswers(givenAnswers);
				pickerQuestionView.setText(answersList.get(givenAnswers.get(0)).getTitle());
			} else {
				// Clears leftover text when nothing has been answered.
				pickerQuestionView.setText(null);
			}
		}
	}

	@Override
	public void save() {
		// save returns before the write finishes. The thread reads answersList and givenAnswers
		// when it runs, so it sees changes made to them meanwhile.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// false fetches both active and inactive records of this type, so earlier answers
				// can be reactivated instead of duplicated.
				List<UserExtraInfo> prevRecords = getUserAnswers(false);
				for (UserExtraInfo userExtraInfo : prevRecords) {
					// Every earlier record is first marked inactive, so deselected answers end up
					// inactive.
					userExtraInfo.is_active.set(false);
					userExtraInfo.client_creation_date.set(Util.getUtcDate());
					userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
				}

				for (int i = 0; i < givenAnswers.size(); i++) {
					AppGeneralData currentAnswer = answersList.get(givenAnswers.get(i));
					boolean hadAnswer = false;
					if (prevRecords.size() > 0) {
						for (UserExtraInfo userExtraInfo : prevRecords) {
							// A match is made on the stored item value against the answer's id
							// string; a matching record is reactivated and saved at once.
							if (userExtraInfo.info_item.getValue().equals(currentAnswer.getId().getStringValue())) {
								hadAnswer = true;
								userExtraInfo.is_active.set(true);
								userExtraInfo.client_creation_date.set(Util.getUtcDate());
								userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
								UserExtraInfo.table.save(userExtraInfo);
							}
						}
					}

					// An answer with no earlier record gets a new active record.
					if (!hadAnswer) {
						UserExtraInfo userExtraInfo = new UserExtraInfo();
						userExtraInfo.info_item.setElement(currentAnswer);
						userExtraInfo.is_active.set(true);
						userExtraInfo.client_creation_date.set(Util.getUtcDate());
						userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
						UserExtraInfo.table.add(userExtraInfo);
					}
				}
				// Saves every earlier record, including those left inactive, then flushes the
				// table.
				UserExtraInfo.table.save(prevRecords);
				UserExtraInfo.table.flush();
			}
		}).start();


	}

	@Override
	public boolean isFinished() {
		// Finished as soon as one answer is selected.
		return givenAnswers.size() > 0;
	}

	public List<AppGeneralData> getPossibleAnswers() {
		return answersList;
	}

	public List<UserExtraInfo> getUserAnswers(boolean activeOnly, AppGeneralData.GeneralDataType givenGeneralDataType) {
		// %s becomes "userextrainfo.is_active = 1 AND " when activeOnly is true, and nothing
		// otherwise. The type ordinal is bound as the single query parameter.
		String query = "SELECT userextrainfo.* FROM userextrainfo LEFT JOIN appgeneraldata WHERE %s " +
				"userextrainfo.info_item = appgeneraldata.resource_uri AND appgeneraldata.type = ?";
		return UserExtraInfo.table.getElementsByQuery(String.format(query, !activeOnly ? "" : "userextrainfo.is_active = 1 AND "),
				Collections.singletonList(String.valueOf(givenGeneralDataType.ordinal())));
	}

	public List<UserExtraInfo> getUserAnswers(boolean activeOnly) {
		return getUserAnswers(activeOnly, this.generalDataType);
	}


	/**
	 * The order column comes first, with ties broken by title in the user's language. Any language
	 * other than the two Chinese variants uses the English title.
	 */
	protected List<Pair<DbElement.DbProperty, Boolean>> getOrderProperties() {
		User.Language language = UserInfo.getInstance().getLanguage();
		List<Pair<DbElement.DbProperty, Boolean>> orderProperties = new ArrayList<>();
		AppGeneralData appProps = AppGeneralData.properties;
		orderProperties.add(new Pair<DbElement.DbProperty, Boolean>(appProps.order, false));
		if (language == User.Language.SIMPLIFIED_CHINESE) {
			orderProperties.add(new Pair<DbElement.DbProperty, Boolean>(appProps.title_simplified_chinese, false));
		} else if (language == User.Language.TRADITIONAL_CHINESE) {
			orderProperties.add(new Pair<DbElement.DbProperty, Boolean>(appProps.title_traditional_chinese, false));
		} else {
			orderProperties.add(new Pair<DbElement.DbProperty, Boolean>(appProps.title_english, false));
		}
		return orderProperties;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// An adapter of any other class leaves givenAnswers unchanged, but the poster is still
		// notified.
		if (answerEvent.getQuestionAdapter() instanceof SimpleQuestionAdapter) {
			this.givenAnswers = ((SimpleQuestionAdapter) answerEvent.getQuestionAdapter()).getGivenAnswers();
		} else if (answerEvent.getQuestionAdapter() instanceof ListQuestionAdapter) {
			this.givenAnswers = ((ListQuestionAdapter) answerEvent.getQuestionAdapter()).getGivenAnswers();
		}
		getAnswerPoster().onAnswerUpdated(answerEvent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor field by field.
		dest.writeTypedList(answersList);
		dest.writeTypedList(prevAnswers);
		dest.writeStringList(answersTitles);
		// A null type is written as -1 and read back as null.
		dest.writeInt(this.generalDataType == null ? -1 : this.generalDataType.ordinal());
		dest.writeInt(this.focusValue);
		dest.writeInt(this.stickyValue);
		dest.writeInt(this.switchValue);
		dest.writeString(this.focusAnswer);
		dest.writeString(this.stickyAnswer);
		dest.writeString(this.switchAnswer);
		dest.writeInt(this.maxSelectableAnswers);
		dest.writeList(this.givenAnswers);
	}

	protected AppGeneralDataQuestionHandler(Parcel in) {
		this.answersList = in.createTypedArrayList(AppGeneralData.CREATOR);
		this.prevAnswers = in.createTypedArrayList(UserExtraInfo.CREATOR);
		this.answersTitles = in.createStringArrayList();
		int tmpGeneralDataType = in.readInt();
		this.generalDataType = tmpGeneralDataType == -1 ? null : Util.getEnumValue(AppGeneralData.GeneralDataType.class,
				tmpGeneralDataType);
		this.focusValue = in.readInt();
		this.stickyValue = in.readInt();
		this.switchValue = in.readInt();
		this.focusAnswer = in.readString();
		this.stickyAnswer = in.readString();
		this.switchAnswer = in.readString();
		this.maxSelectableAnswers = in.readInt();
		// readList fills an existing list, so a fresh one is created first.
		this.givenAnswers = new ArrayList<>();
		in.readList(this.givenAnswers, Integer.class.getClassLoader());
	}

	/**
	 * The self type T lets chained calls return the subclass builder; each setter casts this to T
	 * unchecked.
	 */
	public abstract static class Builder<T extends Builder> {
		private int maxSelectableAnswers = 1;
		private AppGeneralData.GeneralDataType generalDataType;

		private String focusValue;
		private String stickyValue;
		private String switchValue;

		/**
		 * The data type is required; focus, sticky and switch values are optional, and the limit
		 * defaults to 1.
		 */
		public Builder(AppGeneralData.GeneralDataType generalDataType) {
			super();
			this.generalDataType = generalDataType;
		}

		public T withFocusValue(String focusValue) {
			this.focusValue = focusValue;
			return (T) this;
		}

		public T withStickyValue(String stickyValue) {
			this.stickyValue = stickyValue;
			return (T) this;
		}

		public T withMaxSelectableAnswers(int maxSelectableAnswers) {
			this.maxSelectableAnswers = maxSelectableAnswers;
			return (T) this;
		}

		public T withSwitchValue(String switchValue) {
			this.switchValue = switchValue;
			return (T) this;
		}
	}
}
