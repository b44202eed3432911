package com.EvmeVan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.TimeZone;

/**
 * This class is responsible for all the calendar actions
 */
public class CalendarUtil {
    private static Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI;
    private static Uri eventsUri = CalendarContract.Events.CONTENT_URI;

    public enum Result {
        SUCCESS,
        FAILED,
        ALREADY_ADDED,
        EVENT_EXISTS,
        EVENT_NOT_EXISTS,
        NO_CALENDAR
    }

    /**
     * Method that inserts a calendar event and returns the result of the insertion
     * @param context context from which the method was called
     * @param eventId the id of the event to insert
     * @param startTime the start time of the event
     * @param endTime the endTime of the event
     * @param name the name of the event
     * @param desc the description of the event
     * @param isAllDay indication that the event is for all day
     * @return the result of the insertion
     */
    public static Result addToCalendar(Context context, long eventId, long startTime, long endTime,
                                       String name, String desc, Boolean isAllDay) {
        Result result;
        String calID = getCalendarId(context);
        if (calID != null) {
            boolean eventExists = isEventExists(context, calID, eventId);
            if (!eventExists) {
                ContentValues values = new ContentValues();

                values.put(CalendarContract.Events.TITLE, name);
                values.put(CalendarContract.Events._ID, String.valueOf(eventId));
                values.put(CalendarContract.Events.DTSTART, startTime);
                values.put(CalendarContract.Events.DTEND, endTime);
                values.put(CalendarContract.Events.ALL_DAY, isAllDay);
                values.put(CalendarContract.Events.DESCRIPTION, desc);
                values.put(CalendarContract.Events.CALENDAR_ID, calID);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                Uri uri = context.getContentResolver().insert(eventsUri, values);
                if(uri!=null) {
                    result = Result.SUCCESS;
                }
                else {
                    result = Result.FAILED;
                }
            }
            else{
                result = Result.ALREADY_ADDED;
            }
        }
        else{
            result = Result.NO_CALENDAR;
        }
        return result;
    }

    /**
     * Method that removes a calendar event
     * @param context context from wich the method was called
     * @param eventId the id of the event to remove
     */
    public static void removeFromCalendar(Context context, long eventId) {
        String calID = getCalendarId(context);
        if (calID != null) {
            context.getContentResolver().delete(eventsUri, CalendarContract.Events.CALENDAR_ID + " = ? and " + CalendarContract.Events._ID + " = ?",
                    new String[]{calID, String.valueOf(eventId)});
        }
    }

    /**
     * Method that checks for event existence in the calendar
     * @param context context from which the method was called
     * @param eventId the id of the event to check
     * @return result wx. No calendar in the system, or the event exists / doesn't exist
     */
    public static Result isEventExists(Context context, long eventId) {
        String calID = getCalendarId(context);
        if (calID != null) {
            return isEventExists(context, calID, eventId) ? Result.EVENT_EXISTS : Result.EVENT_NOT_EXISTS;
        }
        return Result.NO_CALENDAR;
    }

    /**
     * Method that returns true if an event exists or false otherwise
     * @param context context from wich the method was called
     * @param calId the id of the calendar in which the event is located
     * @param eventId the id of the event to check for
     * @return true if the event exists in the calendar or false otherwise
     */
    private static boolean isEventExists(Context context, @NonNull String calId, long eventId) {
        boolean exists = false;
        Cursor cursor = context.getContentResolver().query(eventsUri, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + " = ? and " + CalendarContract.Events._ID + " = ?",
                new String[]{calId, String.valueOf(eventId)}, null);

        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    /**
     * Method that returns the calendar id needed for calendar actions
     * @param context context from wich the method was called
     * @return the calendar id
     */
    @Nullable
    private static String getCalendarId(Context context) {
        String id = null;
        Cursor cursor = context.getContentResolver().query(calendarsUri, new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return id;
    }
}
