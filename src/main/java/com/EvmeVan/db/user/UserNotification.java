/*
 * Stores one device's schedule for each notification type: seven weekday flags, hour and minute in
 * GMT, email and local delivery flags, and the type ordinal. The table returns an existing record
 * per type or creates a default one, and it can also create a record for every type and then
 * flush. Default local times are kept in two static maps. The constructor converts those local
 * times to GMT before storing them.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class UserNotification extends DbElement {

    /**
     * Records store the ordinal in type, so the order of these constants is part of the stored
     * data.
     */
    public static enum NotificationType {
        Reminder,
        QOD,
        WOD,
        Webinar
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(device_uuid, sunday, monday, tuesday, wednesday, thursday, friday, saturday, hour, minute, email, local, type,client_creation_date);
    }

    public static final DbParcelable<UserNotification> CREATOR = new DbParcelable(UserNotification.class);
    public static final UserNotificationTable table = new UserNotificationTable();
    public static final UserNotification properties = table.getElement();

    public static class UserNotificationTable extends DbTable<UserNotification> {
        public UserNotificationTable() {
            super(UserNotification.class);
            setServerHandler(new LtgServerClientCreationDateHandler(this));
        }


        /**
         * Looks up records by the type ordinal and returns the first one found. If none exist, it
         * builds a default from the local-time maps, stamps it with the current UTC date and the
         * device id, adds it to the table, and returns it.
         */
        public UserNotification getBy(NotificationType notificationType) {
            List<UserNotification> userNotifications = getBy(properties.type, notificationType.ordinal());

            UserNotification userNotification;

            if (userNotifications != null && userNotifications.size() > 0) {
                userNotification = userNotifications.get(0);
            } else {
                // Every NotificationType needs an entry in both maps, because unboxing a missing
                // entry into int throws NullPointerException.
                int hour =notificationHours.get(notificationType);
                int minute =notificationMinutes.get(notificationType);
                userNotification = new UserNotification(notificationType,hour,minute);
                userNotification.client_creation_date.set(Util.getUtcDate());
                userNotification.device_uuid.set(LtgApp.ANDROID_UID);
                table.add(userNotification);
            }

            return userNotification;
        }

        /**
         * Adds a new default record for every notification type without checking for existing
         * ones. It then flushes the table once and passes the callback to that flush.
         */
        public void createAllNotifications(Runnable callback) {
            for (NotificationType notificationType : NotificationType.values()) {

                int hour =notificationHours.get(notificationType);
                int minute =notificationMinutes.get(notificationType);
                UserNotification userNotification = new UserNotification(notificationType,hour,minute);
                userNotification.client_creation_date.set(Util.getUtcDate());
                userNotification.device_uuid.set(LtgApp.ANDROID_UID);
                table.add(userNotification);
            }

            table.flush(callback);

        }
    }
    /**
     * Default delivery times per type, in the device's local time. The UserNotification
     * constructor converts them to GMT.
     */
    private static HashMap <NotificationType,Integer> notificationHours   = new HashMap<NotificationType, Integer>();
    private static HashMap <NotificationType,Integer> notificationMinutes = new HashMap<NotificationType, Integer>();

    static {
        // The defaults give QOD 08:00, WOD 12:00, Reminder 18:00 and Webinar 00:00 local time; all
        // minutes are 0.
        notificationHours.put(NotificationType.QOD,8);
        notificationHours.put(NotificationType.WOD,12);
        notificationHours.put(NotificationType.Reminder,18);
        notificationHours.put(NotificationType.Webinar,0);

        notificationMinutes.put(NotificationType.QOD,0);
        notificationMinutes.put(NotificationType.WOD,0);
        notificationMinutes.put(NotificationType.Reminder,0);
        notificationMinutes.put(NotificationType.Webinar,0);
    }

    public DbString device_uuid = new DbString("device_uuid", null);

    public DbBoolean sunday = new DbBoolean("sunday", null);
    public DbBoolean monday = new DbBoolean("monday", null);
    public DbBoolean tuesday = new DbBoolean("tuesday", null);
    public DbBoolean wednesday = new DbBoolean("wednesday", null);
    public DbBoolean thursday = new DbBoolean("thursday", null);
    public DbBoolean friday = new DbBoolean("friday", null);
    public DbBoolean saturday = new DbBoolean("saturday", null);

    public DbInteger hour = new DbInteger("hour", null);
    public DbInteger minute = new DbInteger("minute", null);

    public DbBoolean email = new DbBoolean("email", null);
    public DbBoolean local = new DbBoolean("local", null);

    @DbUniqueIndex
    public DbInteger type = new DbInteger("type", null);

    @DbClientCreationDate
    public DbString client_creation_date = new DbString("client_creation_date", null);

    public UserNotification() {
    }

    /**
     * Turns on all seven days, local delivery and not email, and stores the type ordinal. The
     * given local hour and minute are applied to today's date in the default zone, then read back
     * in GMT. For example, on a device at UTC+2, hour 18 minute 0 is stored as hour 16 minute 0.
     */
    public UserNotification(NotificationType t,int hour,int minute) {

        sunday.set(true);
        monday.set(true);
        tuesday.set(true);
        wednesday.set(true);
        thursday.set(true);
        friday.set(true);
        saturday.set(true);

        Calendar now = new GregorianCalendar();
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        // Forces the calendar to compute the time in the local zone before switching to GMT
        now.get(Calendar.HOUR_OF_DAY);

        // The computed instant stays the same; later get calls report its fields in GMT instead of
        // local time.
        now.setTimeZone(TimeZone.getTimeZone("GMT"));

        this.hour.set(now.get(Calendar.HOUR_OF_DAY));
        this.minute.set(now.get(Calendar.MINUTE));

        email.set(false);
        local.set(true);

        type.set(t.ordinal());

    }

    /**
     * Returns the Calendar constants of the enabled days in order from Sunday to Saturday. For
     * example, if only monday and friday are true, the result is [2, 6], since Calendar.MONDAY is
     * 2 and Calendar.FRIDAY is 6.
     */
    public List<Integer> getNotificationDays() {
        List<Integer> result = new ArrayList<Integer>();

        if (sunday.getValue()) result.add(Calendar.SUNDAY);
        if (monday.getValue()) result.add(Calendar.MONDAY);
        if (tuesday.getValue()) result.add(Calendar.TUESDAY);
        if (wednesday.getValue()) result.add(Calendar.WEDNESDAY);
        if (thursday.getValue()) result.add(Calendar.THURSDAY);
        if (friday.getValue()) result.add(Calendar.FRIDAY);
        if (saturday.getValue()) result.add(Calendar.SATURDAY);

        return result;
    }

}
