/*
 * Fans analytics calls out to three backends held in a static list, in the order Localytics,
 * Mixpanel, Appboy. Static methods forward session calls to each backend. An instance wraps one
 * backend Event per backend for a single event name, forwards each builder call to all of them and
 * keeps its own copy of the set() values. Timed events live in the shared static
 * durationProperties map keyed by event name: startTimeEvent registers the instance's property
 * map, pauseTimeEvents and stopTimeEvent send an event rebuilt from it, and continueTimeEvents
 * restarts timing on every backend after a resume.
 */
package com.EvmeVan.analytics;

import android.util.Log;

import com.EvmeVan.analytics.AbsAnalyticsEvent.Event;
import com.EvmeVan.db.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AnalyticsEvent {
	public static final String MEDIA_SOURCE = "media_source";
	public static final String MEDIA_SOURCE_CAMPAIGN = "media_source_campaign";
	/**
	 * Filled once in the static block; because the backends are constructed there, the Appboy
	 * backend configures its SDK as soon as this class is first loaded.
	 */
	private static List<AbsAnalyticsEvent> analyticsEventsList;
	private List<Event> events;
	private Map<String, Object> properties;
	private String name;
	/**
	 * Maps an event name to the property map of the instance that started timing it; there is one
	 * entry per name, so a second start with the same name is rejected.
	 */
	private static Map<String, Map<String, Object>> durationProperties;

	static{
		analyticsEventsList = new ArrayList<AbsAnalyticsEvent>();
		analyticsEventsList.add(new LocalyticsAnalytics());
		analyticsEventsList.add(new MixPanelAnalytics());
		analyticsEventsList.add(new AppBoyAnalytics());
		durationProperties = new HashMap<String, Map<String,Object>>();
	}
	
	public static void init(){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.init();
		}
	}
	
	public static void updateRefferal(Map<String, String> values){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.updateRefferal(values);
		}
	}
	
	/**
	 * The tweak refresh runs only after every backend has switched to the new user.
	 */
	public static void identify(User usr, boolean isPerviousSet){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.identify(usr, isPerviousSet);
		}
		TweakManager.getInstance().refresh();
	}
	
	public static void registerPush(String token){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.registerPush(token);
		}
	}
	public static void flush(){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.flush();
		}
	}
	
	public static void clear(){
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			absAnalyticsEvent.clear();
		}
	}

	public static void stopTimeEvent(String eventName){
		if (durationProperties.containsKey(eventName)) {
			// Sends before removing, since sendTimeEvent looks up the stored properties by name.
			sendTimeEvent(eventName);
			durationProperties.remove(eventName);
		} else {
			Log.e("Analytics Event", eventName + " not found in the events collection");
		}
	}
	
	/**
	 * Builds a fresh event from the stored properties with AddToProfile false, so replaying them
	 * does not write the name_dimension profile attributes a second time.
	 */
	private static void sendTimeEvent(String eventName){
		AnalyticsEvent ev = new AnalyticsEvent(eventName);
		Map<String, Object> eventProp = durationProperties.get(eventName);
		for (Entry<String, Object> en : eventProp.entrySet()) {
			ev.set(en.getKey(), en.getValue(), false);
		}
		ev.send();
	}
	
	public static void continueTimeEvents(){
		for (String eventName : durationProperties.keySet()) {
			AnalyticsEvent ev = new AnalyticsEvent(eventName);
			ev.trackTimeAfterResume();
		}
	}
	
	/**
	 * Sends each timed event but keeps its entry, so continueTimeEvents can restart it and
	 * stopTimeEvent can still send it later.
	 */
	public static void pauseTimeEvents(){
		for (String eventName : durationProperties.keySet()) {
			sendTimeEvent(eventName);
		}
	}
	
	/**
	 * Asks each backend for its own Event, so every builder call below reaches all backends.
	 */
	public AnalyticsEvent(String name){
		this.name = name;
		properties = new HashMap<String, Object>();
		events = new ArrayList<AbsAnalyticsEvent.Event>();
		for (AbsAnalyticsEvent absAnalyticsEvent : analyticsEventsList) {
			events.add(absAnalyticsEvent.newEvent(name));
		}
	}
	
	public AnalyticsEvent set(String demensionName, Object value){
		return set(demensionName, value, true);
	}
	
	/**
	 * Values are also kept in properties; startTimeEvent stores this same map, so set() calls made
	 * after the start still show up when the timed event is sent.
	 */
	public AnalyticsEvent set(String demensionName, Object value, boolean AddToProfile){
		for (Event event : events) {
			event.set(demensionName, value,AddToProfile);
		}
		properties.put(demensionName, value);
		return this;
	}
	
	/**
	 * Uses the event name as the counter name and adds 1.
	 */
	public AnalyticsEvent increment(){
		return increment(this.name,1);
	}
	
	public AnalyticsEvent increment(String demensionName){
		return increment(demensionName,1);
	}
	
	public AnalyticsEvent increment(String demensionName, int number){
		for (Event event : events) {
			event.increment(demensionName, number);
		}
		return this;
	}
	
	public AnalyticsEvent setProfileAttribute(Integer number){
		return setProfileAttribute(name,number);
	}
	
	/**
	 * The shorter overloads pass onlyApplicationScope as false.
	 */
	public AnalyticsEvent setProfileAttribute(String demensionName, Integer number){
		return setProfileAttribute(demensionName, number, false);
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, Integer number, boolean onlyApplicationScope){
		for (Event event : events) {
			event.setProfileAttribute(demensionName, number, onlyApplicationScope);
		}
		return this;
	}
	
	public AnalyticsEvent setProfileAttribute(Date date){
		return setProfileAttribute(name,date);
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, Date date){
		return setProfileAttribute(demensionName, date,false);
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, Date date, boolean onlyApplicationScope){
		for (Event event : events) {
			event.setProfileAttribute(demensionName, date, onlyApplicationScope);
		}
		return this;
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, String value){
		return setProfileAttribute(demensionName, value, false);
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, String value, boolean onlyApplicationScope){
		for (Event event : events) {
			event.setProfileAttribute(demensionName, value, onlyApplicationScope);
		}
		return this;
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, Boolean value){
		return setProfileAttribute(demensionName, value, false);
	}
	
	public AnalyticsEvent setProfileAttribute(String demensionName, Boolean value, boolean onlyApplicationScope){
		for (Event event : events) {
			event.setProfileAttribute(demensionName, value, onlyApplicationScope);
		}
		return this;
	}
	
	
	public void removeProfileAttribute(String demensionName){
		for (Event event : events) {
			event.removeProfileAttribute(demensionName);
		}
	}
	
	public void send(){
		for (Event event : events) {
			event.send();
		}
	}
	
	public void startTimeEvent(){
		if (durationProperties.containsKey(this.name)){
			Log.e("Analytics Event", "Event with " + this.name + " is already exist. Please pay attention event name is unique");
		} else {
			// The map stored is this instance's properties object, not a copy.
			durationProperties.put(this.name, this.properties);
			for (Event event : events) {
				event.startTimeEvent();
			}
		}
	}
	
	private void trackTimeAfterResume(){
		for (Event event : events) {
			event.startTimeEvent();
		}
	}
}
