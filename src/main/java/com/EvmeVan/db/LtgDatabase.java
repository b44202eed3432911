/*
 * Keeps one SQLite helper for the app, built over two ordered table lists: content tables filled
 * from the server and user tables that hold the user's own records. It creates and upgrades the
 * schema through each table, and when upgrading from versions before 7035 it moves old user data
 * into test and activity records. Static content is loaded into unsynced tables on worker threads,
 * after which registered listeners are told. Syncing runs in three steps: downloadData asks the
 * server which resources changed and has the affected tables fetch them, updateLocalData saves
 * sync dates and applies what each table reports as new, and fixTables then lets every table
 * adjust to the updated ones.
 */
package com.EvmeVan.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.ActionBox;
import com.EvmeVan.db.content.AdaptiveLearningData;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupPriorityQueue;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConcentration;
import com.EvmeVan.db.content.SchoolConcentrationCategory;
import com.EvmeVan.db.content.SchoolConsent;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.content.SnakeElement;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.content.VocabularyCategory;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.content.VocabularyGeneralData;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.SchoolsFilter;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserCoffeeBreakActivity;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserLog;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserPopupActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Constructed only through getInstance, so every caller shares the same helper, listener list and
 * flags.
 */
public class LtgDatabase extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the old value, and onUpgrade
     * compares it against 7035 to decide whether to migrate.
     */
    public static final int DATABASE_VERSION = 7039;
    /**
     * Content tables in the order they are created, loaded, downloaded and fixed; downloadData
     * treats membership in this list as meaning the table holds static data.
     */
    public static List<DbTable<?>> contentTables = Arrays.asList(Category.table, Section.table, Lesson.table,
            Flashcard.table, QuestionSet.table, Question.table, Choice.table, Xray.table, Concept.table, Passage.table,
            Tutor.table, School.table, SchoolConcentration.table, SchoolConcentrationCategory.table, PointsEvent.table,
            AppGeneralData.table, QuestionOfTheDay.table, Event.table, Program.table, ProgramRound.table,
            QuestionMeta.table, SchoolConsent.table, SnakeElement.table, Quiz.table, CoffeeBreak.table, Action.table,
            ActionBox.table, Popup.table, PopupPriorityQueue.table, PopupTemplate.table, AdaptiveLearningData.table,
            VocabularyCategory.table, VocabularyDeck.table, VocabularyFlashcard.table, VocabularyGeneralData.table,
            FlashcardSet.table);
    /**
     * User-owned tables, taking part in dynamic sync, flush and clearUserTables; the User table
     * comes from the singleton rather than a static field.
     */
    public static List<DbTable<?>> userTables = Arrays.asList(Attempt.table, User.singleton.getTable(),
            UserNotification.table, Elimination.table, BookmarkedQuestion.table, BookmarkedFlashcard.table,
            UserSchool.table, UserTutorConnection.table, Email.table, UserLog.table, PointsAudit.table,
            UserExtraInfo.table, UserCategoryInfo.table, SchoolsFilter.table, UserQuizActivity.table,
            UserCoffeeBreakActivity.table, UserLessonActivity.table, UserPopupActivity.table, UserActionActivity.table,
            UserVocabularyFlashcardActivity.table, UserFlashcardSetActivity.table, UserQuestionSetActivity.table,
            UserTest.table);
    /**
     * Content tables followed by user tables, so onCreate builds every content table before any
     * user table.
     */
    public static List<DbTable<?>> tables = new ArrayList<DbTable<?>>() {{
        addAll(contentTables);
        addAll(userTables);
    }};
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LtgDatabase ltgDatabase;
    /**
     * Cloned before each notification, so a listener may add or remove listeners while onLoad
     * runs.
     */
    private ArrayList<OnStaticLoadListener> onStaticLoadListeners = new ArrayList<>();
    /**
     * Set when either data type reports new downloads and cleared only once updateLocalData has
     * applied every pending table.
     */
    private boolean isNewDataDownloaded;
    /**
     * Stops a second loadContent from starting while one is still running; cleared in
     * onPostExecute.
     */
    private boolean isLoadingStaticContent;

    /**
     * Any name given here becomes the SQLite file name; the other constructor reads it from string
     * resources.
     */
    private LtgDatabase(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    private LtgDatabase(Context context) {
        this(context, context.getString(R.string.ltg_property_database_name));
    }

    /**
     * Uses the application instance as context, so the helper does not hold on to an activity.
     */
    public static synchronized LtgDatabase getInstance() {
        if (ltgDatabase == null) {
            ltgDatabase = new LtgDatabase(LtgApp.getInstance());
        }
        return ltgDatabase;
    }

    public void addOnStaticLoadListener(@NonNull OnStaticLoadListener listener) {
        onStaticLoadListeners.add(listener);
    }

    public void removeOnStaticLoadListener(@NonNull OnStaticLoadListener listener) {
        onStaticLoadListeners.remove(listener);
    }

    /**
     * Runs only when no database file exists yet; each table creates its own schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbTable<?> table : tables) {
            table.createTable(db);
        }
    }

    /**
     * Every table upgrades itself first, and a one-off migration follows for databases older than
     * version 7035.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Read before any table is upgraded, so the rows are kept as they stood before the upgrade
        // and can be re-saved under the new test record.
        List<UserCategoryInfo> userCategoryInfoList = UserCategoryInfo.table.getWithFilterAndOrder("select * from " +
                UserCategoryInfo.table, null, db);
        for (DbTable<?> table : tables) {
            table.upgradeTable(db, oldVersion);
        }
        if (oldVersion < 7035) {
            // Move the test data from the legacy user columns into a UserTest record
            Cursor cursor = db.rawQuery("select * from " + User.singleton.getTable(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The legacy test columns are read by name from the first user row only; if
                    // the user table has no rows, no UserTest is created and the category rows are
                    // not re-saved.
                    int previousTestScoreIndex = cursor.getColumnIndex("previous_test_score");
                    int targetTestScoreIndex = cursor.getColumnIndex("target_test_score");
                    int testDateIndex = cursor.getColumnIndex("test_date");

                    // A single real-test record, filled only from columns that are non-null, so a
                    // missing score or date stays unset.
                    UserTest realUserTest = new UserTest(UserTest.TestType.Real, 1);

                    if (!cursor.isNull(previousTestScoreIndex)) {
                        realUserTest.previousScore.set(cursor.getInt(previousTestScoreIndex));
                    }

                    if (!cursor.isNull(targetTestScoreIndex)) {
                        realUserTest.targetScore.set(cursor.getInt(targetTestScoreIndex));
                    }

                    if (!cursor.isNull(testDateIndex)) {
                        realUserTest.testDate.set(cursor.getString(testDateIndex));
                    }

                    for (UserCategoryInfo userCategoryInfo : userCategoryInfoList) {
                        // A random UUID with its hyphens removed is 32 hex characters, and this
                        // keeps the first 30, giving each category row a fresh id before it is
                        // attached to the test.
                        userCategoryInfo.uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0, 30));
                    }

                    realUserTest.userCategoryInfoList.setAllElements(userCategoryInfoList);

                    // Category rows are written before the test record that lists them, in the
                    // same database handle as the upgrade.
                    UserCategoryInfo.table.addAll(userCategoryInfoList, true, db);
                    UserTest.table.addAll(Collections.singleton(realUserTest), true, db);
                }
                cursor.close();
            }
            // Built from attempts and the theorylearned table, so it must run before the loop
            // below clears those user tables.
            migrateUserActivities(db);
            // All user tables except these five are cleared and recreated; the five keep the
            // records the migration has just written.
            for (DbTable<?> table : userTables) {
                if (!Arrays.asList(UserCategoryInfo.table, UserTest.table, UserQuestionSetActivity.table,
                        UserLessonActivity.table, UserActionActivity.table).contains(table)) {
                    table.clearAndRecreate(db);
                }
            }
        }
    }

    /**
     * Turns old attempts and studied lessons into completed question-set, lesson and action
     * activities, stamped with this device's id and the current UTC date.
     */
    private void migrateUserActivities(SQLiteDatabase db) {
        boolean isDoneInitialTest = false;
        List<Attempt> attempts = Attempt.table.getWithFilterAndOrder("select * from " + Attempt.table, null, db);
        Set<String> handledQuestionSets = new HashSet<>();
        List<UserQuestionSetActivity> questionSetActivities = new ArrayList<>();
        Map<String, Integer> lessonToCompletedQuestionSetsCount = new HashMap<>();
        for (Attempt attempt : attempts) {
            String questionSetId = attempt.question_set.getId();
            // Each question set becomes at most one activity, however many attempts refer to it;
            // an id goes into the handled set only after its question set is found.
            if (questionSetId != null && !handledQuestionSets.contains(questionSetId)) {
                // Single quotes in the id are doubled so that the id stays inside the SQL string
                // literal.
                List<QuestionSet> questionSets = QuestionSet.table.getWithFilterAndOrder("select * from " +
                        QuestionSet.table + " where " + QuestionSet.properties.resource_uri + " = '" +
                        questionSetId.replace("'", "''") + "'", null, db);
                if (questionSets.size() > 0) {
                    String lessonId = questionSets.get(0).lesson.getId();
                    handledQuestionSets.add(questionSetId);
                    UserQuestionSetActivity setActivity = new UserQuestionSetActivity();
                    setActivity.questionSet.setId(questionSetId);
                    setActivity.isVisited.set(true);
                    setActivity.isCompleted.set(true);
                    setActivity.deviceUuid.set(LtgApp.ANDROID_UID);
                    setActivity.clientCreationDate.set(Util.getUtcDate());
                    questionSetActivities.add(setActivity);
                    // Counts distinct completed question sets per lesson; for example, attempts on
                    // sets A, A and B in one lesson leave a count of 2.
                    if (lessonId != null) {
                        Integer count = lessonToCompletedQuestionSetsCount.get(lessonId);
                        lessonToCompletedQuestionSetsCount.put(lessonId, count != null ? count + 1 : 1);
                    }
                }
            }
            // Any attempt that came from the initial test, including one with no question set,
            // marks the initial test as done.
            if (attempt.source_type.getValue() == Attempt.SourceType.InitialTest.ordinal()) {
                isDoneInitialTest = true;
            }
        }

        Set<String> studiedLessons = new HashSet<>();
        // Each distinct non-null lesson id in theorylearned becomes exactly one lesson activity;
        // lessons that have attempts but are absent here get none.
        Cursor cursor = db.rawQuery("select * from theorylearned", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int lessonIndex = cursor.getColumnIndex("lesson");
                do {
                    if (!cursor.isNull(lessonIndex)) {
                        String lessonId = cursor.getString(lessonIndex);
                        studiedLessons.add(lessonId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        List<UserLessonActivity> lessonActivities = new ArrayList<>();
        for (String lessonId : studiedLessons) {
            // Counts every question set belonging to the lesson, whatever the user did with them,
            // so it can be compared with the completed count.
            int numQuestionSets = QuestionSet.table.getIds().getWithFilterAndOrder("select * from " +
                    QuestionSet.table + " where " + QuestionSet.properties.lesson + " = '" +
                    lessonId.replace("'", "''") + "'", null, db).size();
            UserLessonActivity lessonActivity = new UserLessonActivity();
            lessonActivity.lesson.setId(lessonId);
            Integer completedQuestionSetsCount = lessonToCompletedQuestionSetsCount.get(lessonId);
            if (studiedLessons.contains(lessonId)) {
                // A lesson with no question sets counts as completed once studied; with 3 sets, 3
                // completed marks it visited and completed, 2 marks it visited only, and none
                // completed leaves both flags unset.
                if (numQuestionSets == 0) {
                    lessonActivity.is_visited.set(true);
                    lessonActivity.is_completed.set(true);
                } else if (completedQuestionSetsCount != null) {
                    if (completedQuestionSetsCount > 0) {
                        lessonActivity.is_visited.set(true);
                    }
                    if (completedQuestionSetsCount == numQuestionSets) {
                        lessonActivity.is_completed.set(true);
                    }
                }
            }
            lessonActivity.device_uuid.set(LtgApp.ANDROID_UID);
            lessonActivity.client_creation_date.set(Util.getUtcDate());
            lessonActivities.add(lessonActivity);
        }

        // Each action id below is saved as a completed action activity.
        List<UserActionActivity> actionActivities = new ArrayList<>();
        List<String> actionIds = new ArrayList<>();
        if (isDoneInitialTest) {
            actionIds.add("/api/v1/action/51");
        }

        // An empty or missing stored value adds nothing.
        if (!TextUtils.isEmpty(LocalStorage.getInstance().get("scholarship_taken_date"))) {
            actionIds.add("/api/v1/action/56");
        }
        for (String actionId : actionIds) {
            UserActionActivity userActionActivity = new UserActionActivity();
            userActionActivity.action.setId(actionId);
            userActionActivity.client_creation_date.set(Util.getUtcDate());
            userActionActivity.device_uuid.set(LtgApp.ANDROID_UID);
            userActionActivity.is_completed.set(true);
            actionActivities.add(userActionActivity);
        }

        // Written last, after every read above, in the same database handle as the upgrade.
        UserQuestionSetActivity.table.addAll(questionSetActivities, true, db);
        UserLessonActivity.table.addAll(lessonActivities, true, db);
        UserActionActivity.table.addAll(actionActivities, true, db);
    }

    /**
     * True until both the static and the dynamic last-sync dates have been stored at least once.
     */
    public boolean checkIfNeedToUpdated() {
        return !LocalStorage.getInstance().hasKey(LocalStorage.getLastSyncDateKey(true)) ||
                !LocalStorage.getInstance().hasKey(LocalStorage.getLastSyncDateKey(false));
    }

    /**
     * Loads on the thread pool and tells listeners on the main thread; a call made while a load is
     * running is ignored, and its listeners are notified only when that running load ends.
     */
    public void loadContent(final boolean fixUserTables) {
        if (!isLoadingStaticContent) {
            isLoadingStaticContent = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadContentSynchronously(fixUserTables);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    isLoadingStaticContent = false;
                    // An exception thrown by one listener is swallowed, so the others are still
                    // notified.
                    for (OnStaticLoadListener listener : ((List<OnStaticLoadListener>) onStaticLoadListeners.clone())) {
                        try {
                            listener.onLoad();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads only content tables not yet synced and fixes tables only if at least one was loaded;
     * with none, the latch starts at zero and nothing waits.
     */
    private void loadContentSynchronously(boolean fixUserTables) {
        long start = System.currentTimeMillis();
        List<DbTable<?>> tablesToLoad = new ArrayList<>();
        for (DbTable<?> table : contentTables) {
            if (!table.isSynced()) {
                tablesToLoad.add(table);
            }
        }

        boolean toLoadInBackgroundTasks = false;
        // From API 21 each table loads in its own task on the shared pool and the latch waits for
        // all of them; below that, tables load one after another on the calling thread.
        if (Build.VERSION.SDK_INT >= 21) {
            toLoadInBackgroundTasks = true;
        }
        // Counted down once per background task, so await returns only after the last table has
        // loaded.
        CountDownLatch signal = new CountDownLatch(tablesToLoad.size());
        for (final DbTable<?> table : tablesToLoad) {
            if (toLoadInBackgroundTasks) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        table.loadStaticContent();
                        signal.countDown();
                        return null;
                    }
                }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
            } else {
                table.loadStaticContent();
            }
        }

        if (toLoadInBackgroundTasks) {
            try {
                signal.await();
            } catch (InterruptedException ignored) {
            }
        }
        Log.d("Ready4", "load content - " + (System.currentTimeMillis() - start));
        if (tablesToLoad.size() > 0) {
            fixTables(tablesToLoad, fixUserTables);
        }
    }

    /**
     * Each user table is cleared and flagged for update through the writable database, and after
     * that the singleton user table drops whatever it still holds in memory.
     */
    public void clearUserTables() {
        for (DbTable<?> table : userTables) {
            table.clearAndSetToUpdate(getWritableDatabase());
        }
        User.singleton.getTable().removeAll();
    }

    /**
     * Only the two names in keywords count; getFixedName uses this to decide whether a column name
     * needs brackets.
     */
    public boolean isKeyword(String word) {
        return keywords.contains(word);
    }

    private List<String> keywords = Arrays.asList("order", "index");

    /**
     * Flushes every user table at once and runs exactly one of the two callbacks, after the last
     * table has answered.
     */
    public void flush(final Runnable successCallback, final Runnable failureCallback) {
        // With 23 user tables the counter starts at 23, and the callback runs once the 23rd
        // onSuccess or onFailed arrives, provided each table answers once.
        final AtomicInteger counter = new AtomicInteger(userTables.size());
        final AtomicBoolean isFailed = new AtomicBoolean();
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (counter.decrementAndGet() == 0) {
                    // A single failure from any table selects failureCallback, even if every other
                    // table succeeded.
                    if (isFailed.get()) {
                        failureCallback.run();
                    } else {
                        successCallback.run();
                    }
                }
            }
        };
        for (DbTable<?> table : userTables) {
            table.flush(new DbTable.OnFlushListener() {
                @Override
                public void onSuccess() {
                    callback.run();
                }

                @Override
                public void onFailed() {
                    isFailed.set(true);
                    callback.run();
                }
            });
        }
    }

    /**
     * Stores the earliest result date per data type as its last-sync date, then applies the update
     * for each table reporting new data and runs the callback after fixTables completes.
     */
    public void updateLocalData(final Runnable callback) {
        final long start = System.currentTimeMillis();
        String staticGetDate = null;
        String dynamicGetDate = null;
        final List<DbTable<?>> tablesToUpdate = new ArrayList<>();
        // Only tables reporting newly downloaded data are updated; membership in contentTables
        // decides whether their dates count as static or dynamic.
        for (DbTable<?> table : tables) {
            if (table.isNewDataDownloaded()) {
                boolean isStatic = contentTables.contains(table);
                // Keep the earliest download date of each data type
                for (ServerRequest.DownloadResults results : table.getDownloadResults().values()) {
                    Date getDate = Util.parseDate(results.getDate, true);
                    // Keeps the minimum date: if one static result has date T2 and another T1,
                    // with T1 before T2, T1 is stored, so the next sync asks again for anything
                    // changed after T1.
                    if (isStatic && (staticGetDate == null || Util.parseDate(staticGetDate, true).after(getDate))) {
                        staticGetDate = results.getDate;
                    } else if (!isStatic && (dynamicGetDate == null || Util.parseDate(dynamicGetDate, true).after(getDate))) {
                        dynamicGetDate = results.getDate;
                    }
                }
                tablesToUpdate.add(table);
            }
        }

        // The dates are stored before the tables apply their data; a type with no new results
        // keeps its earlier stored date.
        if (staticGetDate != null) {
            LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(true), staticGetDate);
        }

        if (dynamicGetDate != null) {
            LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(false), dynamicGetDate);
        }

        // With nothing to apply, the callback runs right away on the calling thread.
        if (tablesToUpdate.size() == 0) {
            callback.run();
        } else {
            // Counted down by each table's update callback; only the last one clears the flag and
            // starts fixing.
            final AtomicInteger counter = new AtomicInteger(tablesToUpdate.size());
            for (DbTable<?> table : tablesToUpdate) {
                table.updateData(new Runnable() {
                    @Override
                    public void run() {
                        if (counter.decrementAndGet() == 0) {
                            isNewDataDownloaded = false;
                            Log.d("Ready4", "update local data - " + (System.currentTimeMillis() - start));
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Fixes both content and user tables on the pool, and the
                                    // callback then runs in onPostExecute on the main thread.
                                    fixTables(tablesToUpdate, true);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    callback.run();
                                }
                            }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the full list of updated tables to every table to fix; user tables take part only
     * when fixUserTables is true.
     */
    public void fixTables(List<DbTable<?>> updatedTables, boolean fixUserTables) {
        long start = System.currentTimeMillis();
        List<DbTable<?>> tablesToFix;
        if (fixUserTables) {
            tablesToFix = tables;
        } else {
            tablesToFix = contentTables;
        }
        for (DbTable<?> table : tablesToFix) {
            table.fixTable((List) updatedTables, getWritableDatabase());
        }
        Log.d("Ready4", "fix tables - " + (System.currentTimeMillis() - start));
    }

    /**
     * Wraps keyword column names in brackets so SQLite accepts them; "order" becomes "[order]",
     * while "name" is returned as given.
     */
    public String getFixedName(String name) {
        return isKeyword(name) ? "[" + name + "]" : name;
    }

    /**
     * Starts the static and the dynamic sync together and calls downloadCallbacks once, after both
     * have reported.
     */
    public void downloadData(final DownloadCallbacks downloadCallbacks) {
        final long start = System.currentTimeMillis();
        Log.d("Ready4", "start download data");
        // One count for each data type; the outer callback fires when the second of the two
        // reports.
        final AtomicInteger dataTypeCounter = new AtomicInteger(2);
        final DownloadCallbacks callbacks = new DownloadCallbacks() {
            @Override
            public void onDataDownloaded(boolean isDataDownloaded) {
                // Combined with OR, so new data from either type is enough, and the flag stays set
                // until updateLocalData clears it.
                isNewDataDownloaded = isNewDataDownloaded || isDataDownloaded;
                if (dataTypeCounter.decrementAndGet() == 0) {
                    long current = System.currentTimeMillis();
                    Log.d("Ready4", "end download data - " + (current - start));
                    downloadCallbacks.onDataDownloaded(isNewDataDownloaded);
                }
            }
        };
        downloadData(true, callbacks);
        downloadData(false, callbacks);
    }

    public boolean isNewDataDownloaded() {
        return isNewDataDownloaded;
    }

    /**
     * Asks the server which resources of one data type changed since the last sync, then has each
     * affected table fetch its changed resource.
     */
    public void downloadData(final boolean isStatic, final DownloadCallbacks downloadCallbacks) {
        String dataTypeName;
        if (isStatic) {
            dataTypeName = "static";
        } else {
            dataTypeName = "dynamic";
        }
        String userId = Util.getIdFromUri(User.singleton.get().getIdValue());
        String lastModifiedData = LocalStorage.getInstance().get(LocalStorage.getLastSyncDateKey(isStatic));
        boolean filterByDevice = false;
        // Only dynamic requests with a stored last-sync date are filtered by device; a first
        // dynamic sync asks for all records.
        if (!isStatic && lastModifiedData != null) {
            filterByDevice = true;
        }
        // On a first sync, static data starts from the date held in string resources and dynamic
        // data starts from the user's creation date.
        if (lastModifiedData == null) {
            if (isStatic) {
                lastModifiedData = LtgApp.getInstance().getString(R.string.ltg_property_last_modified_data);
            } else {
                lastModifiedData = User.singleton.get().creation_date.getValue();
            }
        }
        final ServerRequest serverRequest = new ServerRequest.Builder("resource-meta/get-resource-state",
                ServerRequest.RequestName.GET_RESULT)
                .setParams(Collections.singletonMap("type", dataTypeName))
                .setFilterByDevice(filterByDevice, false)
                .setModifiedDate(lastModifiedData)
                .setIncludeDeleted(isStatic)
                .setUserId(userId)
                .build();
        // Captured for the inner callback, which stores this same date when the server reports
        // nothing changed.
        final String fixedModifiedData = lastModifiedData;
        serverRequest.execute(new Runnable() {
            @Override
            public void run() {
                List<DbTable<?>> tablesToDownload;
                if (isStatic) {
                    tablesToDownload = contentTables;
                } else {
                    tablesToDownload = userTables;
                }
                // The response text is read as JSON; see getModifiedTables for how null and empty
                // results arise.
                Map<DbTable<?>, List<String>> resourcesMap = getModifiedTables(tablesToDownload,
                        serverRequest.getResponseMessage());
                // A null map means the server turned sync off, and the stored date is left alone;
                // an empty map means nothing changed, and the requested date is saved, so a first
                // sync saves its starting date.
                if (resourcesMap == null || resourcesMap.size() == 0) {
                    if (resourcesMap != null) {
                        LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(isStatic), fixedModifiedData);
                    }
                    downloadCallbacks.onDataDownloaded(false);
                } else {
                    // Counted down once per table; the last table to report decides the outcome
                    // for this data type.
                    final AtomicInteger counter = new AtomicInteger(resourcesMap.size());
                    final AtomicBoolean isNewDataDownloaded = new AtomicBoolean();
                    for (Map.Entry<DbTable<?>, List<String>> entry : resourcesMap.entrySet()) {
                        final DbTable<?> table = entry.getKey();
                        List<String> resourceNames = entry.getValue();
                        table.downloadData(resourceNames, new DbTable.ServerDownloadCallback() {
                            @Override
                            public void onDownload(Map<String, ServerRequest.DownloadResults> resultsMap) {
                                // The AtomicBoolean here covers only this data type and shadows
                                // the field, which the outer callback updates.
                                if (table.isNewDataDownloaded()) {
                                    isNewDataDownloaded.set(true);
                                }
                                if (counter.decrementAndGet() == 0) {
                                    // When no table produced new data, the last-sync date moves to
                                    // the current UTC date right away; otherwise it is left for
                                    // updateLocalData, which uses the result dates.
                                    if (!isNewDataDownloaded.get()) {
                                        LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(isStatic), Util.getUtcDate());
                                    }
                                    downloadCallbacks.onDataDownloaded(isNewDataDownloaded.get());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Nullable
    private Map<DbTable<?>, List<String>> getModifiedTables(List<DbTable<?>> tables, String resourceState) {
        Map<DbTable<?>, List<String>> results = new HashMap<>();
        try {
            String syncingName = "is_enable_static_sync";
            JSONObject resourceStateObject = new JSONObject(resourceState);
            // A missing sync switch counts as enabled; only an explicit false returns null.
            if (resourceStateObject.isNull(syncingName) || resourceStateObject.getBoolean(syncingName)) {
                for (DbTable<?> table : tables) {
                    for (String resourceName : table.getResourceNames()) {
                        // A resource that is missing or null in the state object counts as
                        // unchanged.
                        if (!resourceStateObject.isNull(resourceName) && resourceStateObject.getBoolean(resourceName)) {
                            List<String> resourceNames = results.get(table);
                            if (resourceNames == null) {
                                resourceNames = new ArrayList<>();
                                results.put(table, resourceNames);
                            }
                            resourceNames.add(resourceName);
                            break;
                        }
                    }
                }
            } else {
                results = null;
            }
        } catch (Exception e) {
            Log.e("Ready4", "can't read resource state: " + e.getMessage());
        }
        return results;
    }

    /**
     * Called on the main thread after a loadContent run finishes, whether or not any table needed
     * loading.
     */
    public interface OnStaticLoadListener {
        void onLoad();
    }

    /**
     * Receives true if at least one table reported newly downloaded data.
     */
    public interface DownloadCallbacks {
        void onDataDownloaded(boolean isDataDownloaded);
    }
}
