/*
 * Accepts any message object and returns without recording it.
 */
package by.renvitro.radio.shaman;

public class Logger {
  public static void log(Object message) {
  }
}
