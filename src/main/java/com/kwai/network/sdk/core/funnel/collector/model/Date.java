/*
 * Holds date fields that PathModel reads and writes by name. Reads return the matching int boxed,
 * and writes cast the value to Integer.
 */
package com.kwai.network.sdk.core.funnel.collector.model;

import com.kwai.network.a.PathModel;

public class Date implements PathModel {
  public int year;
  public int month;
  public int day;
  public int weekday;


  @Override
  public boolean canSetPath() {
    return true;
  }

  @Override
  public Object getPath(String name) {
    // name     type
    // ----------------
    // year     int
    // month    int
    // day      int
    // weekday  int
    switch (name) {
      case "year":
        return year;
      case "month":
        return month;
      case "day":
        return day;
      case "weekday":
        return weekday;
    }
    // Unknown names return null, and a null name throws NullPointerException from the string
    // switch.
    return null;
  }

  @Override
  public void setPath(String name, Object value) {
    switch (name) {
      case "year":
        // A null value fails on unboxing, and a non-Integer value fails the cast.
        year = (Integer) value;
        break;
      case "month":
        month = (Integer) value;
        break;
      case "day":
        day = (Integer) value;
        break;
      // Any name other than year, month or day is rejected, including weekday.
      default:
        throw new IllegalArgumentException("set date." + name + " is not supported");
    }
  }

  @Override
  public String toString() {
    // Weekday is left out of the text.
    return year + "/" + month + "/" + day;
  }
}
