/*
 * Wraps sound playback behind a one-method Player. It offers a MediaPlayer loaded from a raw
 * resource, a lazy variant that falls back to another player, a no-op player, and one-shot
 * ringtone playback on a chosen stream.
 */
package su.j2e.af.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

public class SoundUtils {
    /**
     * Player that does nothing.
     */
    public static final Player NO_OP = new Player() {
        @Override
        public void play() {

        }
    };

    /**
     * @return null if cannot be created
     */
    public static Player createPlayer(Context context, int resource, int audioStreamType) {
        final MediaPlayer player = new MediaPlayer();
        // The stream type is set before prepare, as MediaPlayer requires.
        player.setAudioStreamType(audioStreamType);
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resource);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepare loads synchronously, so the returned player can start at once; each play
            // starts the same prepared MediaPlayer.
            player.prepare();
            return new Player() {
                @Override
                public void play() {
                    player.start();
                }
            };
        } catch (IOException e) {
            // The descriptor and the player are released; callers get null, not NO_OP, on failure.
            try {
                afd.close();
            } catch (IOException ignore) {
            }
            player.release();
            return null;
        }
    }

    public static Player createFallbackPlayer(final Context context, final int resource, final int audioStreamType, final Player fallback) {
        return new Player() {
            private Player player;

            @Override
            public void play() {
                // The player is created on the first play rather than in this factory, and the
                // outcome is kept. A failed load uses fallback from then on with no retry, so
                // fallback must be non-null whenever the resource can fail.
                if (player == null) {
                    player = createPlayer(context, resource, audioStreamType);
                    if (player == null) {
                        player = fallback;
                    }
                }
                player.play();
            }
        };
    }

    public static void playRingtone(Context context, Uri soundUri, int streamType) {
        // A null URI, or one that RingtoneManager cannot resolve, plays nothing.
        Ringtone ringtone = soundUri == null ? null : RingtoneManager.getRingtone(context, soundUri);
        if (ringtone != null) {
            // Before Lollipop the stream is set directly; later versions express it as
            // AudioAttributes with the legacy stream type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ringtone.setStreamType(streamType);
            } else {
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
            }
            ringtone.play();
        }
    }

    public interface Player {
        void play();
    }
}
