/*
 * Holds one prayer time for a date and converts it to the device's local time by parsing the
 * stored date and time and adding a minute offset set through setLocTimeInterval. getLocCalendar
 * does that conversion, and getLocTime, getStringTimeDiff and getTimeDiff build on it to format
 * the time or measure its distance from a given moment.
 */
package com.calsaro.islyamapp.model;

import com.calsaro.islyamapp.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Prayertime {
  
  public static final int NOTIFICATION_METHOD_DEFAULT = 1;
  public static final int NOTIFICATION_METHOD_VIBRATION = 2;
  public static final int NOTIFICATION_METHOD_NOTIFICATION_ONLY = 3;

  static DateFormat time_format = new SimpleDateFormat("HH:mm");
  static DateFormat date_format = new SimpleDateFormat("dd.MM yyyy");

  /**
   * Minutes added to the parsed time in getLocCalendar; 0 leaves it unchanged.
   */
  int loc_time_interval = 0;

  int _id;
  String _date;
  String _type;
  String _time;

  public Prayertime() {
  }

  public Prayertime(int id, String date, String type, String time) {
    this._id = id;
    this._date = date;
    this._type = type;
    this._time = time;
  }

  /**
   * Leaves _id at 0.
   */
  public Prayertime(String date, String type, String time) {
    this._date = date;
    this._type = type;
    this._time = time;
  }


  // getting ID
  public int getID() {
    return this._id;
  }

  // setting id
  public void setID(int id) {
    this._id = id;
  }

  public String getDate() {
    return this._date;
  }

  public void setDate(String date) {
    this._date = date;
  }

  public String getType() {
    return this._type;
  }

  public void setType(String type) {
    this._type = type;
  }

  public String getTime() {
    return this._time;
  }

  // getting time at device's time zone
  public String getLocTime() {
    return time_format.format(getLocCalendar().getTime());
  }

  public void setTime(String time) {
    this._time = time;
  }

  public void setLocTimeInterval(int interval) {
    this.loc_time_interval = interval;
  }

  public int getLocTimeInterval() {
    return this.loc_time_interval;
  }


  public String toString() {
    return "Prayertime Object-> Date:" + this.getDate() + ", Type:" + this.getType() + ", Time:" + this.getTime();
  }

  
  /**
   * Expects the date as yyyy-MM-dd and the time as HH:mm:ss; text not matching yields null, which
   * getLocTime and both diff methods then dereference.
   */
  public Calendar getLocCalendar() {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      //Setting the date to the given date
      cal.setTime(sdf.parse(this.getDate() + " " + this.getTime()));

      // fix the time to device's timezone
      cal.add(Calendar.MINUTE, this.getLocTimeInterval());
    } catch (ParseException p) {
      cal = null;
    }

    return cal;
  }

  public String getStringTimeDiff(Calendar device_calendar) {
    // Absolute value makes past and future prayers give the same positive distance; leftover
    // seconds are truncated away.
    long diff = Math.abs(device_calendar.getTimeInMillis() - getLocCalendar().getTimeInMillis());
    long diff_minutes = diff / 1000 / 60;

    String final_time;
    // E.g. 125 minutes gives 2:05 ч., while 45 minutes gives 45 мин.; minutes below 10 get a
    // leading zero.
    if (diff_minutes >= 60) {
      long hours = diff_minutes / 60;
      long mins = diff_minutes % 60;
      if (mins < 10) {
        final_time = String.format("%s:%s ч.", hours, "0" + mins);
      } else {
        final_time = String.format("%s:%s ч.", hours, mins);
      }
    } else {
      final_time = String.format("%s мин.", diff_minutes);
    }

    return final_time;
  }

  public long getTimeDiff(Calendar device_calendar) {
    long diff = Math.abs(device_calendar.getTimeInMillis() - getLocCalendar().getTimeInMillis());
    // Whole seconds, rounded down.
    return diff / 1000;
  }

  public static Integer getWeekDayResource(Calendar cal) {
    switch (cal.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        return R.string.monday;
      case Calendar.TUESDAY:
        return R.string.tuesday;
      case Calendar.WEDNESDAY:
        return R.string.wednesday;
      case Calendar.THURSDAY:
        return R.string.thursday;
      case Calendar.FRIDAY:
        return R.string.friday;
      case Calendar.SATURDAY:
        return R.string.saturday;
      case Calendar.SUNDAY:
        return R.string.sunday;
    }
    // Reached only if DAY_OF_WEEK falls outside the seven constants; 0 is not a valid Android
    // resource id.
    return 0;
  }
}
