/*
 * Stores a help-shown flag and the last chosen radio channel in a private preferences file, read
 * and written through static helpers. Each call fetches the preferences from the application
 * context, so any Context can be passed. Writes use commit(), which saves before returning.
 */
package by.renvitro.radio.shaman;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

  private final static String APPLICATION_PREF = "prefs";

  private final static String HELP = "help";
  private final static String BITRATE = "bitrate";
  private final static String CHANNEL = "channel";

  public static boolean isHelpShowed(Context context) {
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
    return sp.getBoolean(HELP, false);
  }

  public static void setHelpShowed(Context context, boolean showed) {
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
    sp.edit().putBoolean(HELP, showed).commit();
  }

  public static PlayService.Channel getChannel(Context context) {
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
    // Falls back to SHAMAN when nothing is saved. valueOf throws IllegalArgumentException if the
    // stored string is not a Channel constant name.
    String chan = sp.getString(CHANNEL, PlayService.Channel.SHAMAN.name());
    return PlayService.Channel.valueOf(chan);
  }

  public static void setChannel(Context context, PlayService.Channel channel) {
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
    sp.edit().putString(CHANNEL, channel.name()).commit();
  }


}
