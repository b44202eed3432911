/*
 * Holds settings rows per section and question type, and a lookup that finds the row for a given
 * section and type. The four get overloads reduce an Attempt, a Question or a Section to a section
 * string and an int type, then call the string version. That version fills the shared static map
 * from every row of the table whenever it finds the map empty, and otherwise answers from the map.
 * QuestionInstruction maps nine positions of the instructions array to titles, while
 * CalculatorDisplayType only lists constants.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.user.Attempt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QuestionMeta extends DbElement {
	/* Table. */
	public static final QuestionMetaTable table = new QuestionMetaTable();
	public static final DbParcelable<QuestionMeta> CREATOR = new DbParcelable<QuestionMeta>(QuestionMeta.class);
	public static final QuestionMeta properties = table.getElement();

	/**
	 * The outer key is each row's section string from getStringValue(), and the inner key is its
	 * type value. The map is shared by all callers and filled only inside get(String, int).
	 */
	public static HashMap<String, HashMap<Integer, QuestionMeta>> fromSectionAndTypeToMeta = new HashMap<String, HashMap<Integer, QuestionMeta>>();

	/* Fields. */
	public @DbId DbString resource_uri = new DbString("resource_uri", null);
	public DbInteger duration = new DbInteger("duration", null);
	public DbInteger max_selectable_answers = new DbInteger("max_selectable_answers", null);
	public DbInteger instruction = new DbInteger("instruction", null);
	public DbInteger type = new DbInteger("type", null);
	public DbInteger calculator_display = new DbInteger("calculator_display", null);

	/* Relationships. */
	public DbElementProperty<Section> section = new DbElementProperty<Section>(Section.table, "section");

	/** Get the meta of a question from the meta table, results are cached. */
	public static QuestionMeta get(Attempt attempt)
	{
		// Uses attempt.section.getId() as the key string, which must equal the section string
		// stored on the meta rows for a hit.
		return get(attempt.section.getId(), attempt.questionType.getValue());
	}


	/** Get the meta of a question from the meta table, results are cached. */
	public static QuestionMeta get(Question question)
	{
		// Keys by the same forms the map is built from, the section link string and the type
		// value, so a question whose section has meta rows finds them.
		return get(question.section.getStringValue(), question.type.getValue());
	}


	/** Get the meta of a question from the meta table, results are cached. */
	public static QuestionMeta get(Section section, int question_type)
	{
		// Uses the section's id value as the key, which must equal the string form of section on
		// the meta rows for a hit.
		return get(section.getIdValue(), question_type);
	}


	/** Get the meta of a question from the meta table, results are cached. */
	public static QuestionMeta get(String section_uri, int question_type)
	{
		// The cache is built only when the map is empty. If the table returns no rows, the map
		// stays empty and the next call reads the table again; once the map is filled, this method
		// answers from it without reading the table.
		if (fromSectionAndTypeToMeta.isEmpty()) {
			List<QuestionMeta> metas = table.getAll();

			for (QuestionMeta qm : metas) {
				// Example: rows (A, 2), (A, 5) and (B, 2) give {A: {2, 5}, B: {2}}. A second row
				// with the same section and type replaces the first, so the one later in getAll
				// order wins.
				HashMap<Integer, QuestionMeta> metaMap = fromSectionAndTypeToMeta.get(qm.section.getStringValue());
				if (metaMap == null) metaMap = new HashMap<Integer, QuestionMeta>();
				metaMap.put(qm.type.getValue(), qm);
				// Putting the inner map back matters only when it was just created; for an
				// existing map it stores the same object again.
				fromSectionAndTypeToMeta.put(qm.section.getStringValue(), metaMap);
			}
		}

		// An unknown section_uri returns null. A known section with an unknown
		// type returns null.
		HashMap<Integer, QuestionMeta> sectionMetas = fromSectionAndTypeToMeta.get(section_uri);
		if (sectionMetas == null) return null;
		return sectionMetas.get(question_type);
	}


	@Override
	protected List<DbProperty> getProperties()
	{
		// Lists all six columns and the section link; the static cache map is not a property.
		return Arrays.asList(resource_uri, duration, max_selectable_answers, instruction, type, calculator_display, section);
	}


	public static class QuestionMetaTable extends DbTable<QuestionMeta> {
		/** Constructor. */
		public QuestionMetaTable()
		{
			super(QuestionMeta.class);

			setServerHandler(new LtgServerHandler<QuestionMeta>(this));
		}
	}

	public enum QuestionInstruction {
		/**
		 * Instruction1 to Instruction9 take entries 0 to 8, so the instructions array needs at
		 * least nine entries when this enum is first initialized.
		 */
		Instruction1(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[0]),
		Instruction2(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[1]),
		Instruction3(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[2]),
		Instruction4(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[3]),
		Instruction5(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[4]),
		Instruction6(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[5]),
		Instruction7(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[6]),
		Instruction8(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[7]),
		Instruction9(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[8]);

		private String title;

		QuestionInstruction(String title)
		{
			this.title = title;
		}

		public String getTitle()
		{
			return title;
		}

	}

	public enum CalculatorDisplayType {
		Hidden, Visible, Disabled
	}
}
