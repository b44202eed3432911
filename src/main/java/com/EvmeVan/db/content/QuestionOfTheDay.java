/*
 * Describes one question of the day row, linked to a Question, with a to_show column that the
 * table keeps in step with question status. After table updates that touch questions or these
 * rows, fixTable clears to_show on every row and then sets it again for rows whose question has
 * status 6. getAvailableQuestions picks the rows dated from the user's last reset, or from the
 * user's creation date when there is none, up to today.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class QuestionOfTheDay extends DbElement {
	/* Table. */
	public static final QuestionOfTheDayTable table = new QuestionOfTheDayTable();
	public static final DbParcelable<QuestionOfTheDay> CREATOR = new DbParcelable<QuestionOfTheDay>(QuestionOfTheDay.class);
	public static final QuestionOfTheDay properties = table.getElement();

	/* Fields. */
	public @DbId DbString resource_uri = new DbString("resource_uri", null);
	public DbString intro = new DbString("intro", null);
	public @DbOrder DbString date = new DbString("date", null);
	public DbString uuid = new DbString("uuid", null);
	/**
	 * The filter annotation on the value true pairs with fixTable, which recomputes this column.
	 */
	public @DbFilter(values = "true") @DbVersion(version = 70_33) DbBoolean toShow = new DbBoolean(true, "to_show", true);

	/* Relationships. */
	public @DbCascadeDelete @DbIndex DbElementProperty<Question> question = new DbElementProperty<Question>(Question.table, "question", "pnr_question");


	@Override
	protected List<DbProperty> getProperties()
	{
		return Arrays.asList(resource_uri, intro, date, uuid, toShow, question);
	}


	public static class QuestionOfTheDayTable extends DbTable<QuestionOfTheDay> {
		/** Constructor. */
		public QuestionOfTheDayTable()
		{
			super(QuestionOfTheDay.class);

			setServerHandler(new LtgServerHandler<QuestionOfTheDay>(this));
		}


		@Override
		public void fixTable(List<DbTable> updatedTables, @NonNull SQLiteDatabase database)
		{
			super.fixTable(updatedTables, database);

			// Runs only when the question table or this table is among the updated ones, since
			// to_show depends on both; other updates leave the flag as it is.
			if (updatedTables.contains(Question.table) || updatedTables.contains(QuestionOfTheDay.table)) {
				/* Fix to_show flag: only rows whose question has status 6 are shown. */
				ContentValues values = new ContentValues();
				values.put(properties.toShow.getName(), false);
				// First clears to_show on every row, with no where clause, so rows whose question
				// no longer has status 6 end up false. Running the second update first would leave
				// every row false.
				database.update(name, values, null, null);

				// Reuses values; putting the same key again overwrites false with true.
				values.put(properties.toShow.getName(), true);
				String fieldResourceUri = Question.properties.resource_uri.getName();
				String fieldStatus = Question.properties.status.getName();
				String fieldQuestion = properties.question.getName();
				// Sets true only for rows whose question column matches the resource_uri of a
				// question with a non-null, non-empty status equal to 6. For example, a row
				// pointing to a status-6 question becomes true, while one pointing to a status-3
				// question, or to no stored question, stays false.
				database.update(name, values, fieldQuestion + " in (select " + fieldResourceUri +
				                              " from " + Question.table.name + " where " + fieldStatus + " is not null and " +
				                              fieldStatus + " is not \'\' and " + fieldStatus + " = 6)", null);
			}
		}


		public List<QuestionOfTheDay> getAvailableQuestions()
		{
			// A missing reset date falls back to the user's creation date; if both are null, the
			// method returns an empty list.
			String date = UserLog.table.getLastResetDate();
			if (date == null) {
				User user = User.singleton.get();
				date = user.creation_date.getValue();
			}

			List<QuestionOfTheDay> qotds;
			if (date != null) {
				// Keeps the part before "T", turning a timestamp shaped like yyyy-MM-ddThh:mm:ss
				// into yyyy-MM-dd so it compares with today's string.
				date = date.split("T")[0];
				// Locale.US keeps the digits ASCII so the text matches stored dates, and Calendar
				// takes today from the default time zone.
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

				// Compares date strings as text, with both ends inclusive. yyyy-MM-dd text sorts
				// in the same order as the dates it holds.
				String query = "select * from "+ table + " where " + properties.date + " >= '" + date + "' and " + properties.date + " <= '" + today + "'";
				qotds = getByQuery(query, null);
			} else {
				qotds = new ArrayList<QuestionOfTheDay>();
			}

			return qotds;
		}
	}
}
