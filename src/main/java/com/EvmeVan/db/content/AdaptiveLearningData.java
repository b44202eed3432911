/*
 * Stores adaptive-learning model data as JSON text keyed by a model type and a data type, and
 * parses it into lookup maps. Each public getter calls get with one (ModelType, DataType) pair,
 * reads the data column and builds a map from it. Every getter returns an empty map when no row
 * exists, the text is empty, or parsing throws anything. In that case, entries already parsed are
 * discarded instead of being returned in part.
 */
package com.EvmeVan.db.content;

import android.text.TextUtils;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdaptiveLearningData extends DbElement {

    /**
     * Fixed length of each QuestionData.channels array, whatever the stored multiplier count.
     */
    public static final int CHANNEL_COUNT = 5;

    public enum ModelType {
        TEST,
        CATEGORY,
        SECTION,
        LESSON,
        QUESTION
    }

    public enum DataType {
        SCORE_LUT,
        WINDOW_FACTORS,
        MULTIPLIERS
    }

    public static final AdaptiveLearningDataTable table = new AdaptiveLearningDataTable();
    public static final DbParcelable<AdaptiveLearningData> CREATOR = new DbParcelable<>(AdaptiveLearningData.class);
    public static final AdaptiveLearningData properties = table.getElement();

    public DbInteger model_type = new DbInteger("model_type", null);
    public DbInteger data_type = new DbInteger("data_type", null);
    public DbString data = new DbString("data", null);
    @DbId public DbString resource_uri = new DbString("resource_uri", null);
    public DbString uuid = new DbString("uuid", null);

    public static class AdaptiveLearningDataTable extends DbTable<AdaptiveLearningData> {
        public AdaptiveLearningDataTable() {
            super(AdaptiveLearningData.class);

            setServerHandler(new LtgServerHandler<>(this));
        }
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(model_type, data_type, data, resource_uri, uuid);
    }

    /**
     * Matches on the enum ordinals stored in model_type and data_type, and returns the first
     * matching row, or null when there is none.
     */
    public static AdaptiveLearningData get(ModelType modelType, DataType dataType) {
        Map<DbProperty, Object> params = new HashMap<>();
        params.put(properties.model_type, modelType.ordinal());
        params.put(properties.data_type, dataType.ordinal());
        List<AdaptiveLearningData> dataList = table.getBy(params);
        return dataList.size() > 0 ? dataList.get(0) : null;
    }

    public static Map<String, double[]> getCategoryToWindowFactors() {
        AdaptiveLearningData adaptiveLearningData = get(ModelType.CATEGORY, DataType.WINDOW_FACTORS);
        if (adaptiveLearningData != null && !TextUtils.isEmpty(adaptiveLearningData.data.getValue())) {
            try {
                // Expects an array of {"uuid": ..., "data": [numbers]}; each uuid maps to its
                // numbers in order, and a repeated uuid keeps the last entry.
                JSONArray arr = new JSONArray(adaptiveLearningData.data.getValue());
                Map<String, double[]> categoryToWindowFactors = new HashMap<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String uuid = obj.getString("uuid");
                    JSONArray objWindowFactors = obj.getJSONArray("data");
                    double[] windowFactors = new double[objWindowFactors.length()];
                    for (int j = 0; j < windowFactors.length; j++) {
                        windowFactors[j] = objWindowFactors.getDouble(j);
                    }
                    categoryToWindowFactors.put(uuid, windowFactors);
                }
                return categoryToWindowFactors;
            } catch (Exception e) {

            }
        }

        return new HashMap<>();
    }

    public static class QuestionData {
        public double centerValue;
        public double[] channels;
    }

    public static Map<String, QuestionData> getQuestionsData() {
        AdaptiveLearningData adaptiveLearningData = get(ModelType.QUESTION, DataType.MULTIPLIERS);
        if (adaptiveLearningData != null && !TextUtils.isEmpty(adaptiveLearningData.data.getValue())) {
            try {
                JSONArray arr = new JSONArray(adaptiveLearningData.data.getValue());
                Map<String, QuestionData> questionsData = new HashMap<>();
                for (int i = 0; i < arr.length(); i++) {
                    QuestionData questionData = new QuestionData();
                    JSONObject obj = arr.getJSONObject(i);
                    String uuid = obj.getString("uuid");

                    // center_value is required, so an entry without it makes the whole call return
                    // an empty map.
                    questionData.centerValue = obj.getDouble("center_value");

                    JSONArray objMultipliers = obj.getJSONArray("multipliers");
                    // Unfilled channels stay 0.0. With more than five multipliers the index
                    // overflows, the exception is caught, and the method returns an empty map.
                    questionData.channels = new double[CHANNEL_COUNT];
                    for (int j = 0; j < objMultipliers.length(); j++) {
                        questionData.channels[j] = objMultipliers.getDouble(j);
                    }

                    questionsData.put(uuid, questionData);
                }
                return questionsData;
            } catch (Exception e) {

            }
        }

        return new HashMap<>();
    }

    public static Map<Double, Integer> getTestScoreLUT() {
        AdaptiveLearningData adaptiveLearningData = get(ModelType.TEST, DataType.SCORE_LUT);
        if (adaptiveLearningData != null && !TextUtils.isEmpty(adaptiveLearningData.data.getValue())) {
            try {
                JSONObject json = new JSONObject(adaptiveLearningData.data.getValue());
                // Here the stored text is one JSON object used directly as the lookup table, not
                // an array of per-uuid entries.
                return getScoreLUT(json);
            } catch (Exception e) {

            }
        }

        return new HashMap<>();
    }

    public static Map<String, Map<Double, Integer>> getCategoryToScoreLUT() {
        return getObjectToScoreLUT(ModelType.CATEGORY);
    }

    public static Map<String, Map<Double, Integer>> getSectionToScoreLUT() {
        return getObjectToScoreLUT(ModelType.SECTION);
    }

    public static Map<String, Map<Double, Integer>> getLessonToScoreLUT() {
        return getObjectToScoreLUT(ModelType.LESSON);
    }

    private static Map<String, Map<Double, Integer>> getObjectToScoreLUT(ModelType modelType) {
        AdaptiveLearningData adaptiveLearningData = get(modelType, DataType.SCORE_LUT);
        if (adaptiveLearningData != null && !TextUtils.isEmpty(adaptiveLearningData.data.getValue())) {
            try {
                // Expects an array of {"uuid": ..., "data": {score: value}}; each inner object is
                // turned into its own lookup table via getScoreLUT.
                JSONArray arr = new JSONArray(adaptiveLearningData.data.getValue());
                Map<String, Map<Double, Integer>> objectToScoreLUT = new HashMap<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    JSONObject objLUT = obj.getJSONObject("data");
                    Map<Double, Integer> scoreLUT = getScoreLUT(objLUT);
                    String uuid = obj.getString("uuid");
                    objectToScoreLUT.put(uuid, scoreLUT);
                }
                return objectToScoreLUT;
            } catch (Exception e) {

            }
        }

        return new HashMap<>();
    }

    /**
     * Turns each key into a double and its value into an int; for example, {"0.5": 200, "1": 450}
     * gives 0.5→200 and 1.0→450. A key that is not numeric throws NumberFormatException, which the
     * callers' catch-all turns into an empty map.
     */
    private static Map<Double, Integer> getScoreLUT(JSONObject json) throws JSONException {
        Map<Double, Integer> scoreLUT = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            scoreLUT.put(Double.parseDouble(key), json.getInt(key));
        }
        return scoreLUT;
    }
}
