/*
 * Collects app-wide constants: storage paths, font file names, error IDs, location tracking
 * defaults, SQL fragments, preference option codes and text formats, grouped in nested classes.
 * The only logic is Colors.getThemeColor, which turns a hex string into a packed ARGB int, falling
 * back to a second string and then to 0.
 */
package com.prinotec.road;

import android.text.TextUtils;

public class Constants {

  /**
   * These paths have no leading slash, so they are relative, and the rec and img paths extend
   * CACHE_DIR; RoadApplication passes CACHE_DIR_IMG to the image loader as its cache folder.
   */
  public static final String CACHE_DIR = "Android/data/com.prinotec.road/cache";
  public static final String CACHE_DIR_REC_FILES = "Android/data/com.prinotec.road/cache/rec";
  public static final String CACHE_DIR_IMG = "Android/data/com.prinotec.road/cache/img";

  public static final String CACHE_DIR_PROFILE_GALLERY_IMG_TEMP = "Pictures/RoadDriverImages/temp";
  public static final String CACHE_DIR_PROFILE_GALLERY_IMG = "Pictures/RoadDriverImages";

  public static final String FONT_LIGHT = "Roboto-Light.ttf";
  public static final String FONT_ITALIC = "Roboto-Italic.ttf";
  public static final String FONT_CONDENSED_BOLD = "RobotoCondensed-Bold.ttf";
  public static final String FONT_CONDENSED_REGULAR = "RobotoCondensed-Regular.ttf";

  public static final String USER_PIC = "userpic_main";

  /**
   * Numeric error IDs for an unusable response and an internal exception; neither value is among
   * the codes that ErrorList turns into messages.
   */
  public static final int ERROR_ID__INVALID_RESPONSE = 2000;
  public static final int ERROR_ID__INTERNAL_EXCEPTION = 2001;

  // app user current location tracking time interval depend on
  // selected local preference
  public static final long[] LOCATION_TRACKING_RATE_IN_MILLIS = new long[]{5 * 60 * 1000 /* 5 mins */};

  // app user current location tracking distance depend on
  // selected local preference
  public static final long[] LOCATION_TRACKING_DISTANCE_IN_METERS = new long[]{200};

  // --------------------------------------------------------------------------
  //
  // Nested classes
  //
  // --------------------------------------------------------------------------

  public final class Database {
    /**
     * SQL text pieces meant to be concatenated: type fragments start with a space and the comma
     * variants end with a comma, so "name" + TEXT_COMMA yields "name TEXT,", and the last column
     * of a definition takes the variant without the comma.
     */
    public static final String CREATE_TABLE = "CREATE TABLE ";
    public static final String ORDER_BY = "ORDER BY ";
    public static final String INT_PRKEY_AUTOINC = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
    public static final String TEXT_COMMA = " TEXT,";
    public static final String REAL_COMMA = " REAL,";
    public static final String INTEGER_COMMA = " INTEGER,";
    public static final String LONG = " LONG";
    public static final String LONG_COMMA = " LONG,";

    public static final String TEXT = " TEXT";
    public static final String INTEGER = " INTEGER";
    public static final String REAL = " REAL";

    public static final String ASC = " ASC";
    public static final String DESC = " DESC";
  }

  public final static class Colors {
    // default profile activity color theme
    public static final String DEFAULT = "#0f9d58";
    /**
     * Android color resource ID paired with the DEFAULT hex string; it is a resource reference,
     * not a color value.
     */
    public static final int DEFAULT_ID = R.color.abh__green_dark;
    public static final String TRANSPARENT = "#00000000";

    // available user profile activity color themes
    public static final String[] USER_THEME_SET = {
      "#fb5d5a",
      "#0cbfa1",
      "#3d5999",
      "#466e9e",
      "#cc3333",
      "#ee6c98",
      "#A64D79",
      "#8e87bd",
      "#ffaa5a",
      "#65bfd9",
      "#28b99a",
      "#a1c85b"
    };

    /**
     * Parses colorCode as a color, adding '#' when it has none, so "0f9d58" becomes "#0f9d58". If
     * colorCode is empty or fails to parse, defaultColorResId is parsed the same way as a hex
     * string and is not looked up as a resource. Returns 0, a fully transparent color, when both
     * are empty or both fail.
     */
    public static int getThemeColor(String colorCode, String defaultColorResId) {
      String hex = null;
      if (!TextUtils.isEmpty(colorCode)) {
        try {
          // Only a string that contains no '#' anywhere gets one prepended; a parse error is
          // caught, passed to L.ex and the method moves on to the next attempt.
          hex = !colorCode.contains("#") ? "#" + colorCode : colorCode;
          return android.graphics.Color.parseColor(hex);
        } catch (Exception e) {
          L.ex(e);
        }
      }

      if (!TextUtils.isEmpty(defaultColorResId)) {
        try {
          hex = !defaultColorResId.contains("#") ? "#" + defaultColorResId : defaultColorResId;
          return android.graphics.Color.parseColor(hex);
        } catch (Exception e) {
          L.ex(e);
        }
      }
      return 0;
    }
  }

  /**
   * Integer option codes for stored preferences; each group counts up from 0.
   */
  public final class Preferences {
    public static final int MAIN_ACTION__SIREN = 0;
    public static final int MAIN_ACTION__SIREN_LED_VISEFFECTS = 1;
    public static final int MAIN_ACTION__SCREEN_OFF = 2;
    public static final int MAIN_ACTION__SCREEN_OFF_VS_DICTAPHONE = 3;

    public static final int DESCTOP_TYPE__FAKE = 0;
    public static final int DESCTOP_TYPE__BUTTON = 1;

    public static final int SECOND_ACTION__CALL = 0;
    public static final int SECOND_ACTION__SEND_SMS = 1;
    public static final int SECOND_ACTION__SEND_BT = 2;

    public static final int ALARM_MELODY__CAR = 0;
    public static final int ALARM_MELODY__MAGAZINE = 1;
  }

  public final class Text {
    public static final String TEXT_SPACE = " ";
    public static final String TEXT_DOUBLESPACE = "  ";
    public static final String EQUAL = " = ";
    public static final String URL_START_TAG = "http://";
    public static final String WWW_TAG = "www";
    public static final String COMMA = ",";
    public static final String RIGHT_SLASH = "/";
    /**
     * Patterns in SimpleDateFormat syntax with two-digit day and month, four-digit year and
     * 24-hour time; DATE_FORMAT_VS_SECONDS adds seconds and milliseconds.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";
    public static final String DATE_FORMAT_2 = "HH:mm, dd MMM";
    public static final String DATE_FORMAT_VS_SECONDS = "dd.MM.yyyy HH:mm ss:SS";

    public static final String DATE_FORMAT__TEXT_DAY_MONTH = "EEE, dd.MM";
    public static final String DATE_FORMAT__DAY_MONTH = "dd.MM";
    public static final String DATE_FORMAT__D_M_Y = "dd.MM.yyyy";
    public static final String DATE_FORMAT__TIME_ONLY = "HH:mm";

    /**
     * Status labels written with a space between each pair of letters.
     */
    public static final String USER_STATUS_TEXT__FREE = "F R E E";

    public static final String USER_STATUS_TEXT__SILVER = "S I L V E R";

    public static final String USER_STATUS_TEXT__GOLD = "G O L D";

    public static final String USER_STATUS_TEXT__PLATINUM = "P L A T I N U M";
  }
}
