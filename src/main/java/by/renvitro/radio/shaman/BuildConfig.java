package by.renvitro.radio.shaman;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
