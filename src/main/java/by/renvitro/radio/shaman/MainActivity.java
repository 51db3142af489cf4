/*
 * Screen that controls radio playback run by PlayService through six channel toggle buttons, whose
 * tags carry the Channel passed to the service. A volume seek bar and the hardware volume keys
 * both drive the music stream and stay in sync through updateVolume. While the activity is
 * resumed, a receiver for "RADIO_SHAMAN_TEXT" broadcasts shows their "TEXT" extra in the status
 * view. On the first launch a help dialog appears, and its OK button starts the SHAMAN channel. On
 * later fresh launches the channel saved in Config is started automatically. Pressing back twice
 * within three seconds stops the service and leaves.
 */
package by.renvitro.radio.shaman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener {

  private SeekBar seekBar;

  private TextView statusTextView;

  private AudioManager audioManager;

  private long lastBackPressTime = 0;

  private Toast toast;

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      statusTextView.setText(intent.getStringExtra("TEXT"));
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // restore is true only when the bundle was filled by onSaveInstanceState, which separates
    // re-creation (for example rotation) from a fresh launch, so playback and volume are not reset
    // then.
    boolean restore = false;
    if (savedInstanceState != null) {
      restore = savedInstanceState.getBoolean("save");
    }

    setContentView(R.layout.main);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    assert audioManager != null;

    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // On a fresh launch with no service running, the volume is set to half the maximum by integer
    // division, e.g. max 15 gives 7.
    if (!PlayService.isRunning() && !restore) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2, AudioManager.FLAG_SHOW_UI);
    }

    seekBar = findViewById(R.id.volume);
    if (seekBar != null) {
      // The range 0..maxVolume lets progress be used directly as the stream volume index.
      seekBar.setMax(maxVolume);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // The fromUser check keeps updateVolume's own setProgress calls from writing the volume
          // back again.
          if (fromUser && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // ignore
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // ignore
        }
      });
    }

    // onClick casts the tag to Channel for the service extra, so every channel button needs a tag
    // set here.
    View shamanBtn = findViewById(R.id.shaman128);
    shamanBtn.setTag(PlayService.Channel.SHAMAN);
    findViewById(R.id.euro).setTag(PlayService.Channel.EURODANCE);
    findViewById(R.id.gold).setTag(PlayService.Channel.GOLD);
    findViewById(R.id.russian).setTag(PlayService.Channel.RUSSIAN);
    findViewById(R.id.chill).setTag(PlayService.Channel.CHILL);
    findViewById(R.id.cookie).setTag(PlayService.Channel.COOKIE);

    statusTextView = findViewById(R.id.status);
    statusTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ClipboardManager and ClipData require API 11, so on older devices a tap does nothing.
        if (Build.VERSION.SDK_INT >= 11) {
          ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Radio SHAMAN", statusTextView.getText());
            clipboard.setPrimaryClip(clip);
            showCopiedMessage();
          }
        }
      }
    });

    // The flag is saved right after show() returns, not when the dialog closes, so the help
    // appears once even if it is dismissed without pressing OK.
    if (!Config.isHelpShowed(this)) {
      new AlertDialog.Builder(this).setMessage("*Кликни по VK для перехода в группку ВКонтакте\n" +
          "*Кликни по фигурке Шамана для перехода на сайт.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          MainActivity.this.onClick(shamanBtn);
        }
      }).show();
      Config.setHelpShowed(this, true);
    } else {
      // Starts the saved channel by simulating a tap on its button; the default branch covers
      // SHAMAN.
      if (!PlayService.isRunning() && !restore) {
        PlayService.Channel channel = Config.getChannel(this);
        switch (channel) {
          case EURODANCE:
            onClick(findViewById(R.id.euro));
            break;
          case CHILL:
            onClick(findViewById(R.id.chill));
            break;
          case GOLD:
            onClick(findViewById(R.id.gold));
            break;
          case RUSSIAN:
            onClick(findViewById(R.id.russian));
            break;
          case COOKIE:
            onClick(findViewById(R.id.cookie));
            break;
          default:
            onClick(shamanBtn);
            break;
        }
      } else {
        // If the service is already running or the screen is being restored, only the button for
        // the service's current channel is highlighted and no playback is started.
        PlayService.Channel channel = PlayService.getChannel();
        switch (channel) {
          case SHAMAN:
            findViewById(R.id.shaman128).setSelected(true);
            break;
          case EURODANCE:
            findViewById(R.id.euro).setSelected(true);
            break;
          case CHILL:
            findViewById(R.id.chill).setSelected(true);
            break;
          case GOLD:
            findViewById(R.id.gold).setSelected(true);
            break;
          case RUSSIAN:
            findViewById(R.id.russian).setSelected(true);
            break;
          case COOKIE:
            findViewById(R.id.cookie).setSelected(true);
            break;
        }
      }
      // savedInstanceState is non-null here, because restore can be true only when the bundle
      // exists.
      if (restore) {
        statusTextView.setText(savedInstanceState.getCharSequence("text"));
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Example: a press at t=10000 shows the toast. A second press at 12000 fails the test (10000 <
    // 9000 is false) and exits. A second press at 14000 passes it (10000 < 11000) and shows the
    // toast again.
    if (this.lastBackPressTime < System.currentTimeMillis() - 3000) {
      this.toast = Toast.makeText(this, "Нажмите назад ещё раз для выхода", Toast.LENGTH_SHORT);
      this.toast.show();
      this.lastBackPressTime = System.currentTimeMillis();
    } else {
      if (this.toast != null) {
        this.toast.cancel();
      }
      // Stopping the service before finishing ends playback, which a plain back press would leave
      // running.
      stopService(getServiceIntent());
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.log("onSaveInstanceState");
    outState.putBoolean("save", true);
    outState.putCharSequence("text", statusTextView.getText());
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger.log("onPause");
    // Registration and unregistration stay paired with onResume, because unregistering a receiver
    // that is not registered throws IllegalArgumentException.
    unregisterReceiver(receiver);
  }

  @Override
  protected void onResume() {
    Logger.log("onResume");
    // The volume may have changed while the screen was paused, so the bar is resynchronised.
    updateVolume();
    super.onResume();
    registerReceiver(receiver, new IntentFilter("RADIO_SHAMAN_TEXT"));
  }

  private void updateVolume() {
    if (seekBar != null) {
      int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      seekBar.setProgress(current);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys return true so the system does not adjust the volume a second time. The system
    // volume panel is requested only when there is no seek bar to show the level.
    boolean result = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, seekBar == null ? AudioManager.FLAG_SHOW_UI : 0);
        updateVolume();
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, seekBar == null ? AudioManager.FLAG_SHOW_UI : 0);
        updateVolume();
        break;
      default:
        result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public void onClick(View v) {
    // A new explicit intent each time; startService and stopService both identify PlayService by
    // its class.
    Intent serviceIntent = getServiceIntent();
    switch (v.getId()) {
      case R.id.vk:
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/radio.shaman"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        break;
      case R.id.shamanImg:
      case R.id.title:
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://radioshaman.ru/"));
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
        break;

      case R.id.shaman128:
      case R.id.cookie:
      case R.id.euro:
      case R.id.gold:
      case R.id.russian:
      case R.id.chill:
        // Channel buttons act as toggles. Tapping the selected one stops the service. Tapping
        // another clears all selections, selects it, and calls startService with its channel,
        // which hands the new extra to the service even if it is already running.
        if (v.isSelected()) {
          stopService(serviceIntent);
          v.setSelected(false);
        } else {
          resetButtons();
          v.setSelected(true);
          serviceIntent.putExtra(PlayService.EXTRA_CHANNEL, (PlayService.Channel) v.getTag());
          startService(serviceIntent);
        }
        break;
      default:
        break;
    }
  }

  /**
   * This list must match the buttons tagged in onCreate so that at most one channel stays
   * highlighted.
   */
  private void resetButtons() {
    int[] ids = new int[]{
        R.id.shaman128,
        R.id.euro,
        R.id.gold,
        R.id.chill,
        R.id.russian,
        R.id.cookie
    };
    for (int id : ids) {
      this.findViewById(id).setSelected(false);
    }
  }

  private void showCopiedMessage() {
    Toast.makeText(this, "Скопировано в буфер", Toast.LENGTH_SHORT).show();
  }

  private void showWaitingMessage() {
    Toast.makeText(this, "Пожалуйста подождите...", Toast.LENGTH_SHORT).show();
  }

  private Intent getServiceIntent() {
    return new Intent(this, PlayService.class);
  }
}
