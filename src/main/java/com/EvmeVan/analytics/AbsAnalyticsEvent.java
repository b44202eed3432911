/*
 * Defines the contract each analytics backend implements: session-level calls (setup, referral
 * attribution, user identity, push token, flush, clear) plus a factory for per-backend Event
 * objects. A facade keeps one instance per backend and calls each of these methods on every
 * backend in turn. Each Event collects properties for one named event, writes user-profile
 * attributes and is finally sent.
 */
package com.EvmeVan.analytics;

import com.EvmeVan.db.user.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsAnalyticsEvent {
	
	public abstract void init();
	public abstract void updateRefferal(Map<String, String> values);
	public abstract void identify(User usr, boolean is_first_login);
	public abstract void registerPush(String token);
	public abstract void flush();
	public abstract void clear();
	public abstract Event newEvent(String name);
	
	/**
	 * Inner class, so each Event belongs to the backend instance that created it through newEvent;
	 * the shown subclasses assign name themselves and get the properties map from the protected
	 * constructor.
	 */
	public abstract class Event{
		protected String name;
		protected Map<String, String> properties;
		protected Event(){
			properties = new HashMap<String, String>();
		}
		private Event(String name){
			this();
			this.name = name;
		}
		public abstract Event set(String demensionName, Object value);
		public abstract Event set(String demensionName, Object value, boolean AddToProfile);
		public abstract Event increment();
		public abstract Event increment(String demensionName);
		public abstract Event increment(String demensionName, int number);
		public abstract Event setProfileAttribute(Integer number, boolean onlyApplicationScope);
		public abstract Event setProfileAttribute(String demensionName, Integer number, boolean onlyApplicationScope);
		public abstract Event setProfileAttribute(Date date, boolean onlyApplicationScope);
		public abstract Event setProfileAttribute(String demensionName, Date date, boolean onlyApplicationScope);
		public abstract Event setProfileAttribute(String demensionName, String value, boolean onlyApplicationScope);
		public abstract Event setProfileAttribute(String demensionName, Boolean isRatedUs, boolean onlyApplicationScope);
		public abstract void removeProfileAttribute(String demensionName);
		public abstract void startTimeEvent();
		public abstract void send();
	}
}
