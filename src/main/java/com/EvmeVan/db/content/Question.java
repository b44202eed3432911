/*
 * Describes one question row. It holds text, ordering, status and answer columns; links to its
 * section, passage, question set and primary flashcard; and list links to flashcards and keywords.
 * The nested QuestionTable attaches an LtgServerHandler and, when the
 * ltg_property_have_open_questions boolean resource is set, reports a second resource name beside
 * its own. The enums name question kinds, source types with display strings, answer types and
 * answer symbols.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Question extends DbElement {
	/* Table. */
	public static final QuestionTable table = new QuestionTable();
	public static final DbParcelable<Question> CREATOR = new DbParcelable<Question>(Question.class);
	/**
	 * Declared after table, so getElement sees it already built.
	 */
	public static final Question properties = table.getElement();

	/* Fields. */
	public @DbId DbString resource_uri = new DbString("resource_uri", null);
	/**
	 * Here uuid is marked as a unique index, unlike Program and ProgramRound, where it is a plain
	 * column.
	 */
	public @DbUniqueIndex DbString uuid = new DbString("uuid", null);
	public DbString body = new DbString("body", null);
	public DbInteger source_type = new DbInteger("source_type", null);
	public @DbOrder DbInteger order = new DbInteger("order", null);
	public DbString explanation = new DbString("explanation", null, true);
	public DbInteger estimated_difficulty = new DbInteger("estimated_difficulty", null);
	/**
	 * status carries a filter annotation with the value "6"; QuestionOfTheDay.fixTable also
	 * selects questions whose status equals 6.
	 */
	public @DbFilter(values = "6") DbInteger status = new DbInteger("status", null);
	public DbString preface = new DbString("preface", null);

	/* Relationships. */
	public DbElementProperty<Section> section = new DbElementProperty<Section>(Section.table, "section");
	public DbElementProperty<Passage> passage = new DbElementProperty<Passage>(Passage.table, "passage");
	public DbElementProperty<QuestionSet> question_set = new DbElementProperty<QuestionSet>(QuestionSet.table, "question_set");
	public DbElementProperty<Flashcard> primary_flashcard = new DbElementProperty<Flashcard>(Flashcard.table, "primary_flashcard");
	/**
	 * flashcards and keywords are list properties, while the four relationship properties above
	 * each hold one linked element.
	 */
	public DbListProperty<Flashcard> flashcards = new DbListProperty<Flashcard>(Flashcard.table, "flashcards");
	public DbListProperty<Xray> keywords = new DbListProperty<Xray>(Xray.table, "keywords");

	/* Type and answer fields. */
	public DbInteger type = new DbInteger("type", null);
	public DbString answer = new DbString("answer", null);
	public DbInteger answer_type = new DbInteger("answer_type", null);
	public DbInteger symbol = new DbInteger("symbol", null);


	@Override
	protected List<DbProperty> getProperties()
	{
		// Returns all 19 properties: the nine content columns, then the six relationships, then
		// the four type and answer columns.
		return Arrays.asList(resource_uri, uuid, body, source_type, order, explanation, estimated_difficulty, status, preface,
		                     section, passage, question_set, primary_flashcard, flashcards, keywords, type, answer, answer_type, symbol);
	}


	public static class QuestionTable extends DbTable<Question> {
		/** Constructor. */
		public QuestionTable()
		{
			super(Question.class);

			setServerHandler(new LtgServerHandler<Question>(this));
		}


		/* With open questions enabled, questions also come from the numeric response resource. */
		@Override
		public List<String> getResourceNames()
		{
			// The resource flag is read on every call, so the result follows the current
			// resources. When the flag is false, the base class list is returned as is.
			return LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_have_open_questions) ?
			       Arrays.asList(name, "producenumberresponsequestion") : super.getResourceNames();
		}
	}


	public enum QuestionType {
		MultipleChoiceSelectOne,
		MultipleChoiceSelectOneOrMore,
		SelectInPassage,
		Blank1,
		Blank2,
		Blank3,
		NumericEntry,
		Paired
	}


	public enum SourceType {
		QuestionSet, StandardTest, InitialTest, Club700, BookmarkedQuestion, QuestionOfTheDay, Quiz;

		/**
		 * Only toString is replaced, so name() and valueOf() still use the identifiers;
		 * valueOf("Initial Test") would throw, while valueOf("InitialTest") works.
		 */
		@Override
		public String toString()
		{
			// Each of the seven constants has a case, so the fallback to the constant's own name
			// is reached only by a constant added without one. For example, InitialTest prints as
			// "Initial Test".
			switch (this) {
				case QuestionSet:
					return "Set";
				case StandardTest:
					return "Test";
				case InitialTest:
					return "Initial Test";
				case Club700:
					return "Club 700";
				case BookmarkedQuestion:
					return "Bookmark Question";
				case QuestionOfTheDay:
					return "Question of the Day";
				case Quiz:
					return "Quiz";
			}

			return super.toString();
		}
	}

	public enum AnswerType {
		Discrete, Range, GreaterThen, SmallerThen, Fraction
	}

	public enum AnswerSymbol {
		None, Dollar, Percentage, Degree
	}
}
