package by.renvitro.radio.shaman;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class PlayService extends Service {
    /**
     * Every value must have an entry in the channels map, because each lookup dereferences
     * channelInfo.url or channelInfo.name without a null check.
     */
    public enum Channel {
        SHAMAN, EURODANCE, RUSSIAN, COOKIE, CHILL, GOLD;
    }

    public enum Bitrate {
        C192, C48;
    }

    private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";

    private static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    /**
     * Each stream URL is this base plus a mount name, so "shaman" resolves to serverUrl +
     * "shaman".
     */
    private static final String serverUrl = "http://stream.example:8000/";

    public static String EXTRA_CHANNEL = "EXTRA_CHANNEL";

    private final String EXTRA_NEED_STOP = "EXTRA_NEED_STOP";
    private static final String CHANNEL_ID = "Radio SHAMAN";

    private static class ChannelInfo {
        private ChannelInfo(String url, String name) {
            this.url = url;
            this.name = name;
        }

        String url;

        String name;
    }

    private static HashMap<Channel, ChannelInfo> channels = new HashMap<>();
    static {
        channels.put(Channel.SHAMAN, new ChannelInfo(serverUrl + "shaman", "RADIO SHAMAN"));
        channels.put(Channel.COOKIE, new ChannelInfo(serverUrl + "cookie", "RADIO COOKIE"));
        channels.put(Channel.EURODANCE, new ChannelInfo(serverUrl + "eurodance", "EURODANCE '90"));
        channels.put(Channel.GOLD, new ChannelInfo(serverUrl + "eurodisco", "GOLD EURODISCO"));
        // The escaped "\\" puts one literal backslash into the displayed name.
        channels.put(Channel.RUSSIAN, new ChannelInfo(serverUrl + "russian", "РУССКОЕ 1995\\2000"));
        channels.put(Channel.CHILL, new ChannelInfo(serverUrl + "chill", "CHILL & LOUNGE"));
    }

    /**
     * Static so the UI can query it through isRunning() without a bound service; it becomes true
     * on playerStarted and false in releasePlayer.
     */
    private static boolean running = false;

    private MultiPlayer aacPlayer;

    /**
     * Set in onCreate and cleared in onDestroy, so getService() returns null whenever no instance
     * is alive.
     */
    private  static PlayService playService;

    private WifiManager.WifiLock wifiLock;

    /**
     * Marks a stop the service asked for, so playerStopped does not treat it as a dropped
     * connection and reconnect.
     */
    private boolean stopSelf;

    private static Channel channel;

    private String genre = "", station = "";

    private boolean receiversRegistered;

    /**
     * Acts only while a player exists and is running; it swaps notification id 1 between the pause
     * and playing texts.
     */
    @SuppressLint("InlinedApi")
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(PlayService.CONNECTIVITY_SERVICE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The stream counts as offline only when neither Wi-Fi nor mobile data is connected;
            // a device without one of them has no info for it.
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
                if (aacPlayer != null && running) {
                    notificationManager.notify(1, getPauseNotification());
                    muteVolume();
                }
            } else {
                if (aacPlayer != null && running) {
                    notificationManager.notify(1, getNotification());
                    restoreVolume();
                }
            }
        }
    };

    private CountDownTimer countDownTimer;

    private long endTime;

    public PlayService() {
        super();
    }

    public static PlayService getService() {
        return playService;
    }

    public static boolean isRunning() {
        return running;
    }

    public static Channel getChannel() {
        return channel;
    }

    /**
     * Receives events from the current player only, because extStop replaces the callback on any
     * player that is being discarded.
     */
    private class PlayerCallbackImpl implements PlayerCallback {

        private int errors = 0;

        void reset() {
            this.errors = 0;
        }

        @Override
        public void playerStarted() {
            Logger.log("playerStarted");
            this.errors = 0;
            stopSelf = false;
            running = true;

        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCount) {
        }

        @Override
        public void playerStopped(int perf) {
            Logger.log("playerStopped " + perf);
            // A stop caused by muteVolume or by a requested stop is expected and must not trigger
            // a reconnect.
            if (!wasMute && !stopSelf) {
                // Once the error count exceeds 3 it gives up with a toast and stops the service;
                // otherwise it opens a new player on the current channel.
                if (errors > 3) {
                    showError("Ошибка. Возможно нет интернет соединения или сервер в данный момент недоступен.");
                    stopSelf();
                } else {
                    ChannelInfo channelInfo = channels.get(channel);
                    initPlayer(channelInfo.url);
                    errors++;
                }
            }
            stopSelf = false;
        }

        @Override
        public void playerException(Throwable t) {
            // Uses the same retry rule as playerStopped, but does not reconnect while muted:
            // restoreVolume restarts the stream then.
            if (errors > 3) {
                showError("Ошибка. Возможно нет интернет соединения или сервер в данный момент недоступен.");
                stopSelf();
            } else if (!wasMute) {
                ChannelInfo channelInfo = channels.get(channel);
                initPlayer(channelInfo.url);
                errors++;
            }
            Logger.log("playerException");
            Logger.log(t);
        }

        @Override
        public void playerMetadata(String key, String value) {
            Logger.log("playerMetadata " + key + "========" + value);
            if (key != null && value != null) {
                if ("StreamTitle".equalsIgnoreCase(key)) {
                    Intent intent = new Intent("RADIO_SHAMAN_TEXT");
                    intent.putExtra("TEXT", value);
                    sendBroadcast(intent);
                    if (Build.VERSION.SDK_INT >= 14) {
                        // A title such as "Artist - Song" splits into "Artist " and " Song" with
                        // the spaces kept. Only the first two pieces are used, and a title without
                        // "-" becomes the track with an empty artist.
                        String[] args = value.split("-");
                        String artist = "";
                        String track = value;
                        if (args.length > 1) {
                            artist = args[0];
                            track = args[1];
                        }
                        bluetoothNotifyChange(track, artist);
                    }
                } else if ("icy-genre".equalsIgnoreCase(key)) {
                    genre = value;
                } else if ("icy-name".equalsIgnoreCase(key)) {
                    station = value;
                }
            }
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            Logger.log("playerAudioTrackCreated");
        }
    }

    private MediaSession mMediaSession;
    private AudioManager mAudioManager;
    private PlayerCallbackImpl playerCallback = new PlayerCallbackImpl();


    private RemoteControlClient mRemoteControlClient;

    /**
     * Returns the remaining milliseconds. The value is negative once the timer has expired or
     * after it was cleared to endTime = 0.
     */
    public long getLastTime() {
        return this.endTime - System.currentTimeMillis();
    }

    /**
     * A time of zero or less cancels any pending timer and clears endTime.
     */
    public void setTimer(long time) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (time > 0) {
            this.endTime = System.currentTimeMillis() + time;
            // The tick interval equals the whole duration, so onTick does nothing useful and only
            // onFinish matters. For example, setTimer(1800000) stops the service 30 minutes later.
            countDownTimer = new CountDownTimer(time, time) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopSelf();
                }
            };
            countDownTimer.start();
        } else {
            this.endTime = 0;
        }
    }

    @Override
    public void onCreate() {
        PlayService.playService = this;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A Wi-Fi lock is taken only if Wi-Fi is connected when the service is created; it is
            // released in onDestroy.
            if (mWifi != null && mWifi.isConnected()) {
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // High-performance mode exists only from API 12; older devices fall back to
                // WIFI_MODE_FULL.
                wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "radio_shaman");
            }
            if (wifiLock != null) {
                wifiLock.acquire();
            }

        }
        registerReceivers();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            initBTControls();
        }
    }


    @TargetApi(14)
    private void initBTControls() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        }
        //create and register remotecontrol or mediasession
        if (Build.VERSION.SDK_INT < 21) {
            if (mRemoteControlClient == null) {
                Logger.log("API " + Build.VERSION.SDK_INT + " lower then 21");
                Logger.log("Using RemoteControlClient API.");
                mRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0));
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            }
        } else {
            if (mMediaSession == null) {
                Logger.log("API " + Build.VERSION.SDK_INT + " greater or equals 21");
                Logger.log("Using MediaSession API.");
                mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
                mMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setActive(true);
            }
        }
    }

    @TargetApi(14)
    private void destroyBTControls() {
        if (Build.VERSION.SDK_INT < 21) {
            //unregister remotecontrol client
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        } else {
            //release mediasession
            mMediaSession.release();
        }
    }


    @TargetApi(14)
    private void onTrackChanged(String track, String artist) {
        if (Build.VERSION.SDK_INT < 21) {
            //update REMOTECONTROL
            RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(true);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, station);
            ed.apply();
        } else {
            //update MEDIASESION
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_GENRE, genre)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, station)
                    .build();
            mMediaSession.setMetadata(metadata);
        }
    }

    /**
     * Synchronized because it is called from onStartCommand and also from player callbacks.
     * extStop runs first, so the old player can no longer reach playerCallback before the new one
     * is created.
     */
    private synchronized void initPlayer(final String url) {
        extStop();
        aacPlayer = new MultiPlayer(playerCallback);
        aacPlayer.setMetadataEnabled(true);
        aacPlayer.setMetadataCharEnc("utf-8");
        aacPlayer.playAsync(url);
    }

    // Detaches the current player from our callback and stops it, also if it only starts later.
    private void extStop() {
        if (aacPlayer != null) {
            final AACPlayer oldPlayer = aacPlayer;
            // If the old player starts only after it was abandoned, it stops itself. A final stop
            // or exception then drops the callback altogether.
            oldPlayer.setPlayerCallback(new PlayerCallback() {
                @Override
                public void playerStarted() {
                    oldPlayer.stop();

                }

                @Override
                public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCount) {

                }

                @Override
                public void playerStopped(int perf) {
                    oldPlayer.setPlayerCallback(null);
                }

                @Override
                public void playerException(Throwable throwable) {
                    oldPlayer.setPlayerCallback(null);
                }

                @Override
                public void playerMetadata(String key, String value) {

                }

                @Override
                public void playerAudioTrackCreated(AudioTrack audioTrack) {

                }
            });
            oldPlayer.stop();
        }
    }

    private void bluetoothNotifyChange(String track, String artist) {
        // Track metadata is pushed to remote controls only while audio is routed over Bluetooth
        // A2DP.
        if (mAudioManager != null && mAudioManager.isBluetoothA2dpOn()) {
            Logger.log("isBluetoothA2dpOn() = true");
            onTrackChanged(track, artist);
        }
    }

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.log("onCallStateChanged=" + state);
            try {
                // Ringing and an active call stop the stream. Returning to idle restarts it only
                // if it was stopped by muteVolume.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        restoreVolume();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        muteVolume();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        muteVolume();
                        break;
                    default:
                        restoreVolume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private boolean wasMute = false;

    private void registerReceivers() {
        // The flag keeps listeners from being registered twice. unregisterReceiver would throw for
        // a receiver that was never registered, so unregisterReceivers checks the same flag.
        if (!receiversRegistered) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(mPhoneListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkStateReceiver, filter);
        }
        this.receiversRegistered = true;
    }

    private void unregisterReceivers() {
        if (receiversRegistered) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(mPhoneListener,
                        PhoneStateListener.LISTEN_NONE);
            }
            unregisterReceiver(networkStateReceiver);
        }
        this.receiversRegistered = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's "Стоп" action arrives here with EXTRA_NEED_STOP.
        if (intent.hasExtra(EXTRA_NEED_STOP)) {
            stopSelf();
        } else {
            // The intent must carry a Channel in EXTRA_CHANNEL; a missing one makes the channels
            // lookup return null.
            channel = (Channel) intent
                    .getSerializableExtra(EXTRA_CHANNEL);
            Config.setChannel(this, channel);
            // Id 1 is shared with the network receiver's notify calls, so those updates replace
            // this foreground notification.
            startForeground(1, getNotification());
            ChannelInfo channelInfo = channels.get(channel);
            // The error count starts anew with each channel started, not with each reconnect.
            playerCallback.reset();
            initPlayer(channelInfo.url);
        }
        // The service is not recreated after the system kills it, so onStartCommand does not see a
        // null intent from a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown stops the player before unregistering the receivers and the timer, and clears
        // the static instance before releasing the remote controls.
        stopForeground(true);
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
        releasePlayer();
        unregisterReceivers();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        PlayService.playService = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            destroyBTControls();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification getNotification() {
        ChannelInfo channelInfo = channels.get(PlayService.channel);
        final Intent startMainActivityIntent = new Intent(this,
                MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, startMainActivityIntent, 0);
        Notification notification;
        if (Build.VERSION.SDK_INT < 11) {
            notification = new Notification(R.drawable.icon_bar, "Вы слушаете - " + channelInfo.name, System.currentTimeMillis());

            try {
                // setLatestEventInfo is looked up by reflection, so the code still compiles
                // against SDKs that no longer declare it.
                Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                deprecatedMethod.invoke(notification, this, "Radio SHAMAN", "Воспроизведение (" + channelInfo.name + ")", contentIntent);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException nsme) {
                Log.w("ContentValues", "Method not found", nsme);
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this).setContentIntent(contentIntent).setContentText("Воспроизведение (" + channelInfo.name + ")").setContentTitle("Radio SHAMAN");
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setSmallIcon(R.drawable.ic_stat_play_arrow);
            } else {
                builder.setSmallIcon(R.drawable.icon_bar);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent stopIntent = new Intent(this, PlayService.class);
                stopIntent.putExtra(EXTRA_NEED_STOP, true);
                // Request code 1 keeps this PendingIntent apart from the content intent, which
                // uses 0.
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, stopIntent, 0);
                builder.addAction(0, "Стоп", pendingIntent);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From API 26 a notification needs a channel. Creating one that already exists
                // with the same id is a no-op, so repeating this on every build is harmless.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            }
            notification = builder.getNotification();
        }

        return notification;
    }

    /**
     * Matches getNotification except that it shows "Пауза" instead of "Воспроизведение".
     */
    private Notification getPauseNotification() {
        ChannelInfo channelInfo = channels.get(PlayService.channel);
        final Intent startMainActivityIntent = new Intent(this,
                MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, startMainActivityIntent, 0);
        Notification notification;
        if (Build.VERSION.SDK_INT < 11) {
            notification = new Notification(R.drawable.icon_bar, "Вы слушаете - " + channelInfo.name, System.currentTimeMillis());

            try {
                Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                deprecatedMethod.invoke(notification, this, "Radio SHAMAN", "Пауза (" + channelInfo.name + ")", contentIntent);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException nsme) {
                Log.w("ContentValues", "Method not found", nsme);
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this).setContentIntent(contentIntent).setContentText("Пауза (" + channelInfo.name + ")").setContentTitle("Radio SHAMAN");
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setSmallIcon(R.drawable.ic_stat_play_arrow);
            } else {
                builder.setSmallIcon(R.drawable.icon_bar);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent stopIntent = new Intent(this, PlayService.class);
                stopIntent.putExtra(EXTRA_NEED_STOP, true);
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, stopIntent, 0);
                builder.addAction(0, "Стоп", pendingIntent);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            }
            notification = builder.getNotification();
        }

        return notification;
    }

    private void releasePlayer() {
        running = false;
        if (aacPlayer != null) {
            // Set before extStop so the stop counts as requested.
            stopSelf = true;
            extStop();
            aacPlayer = null;
        }
    }

    private void showError(final String message) {
        // Posted to the main looper because a Toast needs a Looper thread, so this can be called
        // from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Restarts the stream if it was stopped by muteVolume().
    private void restoreVolume() {
        // The same player object is restarted on the stored channel URL instead of creating a new
        // one.
        if (wasMute) {
            ChannelInfo channelInfo = channels.get(channel);
            aacPlayer.playAsync(channelInfo.url);
        }
        wasMute = false;
    }

    // Stops the stream; restoreVolume() starts it again.
    private void muteVolume() {
        // wasMute is set before stop() so the resulting playerStopped does not reconnect.
        wasMute = true;
        aacPlayer.stop();
    }
}
