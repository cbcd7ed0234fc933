/*
 * The device's media player, where Robolectric's differs from it: a data source prepares with the
 * duration read from its WAV header (over HTTP, from a content URI or a file), and while a seek is
 * pending the position is the seek's target, as the device's MediaPlayer reports it.
 */
package com.tornedex.lucidpod.standin;

import android.media.MediaPlayer;
import android.net.Uri;

import com.tornedex.lucidpod.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected int getCurrentPosition() {
        int pending = getPendingSeek();
        return (pending >= 0) ? pending : super.getCurrentPosition();
    }

    /** Duration from the WAV header of the data source, or null (an error) when it can't be read. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String address = ReflectionHelpers.getField(source, "dataSource");
        try (InputStream in = open(address)) {
            // Unlike the device's player, which decodes the stream itself and plays other formats,
            // this reads only the 44-byte WAV header. Anything else gives null. The duration is
            // data bytes (offset 40) over byte rate (offset 28), e.g. 80000 * 1000 / 8000 = 10000
            // ms.
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952 /* RIFF */) {
                throw new IOException("not a WAV file");
            }
            int durationMs = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            return new ShadowMediaPlayer.MediaInfo(durationMs, 50);
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(String address) throws IOException {
        if (address.startsWith("http:") || address.startsWith("https:")) {
            return new URL(address).openStream();
        } else if (address.startsWith("content:")) {
            InputStream in = App.context.getContentResolver().openInputStream(Uri.parse(address));
            if (in == null) {
                throw new IOException(address);
            }
            return in;
        }
        return new FileInputStream(address.startsWith("file:") ? Uri.parse(address).getPath() : address);
    }

}
