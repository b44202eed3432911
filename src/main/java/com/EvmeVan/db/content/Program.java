/*
 * Describes one program row for the local database. Each public field is a typed column property,
 * school links to a School row, and getProperties hands the full list of columns to the DbElement
 * base. The nested ProgramTable is the table object, and its constructor attaches an
 * LtgServerHandler built on that table, so the static table, CREATOR and properties instances are
 * shared by every caller. Four enums turn fixed positions in string arrays, or single string
 * resources, into display titles that are read from the application's resources when each enum
 * class is first initialized. The remaining three enums only declare constants.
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

public class Program extends DbElement {
	/* Table. */
	public static final ProgramTable table = new ProgramTable();
	/**
	 * Named CREATOR, the static field Android's Parcelable mechanism looks up, and bound to
	 * Program.class.
	 */
	public static final DbParcelable<Program> CREATOR = new DbParcelable<Program>(Program.class);
	/**
	 * Must stay below table, because static fields initialize in textual order. Here table is
	 * already built when getElement is called; moved above it, this line would call getElement on
	 * null.
	 */
	public static final Program properties = table.getElement();

	/* Fields. */
	public @DbId DbString resource_uri = new DbString("resource_uri", null);
	public DbString uuid = new DbString("uuid", null);
	public DbString name = new DbString("name", null);
	public DbString admission_email = new DbString("admission_email", null);
	public DbString phone_number = new DbString("phone_number", null);
	public DbString location = new DbString("location", null);
	public DbString website_url = new DbString("website_url", null);
	public DbInteger degree = new DbInteger("degree", null);
	public @DbIndex DbInteger type = new DbInteger("type", null);
	public @DbIndex DbInteger delivery_format = new DbInteger("delivery_format", null);
	public DbInteger length = new DbInteger("length", null);
	public DbString overview = new DbString("overview", null);
	public DbString video_url = new DbString("video_url", null);
	public DbString areas_of_study = new DbString("areas_of_study", null);
	public DbString additional_areas_of_study = new DbString("additional_areas_of_study", null);
	public DbInteger median_score = new DbInteger("median_score", null);
	public @DbIndex DbBoolean is_financial_aid = new DbBoolean("is_financial_aid", null);
	public DbBoolean is_joint_degree = new DbBoolean("is_joint_degree", null);
	public DbInteger tuition = new DbInteger("tuition", null);
	public DbInteger in_state_tuition = new DbInteger("in_state_tuition", null);
	public DbInteger acceptance_rate = new DbInteger("acceptance_rate", null);
	public DbString score_range = new DbString("score_range", null);
	public DbInteger work_experience = new DbInteger("work_experience", null);
	public @DbIndex DbInteger minimum_work_experience = new DbInteger("minimum_work_experience", null);
	public DbInteger average_work_experience = new DbInteger("average_work_experience", null);
	public DbInteger class_size = new DbInteger("class_size", null);
	public DbBoolean is_rolling = new DbBoolean("is_rolling", null);
	public @DbOrder DbInteger order = new DbInteger("order", null);

	/* Relationships. */
	public @DbIndex DbElementProperty<School> school = new DbElementProperty<School>(School.table, "school");


	@Override
	protected List<DbProperty> getProperties()
	{
		// Returns all 28 column fields plus the school relationship, in declaration order. A
		// property declared above but left out of this list is not among those the base class gets
		// from here, and the list from Arrays.asList is fixed-size, so callers can't add or remove
		// entries.
		return Arrays.asList(resource_uri, uuid, name, admission_email, phone_number, location, website_url, degree, type, delivery_format,
		                     length, overview, video_url, areas_of_study, additional_areas_of_study, median_score, is_financial_aid, is_joint_degree,
		                     tuition, in_state_tuition, acceptance_rate, score_range, work_experience, minimum_work_experience, average_work_experience,
		                     class_size, is_rolling, order, school);
	}


	public static class ProgramTable extends DbTable<Program> {
		/** Constructor. */
		public ProgramTable()
		{
			super(Program.class);

			// Each ProgramTable gets its own LtgServerHandler, built with a reference to that
			// table; the one instance in use lives in Program.table.
			setServerHandler(new LtgServerHandler<Program>(this));
		}
	}

	public enum WorkExperience {
		/**
		 * The constants are built when WorkExperience is first initialized. Each fetches the
		 * work_experience array again and takes the entry at its own position, 0 to 2, so the
		 * array needs at least three entries or initialization fails with an index error.
		 * LtgApp.getInstance() must already return the app at that point.
		 */
		NotRequiredNoRecommendation(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[0]),
		Recommended(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[1]),
		Required(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[2]);

		private String title;

		WorkExperience(String title)
		{
			this.title = title;
		}

		/**
		 * The title is captured once, at initialization, so a later change in resources such as a
		 * new locale is not reflected here.
		 */
		public String getTitle()
		{
			return title;
		}

	}

	public enum AcceptanceRate {
		/**
		 * Value1 to Value14 take entries 0 to 13 of acceptance_rate, so that array needs at least
		 * 14 entries; for example, Value5 holds entry 4.
		 */
		Value1(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[0]),
		Value2(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[1]),
		Value3(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[2]),
		Value4(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[3]),
		Value5(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[4]),
		Value6(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[5]),
		Value7(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[6]),
		Value8(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[7]),
		Value9(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[8]),
		Value10(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[9]),
		Value11(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[10]),
		Value12(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[11]),
		Value13(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[12]),
		Value14(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[13]);

		private String title;

		AcceptanceRate(String title)
		{
			this.title = title;
		}

		public String getTitle()
		{
			return title;
		}
	}

	public enum Tuition {
		/**
		 * Value1 to Value20 take entries 0 to 19 of tuition_values, so Valuen holds entry n-1 (for
		 * example, Value20 holds entry 19), and the array needs at least 20 entries.
		 */
		Value1(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[0]),
		Value2(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[1]),
		Value3(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[2]),
		Value4(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[3]),
		Value5(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[4]),
		Value6(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[5]),
		Value7(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[6]),
		Value8(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[7]),
		Value9(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[8]),
		Value10(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[9]),
		Value11(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[10]),
		Value12(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[11]),
		Value13(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[12]),
		Value14(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[13]),
		Value15(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[14]),
		Value16(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[15]),
		Value17(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[16]),
		Value18(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[17]),
		Value19(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[18]),
		Value20(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[19]);

		private String title;

		Tuition(String title)
		{
			this.title = title;
		}

		public String getTitle()
		{
			return title;
		}
	}

	public enum ProgramLength {
		/**
		 * Unlike the array-backed enums, each constant reads its own string resource by id, so
		 * there is no index to keep in range.
		 */
		SHORT(LtgApp.getInstance().getString(R.string.program_length_short)),
		MEDIUM(LtgApp.getInstance().getString(R.string.program_length_meduim)),
		LONG(LtgApp.getInstance().getString(R.string.program_length_long));

		private String title;

		ProgramLength(String title)
		{
			this.title = title;
		}

		public String getTitle()
		{
			return title;
		}
	}

	/**
	 * These three enums look up no resources, so unlike the enums above they can be used before
	 * the application instance exists.
	 */
	public enum ProgramDeliveryFormat {
		Classroom, Online, Hybrid
	}

	public enum ProgramType {
		FullTime, PartTime, PartTimeEvening, PartTimeWeekend, Executive, Other
	}

	public enum ProgramDegree {
		MA, MS, MBA, PhD, Other
	}
}
