/*
 * Converts spinner positions and stored integers into alarm kinds: positions 0 to 4 give ONCE
 * through YEARLY, other values give NONE, and stored values are ordinals, one above positions.
 */
package com.belnonor.agile.models;

public enum Alarms {
  NONE,
  ONCE,
  DAILY,
  WEEKLY,
  MONTHLY,
  YEARLY;

  public static Alarms getEnumFromSpinner(int spinnerValue) {
    switch (spinnerValue) {
      case 0:
        return ONCE;
      case 1:
        return DAILY;
      case 2:
        return WEEKLY;
      case 3:
        return MONTHLY;
      case 4:
        return YEARLY;
    }
    return NONE;
  }

  public static Alarms getAlarmFromDatabaseType(int type) {
    // database types are offset by 1 from the spinner positions
    return getEnumFromSpinner(type - 1);
  }
}
