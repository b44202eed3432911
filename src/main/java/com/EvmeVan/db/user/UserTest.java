/*
 * Stores a user's test attempt, identified by its type and number, with target, test and previous
 * scores, a date, and a list of per-category info rows. The table's getBy methods look up the
 * attempt for a given type and number and, if there is none, create it together with one
 * UserCategoryInfo for each existing Category. addAll, which save also uses, replaces rows: every
 * stored row sharing an incoming element's type and number is removed before the batch is
 * inserted.
 */
package com.EvmeVan.db.user;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.serverhandlers.LtgServerUserTestHandler;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares schema version 7035 and a dependency on UserCategoryInfo, whose rows this element
 * refers to through its list property.
 */
@DbElement.DbVersion(version = 7035)
@DbElement.DbDependency(types = {UserCategoryInfo.class})
public class UserTest extends DbElement {
    public static final DbParcelable<UserTest> CREATOR = new DbParcelable<>(UserTest.class);

    public static final UserTestTable table = new UserTestTable();

    public static final UserTest properties = table.getElement();

    public DbInteger number = new DbInteger("number", 0);
    public DbInteger targetScore = new DbInteger("target_score", null);
    public DbInteger testScore = new DbInteger("test_score", null);
    public DbInteger previousScore = new DbInteger("previous_score", null);
    public DbInteger type = new DbInteger("type", null);
    public DbString testDate = new DbString("test_date", null);

    public @DbClientCreationDate DbString clientCreationDate = new DbString("client_creation_date", null);
    public DbString deviceUuid = new DbString("device_uuid", null);

    public DbListProperty<UserCategoryInfo> userCategoryInfoList = new DbListProperty<>(UserCategoryInfo.table, "user_category_info_list");

    public UserTest() {}

    // The type is stored as its enum ordinal, and the creation date and device id are filled in
    // right away.
    public UserTest(TestType type, int number) {
        this.type.set(type.ordinal());
        this.number.set(number);
        this.clientCreationDate.set(Util.getUtcDate());
        this.deviceUuid.set(LtgApp.ANDROID_UID);
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(number, targetScore, testScore, previousScore, type, testDate, clientCreationDate, deviceUuid, userCategoryInfoList);
    }

    // Only ordinals are persisted, so reordering or inserting constants would change the meaning
    // of rows already stored.
    public enum TestType {
        Real,
        Simulation,
        Application,
    }

    public static class UserTestTable extends DbTable<UserTest> {
        public UserTestTable() {
            super(UserTest.class);
            setServerHandler(new LtgServerUserTestHandler(this));
        }

        public UserTest getBy(@NonNull Action action) {
            // A FinalTest action maps to Real and every other action type maps to Simulation;
            // Application is never chosen here. The action's type value must not be null.
            TestType testType = Util.getEnumValue(Action.ActionType.class, action.type.getValue().intValue()) == Action.ActionType.FinalTest ? TestType.Real : TestType.Simulation;

            // An action without a number is treated as test 1.
            int testNumber = action.number.getValue() != null ? action.number.getValue() : 1;

            return getBy(testType, testNumber);
        }

        public UserTest getBy(@NonNull TestType testType, int testNumber) {
            Map<DbProperty, Object> properties = new HashMap<>();
            properties.put(UserTest.properties.type, testType.ordinal());
            properties.put(UserTest.properties.number, testNumber);

            // If several rows share the type and number, the first one returned is used.
            List<UserTest> userTests = table.getBy(properties);

            UserTest userTest;

            if (userTests.size() > 0) {
                userTest = userTests.get(0);
            } else {
                userTest = new UserTest(testType, testNumber);

                // A new attempt gets one category info per Category, and those rows are stored
                // before the test row itself is added.
                List<UserCategoryInfo> userCategoryInfoList = new ArrayList<>();
                for (Category category : Category.table.getAll()) {
                    userCategoryInfoList.add(new UserCategoryInfo(category));
                }

                userTest.userCategoryInfoList.setAllElements(userCategoryInfoList);
                UserCategoryInfo.table.addAll(userCategoryInfoList);

                table.add(userTest);
            }

            return userTest;
        }

        @Override
        public void addAll(@NonNull Collection<UserTest> elements, boolean sendToTheServer, @NonNull SQLiteDatabase database) {
            // Replace-style insert: existing rows matching the type and number of an incoming
            // element are removed first, then the elements are added.
            Set<Integer> types = new HashSet<>();
            Set<Integer> numbers = new HashSet<>();

            // Only elements with both type and number set count toward the check below. For
            // example, a batch holding only {type null, number 3} leaves both sets empty, so
            // nothing is inserted.
            for (UserTest userTest : elements) {
                if (userTest.number.getValue() != null && userTest.type.getValue() != null) {
                    types.add(userTest.type.getValue());
                    numbers.add(userTest.number.getValue());
                }
            }

            if (!types.isEmpty() && !numbers.isEmpty()) {
                for (UserTest userTest : elements) {
                    // For a batch of {type 0, number 2} and {type null, number 3}, stored rows
                    // with type 0 and number 2 are removed, then both elements are added.
                    if (userTest.number.getValue() != null && userTest.type.getValue() != null) {
                        Map<DbElement.DbProperty, Object> properties = new HashMap<>();

                        properties.put(UserTest.properties.type, userTest.type.getValue());
                        properties.put(UserTest.properties.number, userTest.number.getValue());

                        // The removal uses the caller's database, so it runs on the same
                        // connection as the insert that follows.
                        UserTest.table.removeBy(properties, database);
                    }
                }

                super.addAll(elements, sendToTheServer, database);
            }
        }

        @Override
        public void save(@NonNull Collection<UserTest> elements, boolean sendToTheServer, @NonNull SQLiteDatabase database) {
            // Saving goes through addAll, so it follows the same remove-then-insert rule keyed on
            // type and number.
            addAll(elements, sendToTheServer, database);
        }
    }
}
