package jp.co.cyvitec.plugin;

import android.app.AlarmManager;

//------------------------------------------------------------------------------
// Unity's CalendarUnit values, as the game's scripts pass them.
public class CalendarUnit {

    //------------------------------------------------------------------------------
    // Repeat interval (ms) of a unit of fixed length, else 0
    public static long getRepeatIntervalMillis(int calendarUnit) {
        switch (calendarUnit) {
            case 128:   // Second
                return 1000L;
            case 64:    // Minute
                return 60 * 1000L;
            case 32:    // Hour
                return AlarmManager.INTERVAL_HOUR;
            case 16:    // Day
                return AlarmManager.INTERVAL_DAY;
            case 256:   // Week
                return 7 * AlarmManager.INTERVAL_DAY;
            default:    // Era, Year, Month, Weekday, WeekdayOrdinal, Quarter
                return 0;
        }
    }
}
//------------------------------------------------------------------------------
