/*
 * Builds the JSON body of a request in which user id, feed, triggers, config and in-app message
 * are each optional. A cc can only be made through the nested builder a, whose setters return the
 * builder for chaining; its d() then produces the immutable cc. a() writes only the fields that
 * are set, so a null field means its key is left out. b() reuses that output to decide whether
 * anything beyond a user id was asked for.
 */
package bo.app;

import com.appboy.models.IPutIntoJson;
import com.appboy.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class cc implements bp, IPutIntoJson {
    private final String a;
    private final Boolean b;
    private final Boolean c;
    private final ca d;
    private final cb e;

    @Override
    public Object forJsonPut() {
        return a();
    }

    private cc(String userId, Boolean getFeed, Boolean getTriggers, ca config, cb getInAppMessage) {
        this.a = userId;
        this.b = getFeed;
        this.c = getTriggers;
        this.d = config;
        this.e = getInAppMessage;
    }

    public JSONObject a() {
        JSONObject json = new JSONObject();
        try {
            // A null or empty user id counts as absent, so an empty string writes no user_id key.
            if (!StringUtils.isNullOrEmpty(this.a)) {
                json.put("user_id", this.a);
            }

            if (this.b != null) {
                json.put("feed", this.b);
            }

            if (this.c != null) {
                json.put("triggers", this.c);
            }

            if (this.d != null) {
                json.put("config", this.d.a());
            }

            if (this.e != null) {
                json.put("in_app_message", this.e.a());
            }
        } catch (JSONException e) {
            // On a JSONException the whole result becomes null rather than a partly filled object.
            json = null;
        }
        return json;
    }

    public boolean c() {
        return this.d != null;
    }

    public boolean d() {
        return this.c != null;
    }

    // True when the request carries nothing beyond an optional user id.
    @Override
    public boolean b() {
        JSONObject json = a();
        return json.length() == 0 || (json.length() == 1 && json.has("user_id"));
    }

    public static class a {
        private String a;
        private Boolean b;
        private Boolean c;
        private ca d;
        private cb e;

        public a a(String userId) {
            this.a = userId;
            return this;
        }

        /**
         * Sets the feed flag. The builder can only set flags to true, so b and c in a built cc are
         * always either null or TRUE.
         */
        public a a() {
            this.b = true;
            return this;
        }

        public a b() {
            this.c = true;
            return this;
        }

        public a a(ca config) {
            this.d = config;
            return this;
        }

        /**
         * Creates a fresh cb on every call instead of taking one from the caller.
         */
        public a c() {
            this.e = new cb();
            return this;
        }

        public cc d() {
            return new cc(a, b, c, d, e);
        }
    }
}
