/*
 * Drives MainActivity and TimeActivity under Robolectric and checks them through what the shadow
 * application records: started and stopped service intents, started activities, toasts, the
 * clipboard and the music stream volume. Each test builds a fresh screen. Tests of a later launch
 * first mark the help as shown through Config so that no dialog appears, and launchAgain also
 * clears the service start such a launch makes, so each test sees only the intents its own taps
 * cause. Only the recreate and timer tests build a real PlayService; the others check intents
 * alone.
 */
package by.renvitro.radio.shaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Setting the help flag before the build makes onCreate skip the dialog and start the saved
   * channel at once, as laterLaunchPlaysTheSavedChannelAtOnce shows.
   */
  private MainActivity launchAgain() {
    Config.setHelpShowed(app, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Drops that launch start, so a later getNextStartedService returns only what the test's own
    // clicks started, or null if they started nothing.
    shadowOf(app).clearStartedServices();
    return activity;
  }

  @Test
  public void firstLaunchShowsHelpAndItsOkPlaysShaman() {
    // On a first launch nothing may start until the help is dismissed, which the null check right
    // after the build confirms.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(shadowOf(app).getNextStartedService());

    AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(help.isShowing());
    help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs whatever the OK click posted to the main looper before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedService();
    // With no saved channel, the OK button plays SHAMAN and marks the shaman128 button selected.
    assertEquals(PlayService.Channel.SHAMAN, started.getSerializableExtra(PlayService.EXTRA_CHANNEL));
    assertTrue(activity.findViewById(R.id.shaman128).isSelected());
  }

  @Test
  public void laterLaunchPlaysTheSavedChannelAtOnce() {
    // Both values are written before the build because onCreate reads them while the activity is
    // set up.
    Config.setHelpShowed(app, true);
    Config.setChannel(app, PlayService.Channel.GOLD);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(ShadowAlertDialog.getLatestDialog());
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(PlayService.Channel.GOLD, started.getSerializableExtra(PlayService.EXTRA_CHANNEL));
    assertTrue(activity.findViewById(R.id.gold).isSelected());
  }

  @Test
  public void tappingAChannelSelectsItAloneAndTappingItAgainStops() {
    MainActivity activity = launchAgain();
    // The channel buttons act as one group: selecting chill clears shaman128, which the launch had
    // selected.
    activity.findViewById(R.id.chill).performClick();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(PlayService.Channel.CHILL, started.getSerializableExtra(PlayService.EXTRA_CHANNEL));
    assertTrue(activity.findViewById(R.id.chill).isSelected());
    assertFalse(activity.findViewById(R.id.shaman128).isSelected());

    // A second tap on the selected channel stops the service, leaves no button selected and starts
    // nothing new.
    activity.findViewById(R.id.chill).performClick();
    assertNotNull(shadowOf(app).getNextStoppedService());
    assertFalse(activity.findViewById(R.id.chill).isSelected());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void statusLineCopiesAndLogosOpenTheirAddresses() {
    MainActivity activity = launchAgain();
    TextView status = activity.findViewById(R.id.status);
    status.setText("Artist - Song");
    status.performClick();
    assertEquals("Artist - Song", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    assertEquals("Скопировано в буфер", ShadowToast.getTextOfLatestToast());

    activity.findViewById(R.id.vk).performClick();
    // Each logo and the title open their site through an ACTION_VIEW-style activity start; the
    // title and the shaman image share one address.
    assertEquals("https://vk.com/radio.shaman", shadowOf(app).getNextStartedActivity().getDataString());
    activity.findViewById(R.id.title).performClick();
    assertEquals("http://radioshaman.ru/", shadowOf(app).getNextStartedActivity().getDataString());
    activity.findViewById(R.id.shamanImg).performClick();
    assertEquals("http://radioshaman.ru/", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void volumeBarFollowsTheKeysAndSetsTheVolume() {
    MainActivity activity = launchAgain();
    AudioManager audio = app.getSystemService(AudioManager.class);
    SeekBar volume = activity.findViewById(R.id.volume);
    // The bar mirrors STREAM_MUSIC, so one volume-up key moves both from 7 to 8.
    assertEquals(7, volume.getProgress());

    activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(8, volume.getProgress());

    // Calling the listener with fromUser true stands in for a drag, and the stream volume follows
    // the progress value of 12.
    shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 12, true);
    assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void backTwiceStopsAndCloses() {
    MainActivity activity = launchAgain();
    // The first back press only warns; neither a stop nor a finish happens until the second press.
    activity.onBackPressed();
    assertEquals("Нажмите назад ещё раз для выхода", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertNull(shadowOf(app).getNextStoppedService());

    activity.onBackPressed();
    assertNotNull(shadowOf(app).getNextStoppedService());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreatedScreenKeepsStatusAndSelectionWithoutReplaying() {
    Config.setHelpShowed(app, true);
    Config.setChannel(app, PlayService.Channel.RUSSIAN);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The service is built from the intent the launch sent, so the screen and a live service exist
    // together when the screen is recreated.
    ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    TextView status = controller.get().findViewById(R.id.status);
    status.setText("Artist - Song");

    controller.recreate();
    status = controller.get().findViewById(R.id.status);
    assertEquals("Artist - Song", status.getText().toString());
    assertTrue(controller.get().findViewById(R.id.russian).isSelected());
    // A null here shows that recreation restores status and selection without sending a new start.
    assertNull(shadowOf(app).getNextStartedService());
    service.destroy();
  }

  @Test
  public void timerScreenOpensAtTwoHoursAndSetsTheServicesTimer() {
    // The service must exist first, because the timer screen's OK sets the timer on the running
    // service.
    ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();
    TimeActivity activity = Robolectric.buildActivity(TimeActivity.class).setup().get();
    TimePicker picker = activity.findViewById(R.id.time_picker);
    assertEquals(2, (int) picker.getCurrentHour());
    assertEquals(0, (int) picker.getCurrentMinute());

    activity.findViewById(R.id.ok).performClick();
    long left = service.get().getLastTime();
    // Two hours is 7,200,000 ms; the lower bound leaves up to 100 s for time that passes before
    // getLastTime is read.
    assertTrue(left > 7_100_000 && left <= 7_200_000);
    assertTrue(activity.isFinishing());
    service.destroy();
  }
}
