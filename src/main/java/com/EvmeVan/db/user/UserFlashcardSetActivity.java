/*
 * Records a user's progress on a flashcard set: visited and completed flags, a client creation
 * date, a device id, and a link to the FlashcardSet. Its table sends records through a
 * LtgServerClientCreationDateHandler and has no upgrade step of its own.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Version 7035 is the same threshold the other activity tables test in upgradeTable before
 * back-filling null flags.
 */
@DbElement.DbVersion(version = 7035)
public class UserFlashcardSetActivity extends DbElement {

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(clientCreationDate,deviceUuid, isCompleted, isVisited, flashcardSet);
    }

    public static final UserFlashcardSetActivityTable           table    = new UserFlashcardSetActivityTable();
    public static final DbParcelable<UserFlashcardSetActivity> CREATOR  = new DbParcelable(UserFlashcardSetActivity.class);
    public static final UserFlashcardSetActivity                properties = table.getElement();

    public static class UserFlashcardSetActivityTable extends DbTable<UserFlashcardSetActivity> {
        public UserFlashcardSetActivityTable() { super(UserFlashcardSetActivity.class); setServerHandler(new LtgServerClientCreationDateHandler(this));}
    }

    /**
     * The Java fields here are camelCase, but the strings passed in are the stored names. They
     * match the snake_case columns used by the other activity classes, such as
     * "client_creation_date".
     */
    @DbClientCreationDate
    public DbString                          clientCreationDate = new DbString("client_creation_date",null);

    public DbString deviceUuid =new DbString("device_uuid",null);

    /**
     * Both flags default to false, so a newly built record counts as neither visited nor
     * completed.
     */
    public DbBoolean isCompleted = new DbBoolean("is_completed",false);

    public DbBoolean isVisited = new DbBoolean("is_visited",false);

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementProperty<FlashcardSet>  flashcardSet = new DbElementProperty<>(FlashcardSet.table,"flashcard_set");

    public UserFlashcardSetActivity() {
    }


}
