/*
 * After downloaded user-log rows are merged, clears the activity, bookmark and points rows that
 * the latest user-log reset has made stale. Each listed table loses rows whose client-creation
 * date is missing, empty or not later than the reset date, using one shared SQL condition. User
 * action activities are limited to certificate and assessment-test actions, and points audits to
 * activity-related points events. Points and user progress are then rebuilt from the rows that
 * remain.
 */
package com.EvmeVan.db.serverhandlers;

import android.database.DatabaseUtils;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserLog;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserProgress;

import java.util.Arrays;
import java.util.List;

public class LtgServerUserLogHandler extends LtgServerHandler<DbElement> {

	public LtgServerUserLogHandler(DbTable<? extends DbElement> table) {
		super(table);
	}

	/**
	 * If a user's UserLog was reset on the server, need to remove ALL local logs with a date earlier than the latest UserLog reset date
	 */
	@Override
	protected void updateLocalTable(ServerRequest.DownloadResults downloadResults) {
		super.updateLocalTable(downloadResults);

		// now check to see if the user-log has been reset and if there are any earlier records that should (also) be deleted
		String lastUserLogResetDate = UserLog.table.getLastResetDate();
		// With no reset date, nothing else is removed and points and progress are not recomputed.
		if (lastUserLogResetDate != null) {
			// The date needs at least 23 characters, or substring throws.
			lastUserLogResetDate = lastUserLogResetDate.substring(0, 23); // Formatted date needs to be milliseconds only
			// %1$s reuses the single argument three times, and any % in the escaped date is
			// doubled so String.format keeps it as text. For a column c and reset date d the
			// condition reads: c is null or c = '' or c <= 'd', so undated rows are removed as
			// well.
			String queryFormat = "%1$s is null or %1$s = '' or %1$s <= " + DatabaseUtils.sqlEscapeString(lastUserLogResetDate).replace("%", "%%");
			Attempt.table.removeByQuery(String.format(queryFormat, Attempt.properties.client_creation_date));
			UserLessonActivity.table.removeByQuery(String.format(queryFormat, UserLessonActivity.properties.client_creation_date));
			UserQuestionSetActivity.table.removeByQuery(String.format(queryFormat, UserQuestionSetActivity.properties.clientCreationDate));
			UserFlashcardSetActivity.table.removeByQuery(String.format(queryFormat, UserFlashcardSetActivity.properties.clientCreationDate));
			UserQuizActivity.table.removeByQuery(String.format(queryFormat, UserQuizActivity.properties.client_creation_date));
			BookmarkedQuestion.table.removeByQuery(String.format(queryFormat, BookmarkedQuestion.properties.client_creation_date));
			BookmarkedFlashcard.table.removeByQuery(String.format(queryFormat, BookmarkedFlashcard.properties.client_creation_date));

			// user action activities
			List<Action> certificateAndTestActions = Action.table.getBy(Action.properties.type,
					Arrays.asList(Action.ActionType.AssessmentTest.ordinal(), Action.ActionType.Certificate.ordinal()));
			// Actions are matched by the ordinals of the AssessmentTest and Certificate types;
			// when none are found, no user action activity is removed.
			if (certificateAndTestActions.size() > 0) {
				String userActionActivityDeleteQuery = UserActionActivity.properties.action + " in (";
				for (Action certificateAndTestAction : certificateAndTestActions) {
					userActionActivityDeleteQuery += DatabaseUtils.sqlEscapeString(String.valueOf(certificateAndTestAction.resource_uri.getValue())) + ",";
				}
				// The trailing comma is cut before the list is closed; for two actions with uris a
				// and b the query reads: action column in ('a','b') and (date condition).
				userActionActivityDeleteQuery = userActionActivityDeleteQuery.substring(0, userActionActivityDeleteQuery.length() - 1) + ") and ("
						+ String.format(queryFormat, UserLessonActivity.properties.client_creation_date) + ")";
				UserActionActivity.table.removeByQuery(userActionActivityDeleteQuery);
			}

			// Collects the points events for completed, redone or reviewed activities,
			// correct-answer levels and pace bonuses, matched by the ordinal of each event type.
			List<PointsEvent> activityEvents = PointsEvent.table.getIds().getBy(PointsEvent.properties.event, Arrays.asList(
					PointsEvent.PointsEvents.QUESTIONS_COMPLETED.ordinal(),
					PointsEvent.PointsEvents.QUESTIONS_REDONE.ordinal(),
					PointsEvent.PointsEvents.FINISHED_PRACTICE.ordinal(),
					PointsEvent.PointsEvents.PRACTICE_REDONE.ordinal(),
					PointsEvent.PointsEvents.FINISHED_LESSON_SET.ordinal(),

					PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW.ordinal(),
					PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW_REDONE.ordinal(),
					PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM.ordinal(),
					PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM_REDONE.ordinal(),
					PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH.ordinal(),
					PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH_REDONE.ordinal(),

					PointsEvent.PointsEvents.PACE_BONUS.ordinal(),
					PointsEvent.PointsEvents.PACE_BONUS_REDO.ordinal(),
					PointsEvent.PointsEvents.EXTRA_PACE_BONUS.ordinal(),
					PointsEvent.PointsEvents.EXTRA_PACE_BONUS_REDO.ordinal(),
					PointsEvent.PointsEvents.SUPER_PACE_BONUS.ordinal(),
					PointsEvent.PointsEvents.SUPER_PACE_BONUS_REDO.ordinal(),
					PointsEvent.PointsEvents.FINISHED_TEST.ordinal(),
					PointsEvent.PointsEvents.TEST_REDONE.ordinal(),

					PointsEvent.PointsEvents.SET_QUESTIONS_REVIEWED.ordinal(),
					PointsEvent.PointsEvents.QUESTIONS_REVIEWED.ordinal(),
					PointsEvent.PointsEvents.FLASHCARDS_STUDIED.ordinal(),
					PointsEvent.PointsEvents.FINISHED_FLASHCARD.ordinal())
			);
			// Points audits whose event is one of these uris and whose creation date meets the
			// reset condition are removed.
			String pointsAuditDeleteQuery = PointsAudit.properties.event + " in (";
			for (PointsEvent activityEvent : activityEvents) {
				pointsAuditDeleteQuery += DatabaseUtils.sqlEscapeString(String.valueOf(activityEvent.resource_uri.getValue())) + ",";
			}
			if (!activityEvents.isEmpty())
				pointsAuditDeleteQuery = pointsAuditDeleteQuery.substring(0, pointsAuditDeleteQuery.length() - 1);
			pointsAuditDeleteQuery += ") and (" + String.format(queryFormat, PointsAudit.properties.client_creation_date) + ")";
			PointsAudit.table.removeByQuery(pointsAuditDeleteQuery);
			// Points are recomputed, and progress is cleared and rebuilt after the deletions.
			PointsSystem pointsSystem = PointsSystem.getInstance();
			pointsSystem.update();
			UserProgress.clear();
			UserProgress.getInstance().update();
		}
	}
}
