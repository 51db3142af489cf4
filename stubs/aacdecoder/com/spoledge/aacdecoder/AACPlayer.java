/*
 * Stand-in for the AAC decoder library's player (no registry serves the library, and its decoder
 * is native code for phones). The streaming is real: playAsync opens the URL over HTTP on its own
 * thread, reports the icy-* response headers and each metadata entry (StreamTitle) of the ICY
 * stream to the PlayerCallback. Decoding and audio output belong to the phone and are not rebuilt:
 * the audio bytes are read and dropped.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AACPlayer {

    private static final Pattern METADATA_ENTRY = Pattern.compile("(\\w+)='(.*?)';");

    private volatile PlayerCallback playerCallback;

    private boolean metadataEnabled;

    private String metadataCharEnc = "UTF-8";

    private Stream stream;

    public AACPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void setMetadataCharEnc(String metadataCharEnc) {
        this.metadataCharEnc = metadataCharEnc;
    }

    public synchronized void playAsync(String url) {
        stream = new Stream(url);
        stream.start();
    }

    public synchronized void stop() {
        if (stream != null) {
            stream.halt();
            stream = null;
        }
    }

    private class Stream extends Thread {

        private final String url;

        private volatile boolean stopped;

        private volatile HttpURLConnection connection;

        Stream(String url) {
            super("AACPlayer " + url);
            this.url = url;
        }

        void halt() {
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (metadataEnabled) {
                    connection.setRequestProperty("Icy-MetaData", "1");
                }
                DataInputStream in = new DataInputStream(connection.getInputStream());
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getKey().toLowerCase().startsWith("icy-")) {
                        metadata(header.getKey(), header.getValue().get(0));
                    }
                }
                PlayerCallback cb = playerCallback;
                if (!stopped && cb != null) {
                    cb.playerStarted();
                }
                // Only playerStarted, playerMetadata, playerStopped and playerException are ever
                // called here; playerAudioTrackCreated and playerPCMFeedBuffer never are, unlike
                // the library's player, which calls them as it creates its AudioTrack and feeds
                // decoded audio.
                int metaint = metadataEnabled ? connection.getHeaderFieldInt("icy-metaint", 0) : 0;
                byte[] audio = new byte[4096];
                int untilMetadata = metaint;
                while (!stopped) {
                    int read = in.read(audio, 0, metaint > 0 ? Math.min(untilMetadata, audio.length) : audio.length);
                    if (read < 0) {
                        break;
                    }
                    untilMetadata -= read;
                    if (metaint > 0 && untilMetadata == 0) {
                        byte[] block = new byte[in.readUnsignedByte() * 16];
                        in.readFully(block);
                        Matcher entry = METADATA_ENTRY.matcher(new String(block, metadataCharEnc));
                        while (entry.find()) {
                            metadata(entry.group(1), entry.group(2));
                        }
                        untilMetadata = metaint;
                    }
                }
                stopped();
            } catch (IOException e) {
                PlayerCallback cb = playerCallback;
                if (stopped) {
                    stopped();
                } else if (cb != null) {
                    cb.playerException(e);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void metadata(String key, String value) {
            PlayerCallback cb = playerCallback;
            if (!stopped && cb != null) {
                cb.playerMetadata(key, value);
            }
        }

        private void stopped() {
            PlayerCallback cb = playerCallback;
            if (cb != null) {
                // Nothing is decoded here, so there is no decoder performance to report.
                cb.playerStopped(0);
            }
        }
    }
}
