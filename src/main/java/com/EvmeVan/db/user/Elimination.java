/*
 * Records an elimination for a question in a session, with an isReinstate flag, a time and the
 * chosen choice. Unlike the bookmark tables, no server handler is set here, and the question
 * column has no unique index, so one question can have many rows. When the questions table is
 * reported updated, fixTable hides every elimination and shows again only those whose question has
 * status 6.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;

import java.util.Arrays;
import java.util.List;

public class Elimination extends DbElement {

    public static final EliminationTable table = new EliminationTable();
    public static final DbParcelable<Elimination> CREATOR = new DbParcelable<>( Elimination.class );
    public static final Elimination properties = table.getElement();

    @DbIndex
    public DbString sessionUuid = new DbString( "sessionUuid", null );
    public DbBoolean isReinstate = new DbBoolean( "isReinstate", null );
    public DbInteger time = new DbInteger( "time", null );
    @DbFilter( values = { "true" } )
    public DbBoolean toShow = new DbBoolean( true, "to_show", true );
    /**
     * No unique index, unlike the bookmark tables, so repeated eliminations on the same question
     * are all kept.
     */
    @DbCascadeDelete
    public DbElementProperty<Question> question = new DbElementProperty<>( Question.table, "question" );
    public DbElementProperty<Choice> choice = new DbElementProperty<>( Choice.table, "choice" );

    public Elimination() {
    }

    public Elimination( Question question ) {
        this.question.setElement( question );
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( sessionUuid, isReinstate, question, choice, toShow, time );
    }

    public static class EliminationTable extends DbTable<Elimination> {

        public EliminationTable() {
            super( Elimination.class );
        }

        @Override
        public void fixTable( List<DbTable> updatedTables, @NonNull SQLiteDatabase db ) {
            super.fixTable( updatedTables, db );

            //If the questions table was updated
            if( updatedTables.contains( Question.table ) ) {
                ContentValues values = new ContentValues();

                //Set all eliminations to invisible
                values.put( properties.toShow.getName(), false );
                // Hides every row before the selective update below; the order matters, since
                // running them the other way round would leave all rows hidden.
                db.update( name, values, null, null );

                //Re-activate eliminations that still have active questions
                values.put( properties.toShow.getName(), true );

                String questionIdName = Question.properties.resource_uri.getName();
                String statusName = Question.properties.status.getName();
                String questionName = properties.question.getName();

                // Matches eliminations whose question column holds the resource_uri of a status 6
                // question.
                String whereClause = questionName + " in (" + getActiveQuestionsInDatabase( questionIdName, statusName ) + ")";

                db.update( name, values, whereClause, null );
            }
        }

        /**
         * Same status test as the bookmark tables: status not null, not empty and equal to 6.
         */
        @NonNull
        private String getActiveQuestionsInDatabase( String questionId, String status ) {
            String query = "select " + questionId + " from " + Question.table.name;
            query += " where " + status + " is not null";
            query += " and " + status + " is not ''";
            query += " and " + status + " = 6";
            return query;
        }
    }
}
