package by.renvitro.radio.shaman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stream.StreamServer;

/**
 * The start, not a test (the default test run leaves it out): runs the app's launcher activity
 * under Robolectric with the stream server stand-in serving, taps OK on the help, starts the
 * service from the intent the screen sends and prints the status line as titles arrive.
 * Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    try (StreamServer server = new StreamServer(Arrays.asList("First Artist - Opening Song", "Second Artist - Middle Song", "Third Artist - Closing Song"))) {
      Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
      System.out.println("Opened " + screen.getLocalClassName());
      ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Robolectric.buildService(PlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
      System.out.println("Playing " + PlayService.getChannel());
      TextView status = screen.findViewById(R.id.status);
      String shown = "";
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
        shadowOf(Looper.getMainLooper()).idle();
        if (!shown.equals(status.getText().toString())) {
          shown = status.getText().toString();
          System.out.println("Status line: " + shown);
        }
      }
    }
  }
}
