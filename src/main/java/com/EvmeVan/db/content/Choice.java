/*
 * Defines the Choice record, one answer option with its body, correctness flag and position,
 * linked to its Question row and synced through an LtgServerHandler.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Choice extends DbElement {

    public static final ChoiceTable table = new ChoiceTable();
    public static final DbParcelable<Choice> CREATOR = new DbParcelable<>(Choice.class);
    public static final Choice properties = table.getElement();

    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbString body = new DbString("body", null);
    @DbOrder public DbInteger index = new DbInteger("index", null);
    public DbString uuid = new DbString("uuid", null);
    public DbBoolean is_correct = new DbBoolean("is_correct", null);
    /**
     * Refers to a row of Question.table rather than holding the question's fields itself.
     */
    public DbElementProperty<Question> question = new DbElementProperty<>(Question.table, "question");

    public static class ChoiceTable extends DbTable<Choice> {
        public ChoiceTable() {
            super(Choice.class);

            setServerHandler(new LtgServerHandler<>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, body, index, uuid, is_correct, question);
    }
}
