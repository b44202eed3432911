/*
 * Stores one attempt at a question, together with copies of that question's uuid, status,
 * estimated difficulty, type, section and question set. The Question constructor fills most of
 * these copies when the attempt is made. AttemptTable.fixTable refreshes all six on stored rows
 * whenever the questions or attempts table is reported updated. It matches each attempt's question
 * column to a question's resource_uri. Rows sync through the generic LtgServerHandler.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class Attempt extends DbElement {

    /**
     * table must stay declared above properties, because static fields initialize in order and
     * properties is read from table.getElement().
     */
    public static final AttemptTable table = new AttemptTable();

    public enum SourceType {
        QuestionSet,
        StandardTest,
        InitialTest,
        Club700,
        BookmarkedQuestion,
        QuestionOfTheDay,
        Quiz
    }

    public static final DbParcelable<Attempt> CREATOR = new DbParcelable<>( Attempt.class );
    public static final Attempt properties = table.getElement();

    @DbIndex
    public DbString source_session_uuid = new DbString( "source_session_uuid", null );
    public DbInteger duration = new DbInteger( "duration", null );
    public DbString client_creation_date = new DbString( "client_creation_date", null );
    public DbBoolean is_correct = new DbBoolean( "is_correct", null );
    public DbBoolean is_answered = new DbBoolean( "is_answered", null );
    public DbString pks = new DbString( "pks", null );
    /**
     * The column is named estimated_difficulty though the field is difficulty; fixTable fills it
     * from the question's estimated_difficulty.
     */
    public DbInteger difficulty = new DbInteger( true, "estimated_difficulty", null );
    @DbCascadeDelete
    @DbIndex
    public DbElementProperty<Question> question = new DbElementProperty<>( Question.table, "question", "pnr_question" );
    @DbIndex
    public DbString question_uuid = new DbString( true, "question_uuid", null );
    public DbInteger questionType = new DbInteger( true, "question_type", null );
    public DbElementProperty<QuestionSet> question_set = new DbElementProperty<>( true, QuestionSet.table, "question_set" );
    public DbElementProperty<Section> section = new DbElementProperty<>( true, Section.table, "section" );

    public DbElementProperty<Choice> answer = new DbElementProperty<>( Choice.table, "answer" );

    public DbListProperty<Choice> answers = new DbListProperty<>( Choice.table, "answers" );

    /**
     * The filter lists status 6, the same value the bookmark and elimination tables select on when
     * re-showing rows.
     */
    @DbFilter( values = {"6"} )
    public DbInteger status = new DbInteger( true, "status", null );
    /**
     * Unlike the other fields, this one is built with LtgApp.ANDROID_UID instead of null.
     */
    public DbString device_uuid = new DbString( "device_uuid", LtgApp.ANDROID_UID );
    public DbInteger source_type = new DbInteger( "source_type", null );
    public DbString source_uuid = new DbString( "source_uuid", null );

    public DbString open_answer = new DbString("open_answer", null );

    public Attempt() {
    }

    /**
     * Copies the question's values as they are now; question_set is not copied here, and fixTable
     * fills it on the rows it updates. A null question throws.
     */
    public Attempt( Question question ) {

        this.question.setElement( question );
        this.question_uuid.set( question.uuid.getValue() );
        this.status.set( question.status.getValue() );
        this.difficulty.set( question.estimated_difficulty.getValue() );
        this.questionType.set( question.type.getValue() );
        // The section is copied by id through setId rather than as an element.
        this.section.setId( question.section.getId() );
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList( source_session_uuid, duration, client_creation_date, is_correct, is_answered, pks, difficulty, question_uuid, questionType, question, question_set, section, answer, answers, status, device_uuid, source_type, source_uuid, open_answer );
    }

    public static class AttemptTable extends DbTable<Attempt> {

        public AttemptTable() {
            super( Attempt.class );
            setServerHandler( new LtgServerHandler( this ) );
        }

        @Override
        public void fixTable( List<DbTable> updatedTables, @NonNull SQLiteDatabase db ) {
            super.fixTable( updatedTables, db );

            boolean questionChanged = updatedTables.contains( Question.table );
            boolean attemptChanged = updatedTables.contains( Attempt.table );

            if( questionChanged || attemptChanged ) {
                Question p = Question.properties;

                // Builds a select of uuid, type, status, section, question_set, resource_uri and
                // estimated_difficulty from the questions table. Its where clause keeps only
                // resource_uri values present in this table's question column, so only questions
                // that some attempt points at are read.
                String query = "select ";
                query += p.uuid + ",";
                query += p.type + ",";
                query += p.status + ",";
                query += p.section + ",";
                query += p.question_set + ",";
                query += p.resource_uri + ",";
                query += p.estimated_difficulty;

                query += " from " + Question.table;
                query += " where " + p.resource_uri;
                query += " in (select " + properties.question + " from " + name + ")";

                // No bound arguments; every name in the query comes from the property objects.
                Cursor cursor = db.rawQuery( query, null );

                if( cursor != null ) {
                    if( cursor.moveToFirst() ) {

                        int uuidPosition = cursor.getColumnIndex( p.uuid.getName() );
                        int typePosition = cursor.getColumnIndex( p.type.getName() );
                        int statusPosition = cursor.getColumnIndex( p.status.getName() );
                        int resourceUriIndex = cursor.getColumnIndex( p.resource_uri.getName() );
                        int sectionPosition = cursor.getColumnIndex( p.section.getName() );
                        int questionSetPosition = cursor.getColumnIndex( p.question_set.getName() );
                        int difficultyPosition = cursor.getColumnIndex( p.estimated_difficulty.getName() );

                        // One ContentValues serves every row; each pass rewrites all six keys, so
                        // no value from the previous question leaks into the next update.
                        ContentValues values = new ContentValues();

                        // All updates share one transaction, committed by setTransactionSuccessful
                        // before endTransaction.
                        db.beginTransaction();

                        do {
                            // Values are read as strings whatever their column type; a null in the
                            // question row writes null into the attempt.
                            values.put( properties.status.getName(), cursor.getString( statusPosition ) );
                            values.put( properties.section.getName(), cursor.getString( sectionPosition ) );
                            values.put( properties.questionType.getName(), cursor.getString( typePosition ) );
                            values.put( properties.question_uuid.getName(), cursor.getString( uuidPosition ) );
                            values.put( properties.question_set.getName(), cursor.getString( questionSetPosition ) );
                            values.put( properties.difficulty.getName(), cursor.getString( difficultyPosition ) );

                            String resourceUri = cursor.getString( resourceUriIndex );
                            String[] whereArgs = { resourceUri };
                            String questionName = properties.question.getName();

                            // One question can match many attempts; every attempt whose question
                            // column equals this resource_uri receives the same values.
                            db.update( name, values, questionName + " = ?",  whereArgs );

                        } while( cursor.moveToNext() );

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                    // Closed whether or not the cursor had rows.
                    cursor.close();
                }
            }
        }
    }
}
