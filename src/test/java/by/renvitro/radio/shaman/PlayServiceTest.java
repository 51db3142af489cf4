package by.renvitro.radio.shaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

import stream.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {

  private StreamServer server;

  /**
   * Set by play and destroyed in stop; a test that destroys the service itself sets it to null so
   * stop doesn't destroy it twice.
   */
  private ServiceController<PlayService> service;

  @Before
  public void serve() throws Exception {
    server = new StreamServer(Arrays.asList("Artist - Song", "Second - Track"));
  }

  @After
  public void stop() throws Exception {
    if (service != null) {
      service.destroy();
    }
    server.close();
  }

  /** Plays a channel the way the main screen does: a tap, and the service started from its intent. */
  private MainActivity play(int button) {
    Config.setHelpShowed(RuntimeEnvironment.getApplication(), true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    // onClick is called directly, as a tap would call it, after the launch start is cleared, so
    // the next started service is the tapped channel.
    activity.onClick(activity.findViewById(button));
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Passing the intent to buildService lets onStartCommand read the channel extra, just as a
    // real start would.
    service = Robolectric.buildService(PlayService.class, intent).create().startCommand(0, 1);
    return activity;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Tries up to 200 times, 50 ms apart, so about ten seconds; the final assert makes a timeout
    // fail the test instead of passing silently.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void startingAChannelGoesForegroundAndConnectsToItsMount() throws Exception {
    play(R.id.euro);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Radio SHAMAN", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Воспроизведение (EURODANCE '90)", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Стоп", notification.actions[0].title);
    assertEquals(PlayService.Channel.EURODANCE, Config.getChannel(RuntimeEnvironment.getApplication()));
    await(PlayService::isRunning);
    // requests keeps one mount per connection, so exactly one connection to eurodance was made for
    // the euro button.
    assertEquals(Arrays.asList("eurodance"), server.requests());
  }

  /** Keeps what the service hands its media session, which Robolectric's session drops. */
  @Implements(MediaSession.class)
  public static class RecordingMediaSession extends ShadowMediaSession {
    /**
     * Static so the test can read it after the service set it; volatile because the writer and the
     * reading test thread may differ.
     */
    static volatile MediaMetadata metadata;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
      RecordingMediaSession.metadata = metadata;
    }
  }

  @Test
  @org.robolectric.annotation.Config(shadows = RecordingMediaSession.class)
  public void aStreamTitleReachesTheStatusLineAndTheMediaSession() throws Exception {
    RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
    MainActivity activity = play(R.id.cookie);
    TextView status = activity.findViewById(R.id.status);
    await(() -> "Artist - Song".contentEquals(status.getText()));
    MediaMetadata metadata = RecordingMediaSession.metadata;
    // The title is split at the dash and the spaces around it are kept: "Artist - Song" gives
    // "Artist " and " Song".
    assertEquals("Artist ", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
    assertEquals(" Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals("cookie", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
  }

  @Test
  public void theNotificationsStopActionStopsTheService() throws Exception {
    play(R.id.gold);
    // Waits for an open stream so the stop has a connection to close, which the final await then
    // sees drop to zero.
    await(() -> server.streams() == 1);
    Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
    // Delivers the intent inside the Stop action's pending intent as a second start, id 2, the way
    // tapping the action would.
    service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    service = null;
    assertFalse(PlayService.isRunning());
    await(() -> server.streams() == 0);
  }

  @Test
  public void theTimerStopsTheServiceWhenItRunsOutAndZeroCancelsIt() {
    play(R.id.chill);
    PlayService playService = service.get();
    // Setting 0 right after 60000 cancels it, so two minutes of simulated looper time pass without
    // a stop; a new 60000 then stops the service after one minute.
    playService.setTimer(60000);
    playService.setTimer(0);
    ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    assertFalse(shadowOf(playService).isStoppedBySelf());
    playService.setTimer(60000);
    ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
    assertTrue(shadowOf(playService).isStoppedBySelf());
  }

  private static String notificationText() {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Reads the notification posted under id 1, whose text the service switches between playback
    // and pause.
    return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
  }

  @Test
  public void losingTheNetworkPausesTheStreamAndItsReturnResumesIt() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    play(R.id.russian);
    await(() -> PlayService.isRunning() && server.streams() == 1);

    // Saved so it can be put back to simulate the network returning.
    NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    // Wi-Fi is down and, as on a device without mobile data, there is no mobile network info.
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Idling runs the connectivity receiver before the notification text is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Пауза (РУССКОЕ 1995\\2000)", notificationText());
    await(() -> server.streams() == 0);

    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Воспроизведение (РУССКОЕ 1995\\2000)", notificationText());
    // On resume the service opens a fresh connection, so the server has seen two requests in
    // total.
    await(() -> server.streams() == 1 && server.requests().size() == 2);
  }

  @Test
  public void aCallStopsTheStreamAndItsEndStartsItAgain() throws Exception {
    play(R.id.cookie);
    await(() -> server.streams() == 1);
    ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
    // The stream closes once the call goes off hook; returning to idle starts it again with a
    // second request.
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    await(() -> server.streams() == 0);
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    await(() -> server.streams() == 1 && server.requests().size() == 2);
  }

  @Test
  public void aStreamThatKeepsFailingEndsInAToastAndAStop() throws Exception {
    // With the server closed, every connection is refused, so the service gives up and stops
    // itself; the extra idle lets the posted error toast show.
    server.close();
    play(R.id.euro);
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Ошибка. Возможно нет интернет соединения или сервер в данный момент недоступен.", ShadowToast.getTextOfLatestToast());
  }
}
