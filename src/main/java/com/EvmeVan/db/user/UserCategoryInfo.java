/*
 * Stores the user's current, target and previous score for one category, identified by a generated
 * uuid and stamped with the client creation date and device id. The Category constructor fills the
 * id, category, date and device. The table's upgrade hook clears and recreates the table for
 * databases older than version 7035, the version marked on the uuid id.
 */
package com.EvmeVan.db.user;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;
import com.EvmeVan.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UserCategoryInfo extends DbElement {
    public final static UserCategoryInfoTable table = new UserCategoryInfoTable();
    public final static DbParcelable<UserCategoryInfo> CREATOR = new DbParcelable<>(UserCategoryInfo.class);
    public final static UserCategoryInfo properties = table.getElement();

    @DbId @DbVersion(version = 7035) public DbString uuid = new DbString("uuid", null);
    public DbInteger score = new DbInteger("score", null);
    public DbInteger target_score = new DbInteger("target_score", null);
    public DbInteger previous_score = new DbInteger("previous_score", null);
    @DbClientCreationDate public DbString client_creation_date = new DbString("client_creation_date", null);
    public DbString device_uuid = new DbString("device_uuid", null);

    public DbElementProperty<Category> category = new DbElementProperty<>(Category.table, "category");

    public UserCategoryInfo(){

    }

    public UserCategoryInfo(Category category){
        // A random UUID string is 36 characters; removing its four dashes leaves 32 hex
        // characters, and only the first 30 are kept.
        uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0, 30));
        this.category.setElement(category);

        client_creation_date.set(Util.getUtcDate());
        device_uuid.set(LtgApp.ANDROID_UID);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(uuid, score, target_score, previous_score, client_creation_date, device_uuid, category);
    }

    public static class UserCategoryInfoTable extends DbTable<UserCategoryInfo>{
        public UserCategoryInfoTable() {
            super(UserCategoryInfo.class);
            setServerHandler(new LtgServerClientCreationDateHandler<UserCategoryInfo>(this));
        }

        @Override
        protected void upgradeTable(SQLiteDatabase db, int oldVersion) {
            // Only databases below 7035 are touched, and there every stored row is discarded by
            // the recreate; newer versions get no upgrade steps from this override.
            if(oldVersion < 7035){
                clearAndRecreate(db);
            }
        }
    }
}
