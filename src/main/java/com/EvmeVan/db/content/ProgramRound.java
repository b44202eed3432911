/*
 * Describes one program round row: five column properties plus a link to its Program, with a
 * nested table that attaches an LtgServerHandler at construction. RoundName lists seven round
 * constants without titles.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class ProgramRound extends DbElement {
	/* Table. */
	public static final ProgramRoundTable table = new ProgramRoundTable();
	public static final DbParcelable<ProgramRound> CREATOR = new DbParcelable<ProgramRound>(ProgramRound.class);
	/**
	 * Declared after table, so getElement runs on a table that is already built.
	 */
	public static final ProgramRound properties = table.getElement();

	/* Fields. */
	public @DbId DbString resource_uri = new DbString("resource_uri", null);
	public @DbOrder DbString start_date = new DbString("start_date", null);
	public DbString end_date = new DbString("end_date", null);
	public DbInteger name = new DbInteger("name", null);
	public DbString uuid = new DbString("uuid", null);

	/* Relationships. */
	public DbElementProperty<Program> program = new DbElementProperty<Program>(Program.table, "program");


	@Override
	protected List<DbProperty> getProperties()
	{
		// Returns all six properties, with uuid listed before name, unlike their declaration
		// order.
		return Arrays.asList(resource_uri, start_date, end_date, uuid, name, program);
	}


	public static class ProgramRoundTable extends DbTable<ProgramRound> {
		/** Constructor. */
		public ProgramRoundTable()
		{
			super(ProgramRound.class);

			setServerHandler(new LtgServerHandler<ProgramRound>(this));
		}
	}

	public enum RoundName {
		EarlyDecision, InternationalRound, Round1, Round2, Round3, Round4, Round5
	}
}
