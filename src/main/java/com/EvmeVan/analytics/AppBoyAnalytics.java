/*
 * Sends analytics to the Appboy SDK, which is configured and bound to the application instance
 * once, in the constructor. Session calls map onto the SDK's current user: identify switches the
 * user by email and copies profile fields and three flag attributes, updateRefferal records
 * attribution, and flush requests an immediate upload. Each AppBoyEvent gathers typed properties
 * that send logs as one custom event, while increment and setProfileAttribute write straight to
 * the current user's custom attributes.
 */
package com.EvmeVan.analytics;

import android.text.TextUtils;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.billing.BillingManager;
import com.appboy.Appboy;
import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.models.outgoing.AttributionData;

import java.util.Date;
import java.util.Map;

public class AppBoyAnalytics extends AbsAnalyticsEvent {
	final Appboy api;
	private AppboyProperties props;
		
	public AppBoyAnalytics(){
		props = new AppboyProperties();
		AppboyConfig appboyConfig = new AppboyConfig.Builder()
		    .setTriggerActionMinimumTimeIntervalSeconds(0)
		    .build();
		Appboy.configure(LtgApp.getInstance(), appboyConfig);
		api = Appboy.getInstance(LtgApp.getInstance());
	}
	
	@Override
	public void init() {}

	@Override
	public void updateRefferal(Map<String, String> values) {
		// A missing media_source falls back to Organic and a missing campaign stays null; for
		// example, a map holding only media_source x gives attribution (x, null, null, null).
		String media_source = "Organic";
		if (values.containsKey(AnalyticsEvent.MEDIA_SOURCE)) {
			media_source = values.get(AnalyticsEvent.MEDIA_SOURCE);
		}
		String media_source_campaign = null;
		if (values.containsKey(AnalyticsEvent.MEDIA_SOURCE_CAMPAIGN)) {
			media_source_campaign = values.get(AnalyticsEvent.MEDIA_SOURCE_CAMPAIGN);
		}
		AttributionData attributionData = new AttributionData(media_source, media_source_campaign, null, null);
		api.getCurrentUser().setAttributionData(attributionData);
	}

	@Override
	public void identify(User usr, boolean is_first_login) {
		// changeUser comes first so every following attribute lands on the profile for this email.
		api.changeUser(usr.email.getValue());//replace by id?
		api.getCurrentUser().setFirstName(usr.first_name.getValue());
		api.getCurrentUser().setLastName(usr.last_name.getValue());
		api.getCurrentUser().setEmail(usr.email.getValue());
		// A prefix without a plus gets one, e.g. area code 972 and number 501234567 give
		// +972501234567; a prefix already containing + is kept as is.
		String prefix = usr.phone_area_code.getValue();
		if(prefix!=null && !prefix.contains("+"))
			prefix = "+"+prefix;
		api.getCurrentUser().setPhoneNumber(prefix + usr.phone_number.getValue());
		api.getCurrentUser().setHomeCity(usr.city.getValue());//TODO is it a UI field?
		api.getCurrentUser().setCountry(usr.country.getValue());
		api.getCurrentUser().setAvatarImageUrl(usr.avatar.getValue());//TODO must be large?
		
		//Set Custom attribute 
		api.getCurrentUser().setCustomUserAttribute("Rate Us", usr.is_rate_us.getValue()!=null?usr.is_rate_us.getValue():false);
		api.getCurrentUser().setCustomUserAttribute("Share", usr.is_share.getValue()!=null?usr.is_share.getValue():false);
		api.getCurrentUser().setCustomUserAttribute("Purchase", BillingManager.getInstance().isPremium());
	}

	@Override
	public void registerPush(String token) {
		api.registerAppboyPushMessages(token);
	}

	@Override
	public void flush() {
		api.requestImmediateDataFlush();
	}

	@Override
	public void clear() {}
	
	@Override
	public Event newEvent(String name) {
		return new AppBoyEvent(name);
	}
	/**
	 * Each AppBoyEvent owns its own property set, so events on this backend do not share
	 * properties.
	 */
	class AppBoyEvent extends Event{
		/**
		 * The inherited properties map is not used on this backend; send logs this set.
		 */
		private AppboyProperties props;

		public AppBoyEvent(String name) {
			this.name = name;
			props = new AppboyProperties();
		}

		@Override//replace to send
		public Event set(String demensionName, Object value) {
			return set(demensionName, value, true);
		}
		
		/**
		 * Only Boolean, String, Integer, Double and Long values go into the event properties;
		 * other types are skipped there. With AddToProfile the value is also stored as a string
		 * profile attribute named event_dimension, e.g. event Signup with dimension plan gives
		 * Signup_plan.
		 */
		public Event set(String demensionName, Object value, boolean AddToProfile){
			if(value instanceof Boolean){
				props.addProperty(demensionName, (boolean) value);
			} else if(value instanceof String){
				props.addProperty(demensionName, (String)value);
			} else if(value instanceof Integer){
				props.addProperty(demensionName, (Integer)value);
			} else if(value instanceof Double){
				props.addProperty(demensionName, (Double)value);
			} else if(value instanceof Long){
				props.addProperty(demensionName, (Long)value);
			}
			if(AddToProfile)
				setProfileAttribute(name+"_"+demensionName, String.valueOf(value), false);
			return this;
		}

		@Override
		public Event increment() {
			return increment(name,1);
		}

		@Override
		public Event increment(String demensionName) {
			return increment(demensionName, 1);
		}

		/**
		 * Increments a custom attribute on the current user rather than an event property, so it
		 * takes effect without send().
		 */
		@Override
		public Event increment(String demensionName, int number) {
			api.getCurrentUser().incrementCustomUserAttribute(demensionName, number);
			return this;
		}
		
		@Override
		public Event setProfileAttribute(Integer number, boolean onlyApplicationScope) {
			return setProfileAttribute(name,number,onlyApplicationScope);
		}

		@Override
		public Event setProfileAttribute(String demensionName, Integer number, boolean onlyApplicationScope) {
			// Null numbers, dates and booleans, and empty strings, are ignored rather than
			// written.
			if (number != null) 
				api.getCurrentUser().setCustomUserAttribute(demensionName, number);
			return this;
		}
		
		@Override
		public Event setProfileAttribute(Date date, boolean onlyApplicationScope) {
			return setProfileAttribute(name,date,onlyApplicationScope);
		}
		
		@Override
		public Event setProfileAttribute(String demensionName, Date date, boolean onlyApplicationScope) {
			if (date != null) 
				api.getCurrentUser().setCustomUserAttributeToSecondsFromEpoch(demensionName,date.getTime());
			return this;
		}
		
		@Override
		public Event setProfileAttribute(String demensionName, String value, boolean onlyApplicationScope) {
			if(!TextUtils.isEmpty(value)) 
				api.getCurrentUser().setCustomUserAttribute(demensionName, value);
			return this;
		}
		
		@Override
		public Event setProfileAttribute(String demensionName, Boolean value, boolean onlyApplicationScope) {
			if(value!=null)
				api.getCurrentUser().setCustomUserAttribute(demensionName, value);
			return this;
		}


		@Override
		public void removeProfileAttribute(String demensionName) {
			api.getCurrentUser().unsetCustomUserAttribute(demensionName);
		}

		@Override
		public void send() {
			// Logs the event with the properties gathered by set(); profile attributes were
			// already written when set() ran.
			api.logCustomEvent(name, props);
		}

		/**
		 * No timing here; timed events reach this backend only through the send that the facade's
		 * pause and stop calls make.
		 */
		@Deprecated
		@Override
		public void startTimeEvent() {}
	}

}
