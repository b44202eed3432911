/*
 * Reports analytics to Mixpanel through one MixpanelAPI instance obtained in the constructor. It
 * covers profile ("people") attributes, super properties that Mixpanel attaches to every later
 * event, user identity and the push registration id. newEvent hands out an inner MixPanelEvent,
 * which collects properties into its own JSONObject and tracks them under the event name when send
 * is called. Each new event also replaces the outer props field, so getProp always returns the
 * property object of the most recently created event, even after that event was sent.
 */
package com.EvmeVan.analytics;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.billing.BillingManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelAnalytics extends AbsAnalyticsEvent {

	private final MixpanelAPI api;

    /**
     * Replaced by every MixPanelEvent constructor with that event's property object; before any
     * event exists it is an empty object.
     */
    private JSONObject props = new JSONObject();

    public MixPanelAnalytics(){
        api = MixpanelAPI.getInstance(LtgApp.getInstance(), LtgApp.getInstance().getMixPanelToekn());
    }

    /**
     * Returns the live object, not a copy, so later set calls on the latest event show up in it.
     */
    public JSONObject getProp(){
        return props;
    }


    @Override
    public void init() {
        // setOnce keeps a value already on the profile, while the super property tags every event
        // tracked after this call with the device.
        api.getPeople().setOnce("Device", "Android");
        Map<String, Object> superProperties = new HashMap<>();
        superProperties.put("Device", "Android");
        api.registerSuperPropertiesMap(superProperties);
    }

    @Override
    public void updateRefferal(Map<String, String> refferal) {
        // With no media_source key the source defaults to "Organic"; the campaign has no default
        // and stays null when its key is absent, and that null is passed on to both the profile
        // and the super properties.
        String media_source = "Organic";
        if(refferal.containsKey("media_source"))
            media_source = refferal.get("media_source");
        String campaign = null;
        if(refferal.containsKey("media_source_campaign"))
            campaign = refferal.get("media_source_campaign");
        api.getPeople().set("Media Source", media_source);
        api.getPeople().set("Media Source Campaign", campaign);
        Map<String, Object> superProperties = new HashMap<>();
        superProperties.put("Media Source", media_source);
        superProperties.put("Media Source Campaign", campaign);
        api.registerSuperPropertiesMap(superProperties);
    }

    @Override
    public void identify(User user, boolean isSignup) {
        String email = user.email.getValue();
        // On sign-up the email is aliased to the current distinct id, so events tracked before
        // sign-up stay on the same user; on login the email becomes the distinct id directly.
        if(isSignup)
            api.alias(email, api.getDistinctId());
        else
            api.identify(email);
        api.getPeople().identify(email);
        api.getPeople().set("$first_name", user.first_name.getValue());
        api.getPeople().set("$last_name", user.last_name.getValue());
        api.getPeople().set("$email", email);
        String dialCode = user.phone_area_code.getValue();
        // Adds a leading plus when the code lacks one, for example "44" becomes "+44", before it
        // is joined directly to the number.
        if(dialCode != null && !dialCode.contains("+"))
            dialCode = "+" + dialCode;
        api.getPeople().set("Phone Number", dialCode + user.phone_number.getValue());
        api.getPeople().set("$address", user.address.getValue());
        api.getPeople().set("Rate Us", user.is_rate_us.getValue());
        api.getPeople().set("Share", user.is_share.getValue());
        // Purchase becomes the purchase source for premium users, "Old User" when premium is
        // required but this user is exempt from purchasing, and "False" in every other case.
        if(BillingManager.getInstance().isPremium())
            api.getPeople().set("Purchase", BillingManager.getInstance().getPurchaseSource().toString());
        else if(!BillingManager.getInstance().isUserRequiredPurchase(user) && TweakManager.getInstance().isPremiumRequired())
            api.getPeople().set("Purchase", "Old User");
        else
            api.getPeople().set("Purchase", "False");
    }

    @Override
    public void registerPush(String key) {
        api.getPeople().setPushRegistrationId(key);
    }

    @Override
    public void flush() {
        api.flush();
    }

    @Override
    public Event newEvent(String name) {
        return new MixPanelEvent(name);
    }

    @Override
    public void clear() {
        api.reset();
    }

    class MixPanelEvent extends Event {

        private JSONObject props;

        public MixPanelEvent(String name) {
            this.name = name;

            props = new JSONObject();
            // Shares this event's property object with the outer class, which is what getProp
            // later reads.
            MixPanelAnalytics.this.props = props;
        }

        @Override
        public Event set(String propertyName, Object propertyValue) {
            return set(propertyName,propertyValue,true);
        }

        @Override
        public Event set(String propertyName, Object propertyValue, boolean alsoSendProfile) {

            try {
                props.put(propertyName, propertyValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // For example, event "Quiz" with set("score", 5) also sets the profile attribute
            // "Quiz_score" to "5", overwriting rather than setting once.
            if(alsoSendProfile)
                setProfileAttribute(name + "_" + propertyName,String.valueOf(propertyValue), false);

            return this;
        }
        @Override
        public Event increment() {
            // Uses the event's own name as the profile counter and adds 1 to it.
            return increment(name,1);
        }

        @Override
        public Event increment(String name) {
            return increment(name,1);
        }

        /**
         * The name parameter shadows the event name, so this counts on whichever profile property
         * is passed in.
         */
        @Override
        public Event increment(String name,int incrementBy) {
            api.getPeople().increment(name,incrementBy);
            return this;
        }

        @Override
        public Event setProfileAttribute(Integer number, boolean onlyOnce) {
            // Writes the number under the event's name as the profile attribute.
            return setProfileAttribute(name,number,onlyOnce);
        }

        @Override
        public Event setProfileAttribute(String name, Integer number, boolean onlyOnce) {
            if(onlyOnce)
                api.getPeople().setOnce(name,number);
            else
                api.getPeople().set(name,number);

            return this;
        }

        @Override
        public Event setProfileAttribute(Date date, boolean onlyOnce) {
            return setProfileAttribute(name,date,onlyOnce);
        }

        @Override
        public Event setProfileAttribute(String name, Date date, boolean onlyOnce) {
            if(onlyOnce)
                api.getPeople().setOnce(name,date);
            else
                api.getPeople().set(name,date);

            return this;
        }

        @Override
        public Event setProfileAttribute(String name, String attribute, boolean onlyOnce) {
            if(onlyOnce)
                api.getPeople().setOnce(name,attribute);
            else
                api.getPeople().set(name,attribute);

            return this;
        }

        @Override
        public Event setProfileAttribute(String name, Boolean attribute, boolean onlyOnce) {
            if(onlyOnce)
                api.getPeople().setOnce(name,attribute);
            else
                api.getPeople().set(name,attribute);

            return this;
        }

        @Override
        public void removeProfileAttribute(String name) {
            api.getPeople().unset(name);
        }

        @Override
        public void send() {
            // Properties are sent only when at least one was set; otherwise the event is tracked
            // by name alone.
            if(props != null && props.length() > 0)
                api.track(name,props);
            else
                api.track(name);
        }

        @Override
        public void startTimeEvent() {
            // Mixpanel starts a timer under this name and adds the elapsed duration to the next
            // tracked event with the same name.
            api.timeEvent(name);
        }
    }


}
