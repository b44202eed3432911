/*
 * Records a user's bookmark of a flashcard, one per flashcard under the unique index, and syncs it
 * through the client-creation-date server handler. toShow is a derived visibility flag whose
 * filter lists true. Whenever the flashcards table is reported updated, fixTable clears the flag
 * on every bookmark. It then sets the flag again only where the bookmarked flashcard has status 6.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class BookmarkedFlashcard extends DbElement {

    public static final BookmarkedFlashcardTable table = new BookmarkedFlashcardTable();
    public static final DbParcelable<BookmarkedFlashcard> CREATOR = new DbParcelable<>( BookmarkedFlashcard.class );
    public static final BookmarkedFlashcard properties = table.getElement();

    @DbFilter( values = { "true" } )
    public DbBoolean toShow = new DbBoolean( true, "to_show", true );
    @DbClientCreationDate
    public DbString client_creation_date = new DbString( "client_creation_date", null );
    @DbFilter( values = { "true" } )
    public DbBoolean is_bookmarked = new DbBoolean( "is_bookmarked", null );
    public DbString device_uuid = new DbString( "device_uuid", null );
    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementProperty<Flashcard> flashcard = new DbElementProperty<>( Flashcard.table, "flashcard" );

    public BookmarkedFlashcard() {
    }

    public BookmarkedFlashcard( final Flashcard flashcard ) {
        // Only the flashcard is set; the bookmark flag, creation date and device uuid keep their
        // initial values.
        this.flashcard.setElement( flashcard );
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( client_creation_date, is_bookmarked, device_uuid, flashcard, toShow );
    }

    public static class BookmarkedFlashcardTable extends DbTable<BookmarkedFlashcard> {

        public BookmarkedFlashcardTable() {
            super( BookmarkedFlashcard.class );
            setServerHandler( new LtgServerClientCreationDateHandler( this ) );
        }

        @Override
        public void fixTable( List<DbTable> updatedTables, @NonNull SQLiteDatabase db ) {
            super.fixTable( updatedTables, db );

            //If the flashcards table was updated
            if( updatedTables.contains( Flashcard.table ) ) {
                ContentValues values = new ContentValues();

                //Set all bookmarked flashcards to invisible
                values.put( properties.toShow.getName(), false );
                // A null where clause updates every row; this reset must run before the
                // re-activation below, or bookmarks of flashcards that left status 6 would stay
                // visible.
                db.update( name, values, null, null );

                //Re-activate all bookmarked flashcards whose flashcards are still active
                values.put( properties.toShow.getName(), true );

                String flashcardIdName = Flashcard.properties.resource_uri.getName();
                String statusName = Flashcard.properties.status.getName();
                String flashcardName = properties.flashcard.getName();

                // Bookmarks whose flashcard column holds the resource_uri of a status 6 flashcard
                // become visible again; one whose flashcard was removed or changed status stays
                // hidden.
                String whereClause = flashcardName + " in (" + getActiveFlashcardsInDatabase( flashcardIdName, statusName ) + ")";

                db.update( name, values, whereClause, null );
            }
        }

        /**
         * Returns SQL text, not results: it selects the given id column from the flashcards table
         * for rows whose status is not null, not empty and equal to 6.
         */
        @NonNull
        private String getActiveFlashcardsInDatabase( String flashcardId, String status ) {
            String query = "select " + flashcardId + " from " + Flashcard.table.name;
            query += " where " + status + " is not null";
            query += " and " + status + " is not ''";
            query += " and " + status + " = 6";
            return query;
        }
    }
}
