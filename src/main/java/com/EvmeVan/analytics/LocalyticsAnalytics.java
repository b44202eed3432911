/*
 * Sends analytics to the static Localytics SDK. identify remembers the user's email and sets it as
 * identifier, customer id and email before uploading, and clear uploads and then clears the
 * customer id. Each LocalyticsEvent stores set() values as strings in the inherited properties
 * map, which send tags as one event before uploading.
 */
package com.EvmeVan.analytics;

import android.util.Log;

import com.EvmeVan.db.user.User;
import com.localytics.android.Localytics;

import java.util.Date;
import java.util.Map;

public class LocalyticsAnalytics extends AbsAnalyticsEvent {
	
	/**
	 * Email from the last identify; every set() writes it again as the Email profile attribute, so
	 * before identify that value is null.
	 */
	private String email;
	
	@Override
	public void init() {}

	@Override
	public void updateRefferal(Map<String, String> values) {}

	@Override
	public void identify(User usr, boolean is_first_login) {
		// An exception from the user fields or the SDK is logged and swallowed, so it does not
		// stop the facade's loop over the remaining backends.
		try{
			email = usr.email.getValue();
			Localytics.setIdentifier("Email", email);
			Localytics.setCustomerId(email);
			Localytics.setCustomerFirstName(usr.first_name.getValue());
			Localytics.setCustomerLastName(usr.last_name.getValue());
			Localytics.setCustomerEmail(email);
			Localytics.upload();
		} catch (Exception e) {
			Log.e("Ready4", "Analytics can't set identity: " + e.getMessage());
		}
	}

	@Override
	public void registerPush(String token) {}

	@Override
	public void flush() {
		Localytics.upload();
	}

	@Override
	public Event newEvent(String name) {
		return new LocalyticsEvent(name);
	}
	
	@Override
	public void clear() {
		flush();
		Localytics.setCustomerId(null);
	}
	
	class LocalyticsEvent extends Event{

		LocalyticsEvent(String name) {
			this.name = name;
		}
		
		@Override
		public Event set(String demensionName, Object value) {
			return set(demensionName, value, true);
		}
		
		/**
		 * Values are stringified, so a null becomes the text null. With AddToProfile the value
		 * also goes to the application-scope attribute event_dimension, e.g. Login_method.
		 * Failures are logged and this is still returned.
		 */
		public Event set(String demensionName, Object value, boolean AddToProfile){
			try {
				properties.put(demensionName, String.valueOf(value));
				if(AddToProfile)
					setProfileAttribute(name+"_"+demensionName, String.valueOf(value));
				setProfileAttribute("Email",email);
			} catch (Exception e) {
				Log.e("Ready4", "can't set property to the analytics event", e);
			}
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

		@Override
		public Event increment(String demensionName, int number) {
			Localytics.incrementProfileAttribute(demensionName, number);
			return this;
		}

		/**
		 * These overloads without onlyApplicationScope are the ones that write to Localytics;
		 * set() calls the String one directly.
		 */
		public Event setProfileAttribute(Integer number) {
			return setProfileAttribute(name,number);
		}

		public Event setProfileAttribute(String demensionName, Integer number) {
			if (number != null) 
				Localytics.setProfileAttribute(demensionName, number);
			return this;
		}
		
		@Override
		public Event setProfileAttribute(Integer number, boolean onlyApplicationScope) {
			return null;
		}

		@Override
		public Event setProfileAttribute(String demensionName, Integer number, boolean onlyApplicationScope) {
			return null;
		}

		public Event setProfileAttribute(Date date) {
			return setProfileAttribute(name,date);
		}

		public Event setProfileAttribute(String demensionName, Date date) {
			// Date and string attributes are written in application scope.
			Localytics.setProfileAttribute(demensionName, date, Localytics.ProfileScope.APPLICATION);
			return this;
		}
		
		@Override
		public Event setProfileAttribute(Date date, boolean onlyApplicationScope) {
			return null;
		}
		
		@Override
		public Event setProfileAttribute(String demensionName, Date date, boolean onlyApplicationScope) {
			return null;
		}

		public Event setProfileAttribute(String demensionName, String value) {
			Localytics.setProfileAttribute(demensionName, value, Localytics.ProfileScope.APPLICATION);
			return this;
		}

		@Override
		public Event setProfileAttribute(String demensionName, String value, boolean onlyApplicationScope) {
			return null;
		}
		
		@Override
		public Event setProfileAttribute(String demensionName, Boolean value, boolean onlyApplicationScope) {
			return this;
		}

		@Override
		public void removeProfileAttribute(String demensionName) {}

		@Override
		public void startTimeEvent() {}
		@Override
		public void send() {
			// Tags with all stringified properties, then uploads at once so each sent event is
			// flushed.
			Localytics.tagEvent(name, properties);
			flush();
		}
	}

}
