/*
 * Records a user's bookmark of a question, one per question under the unique index, and syncs it
 * through the client-creation-date server handler. Whenever the questions table is reported
 * updated, fixTable first marks every bookmark hidden through toShow. It then marks visible those
 * whose question has status 6, the value the toShow filter's counterpart in Attempt also uses.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class BookmarkedQuestion extends DbElement {

    public static final BookmarkedQuestionTable table = new BookmarkedQuestionTable();
    public static final DbParcelable<BookmarkedQuestion> CREATOR = new DbParcelable<>( BookmarkedQuestion.class );
    public static final BookmarkedQuestion properties = table.getElement();

    @DbFilter( values = { "true" } )
    public DbBoolean toShow = new DbBoolean( true, "to_show", true );
    @DbClientCreationDate
    public DbString client_creation_date = new DbString( "client_creation_date", null );
    @DbFilter( values = { "true" } )
    public DbBoolean is_bookmarked = new DbBoolean( "is_bookmarked", null );
    public DbString device_uuid = new DbString( "device_uuid", null );
    @DbCascadeDelete
    @DbUniqueIndex()
    public DbElementProperty<Question> question = new DbElementProperty<>( Question.table, "question", "pnr_question" );

    public BookmarkedQuestion() {
    }

    public BookmarkedQuestion( final Question question ) {
        // Only the question reference is set; the other columns keep their initial values until
        // filled elsewhere.
        this.question.setElement( question );
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( client_creation_date, is_bookmarked, device_uuid, question, toShow );
    }

    public static class BookmarkedQuestionTable extends DbTable<BookmarkedQuestion> {

        public BookmarkedQuestionTable() {
            super( BookmarkedQuestion.class );
            setServerHandler( new LtgServerClientCreationDateHandler( this ) );
        }

        @Override
        public void fixTable( List<DbTable> updatedTables, @NonNull SQLiteDatabase db ) {
            super.fixTable( updatedTables, db );

            //If the questions table was updated
            if( updatedTables.contains( Question.table ) ) {
                ContentValues values = new ContentValues();

                //Set all bookmarked questions to invisible
                values.put( properties.toShow.getName(), false );
                // Clears toShow on every row first, so a bookmark whose question disappeared or
                // changed status ends hidden after the second update.
                db.update( name, values, null, null );

                //Re-activate all bookmarked questions whose questions are still active
                values.put( properties.toShow.getName(), true );

                String questionIdName = Question.properties.resource_uri.getName();
                String statusName = Question.properties.status.getName();
                String questionName = properties.question.getName();

                // The inlined subquery lists resource_uri values of questions with status 6;
                // bookmarks pointing at any of them are shown again.
                String whereClause = questionName + " in (" + getActiveQuestionsInDatabase( questionIdName, statusName ) + ")";

                db.update( name, values, whereClause, null );
            }
        }

        /**
         * Produces the subquery text only; it is spliced into the where clause and never run on
         * its own.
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
