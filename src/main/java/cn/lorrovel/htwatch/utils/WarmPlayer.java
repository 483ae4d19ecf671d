/*
 * Plays the bundled "dis.wav" asset once through a single shared static MediaPlayer; a play call
 * while the sound is still playing is ignored, and stop resets the player. A missing asset or a
 * playback setup error is only logged, and no sound plays.
 */
package cn.lorrovel.htwatch.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class WarmPlayer {
    private static MediaPlayer sMediaPlayer;

    public static void play(Context context){
        if (sMediaPlayer == null){
            sMediaPlayer = new MediaPlayer();
            sMediaPlayer.setLooping(false);
        }
        if (sMediaPlayer.isPlaying()) {
            return;
        }
        // A reused player must be reset before it accepts a new data source.
        sMediaPlayer.reset();
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getAssets().openFd("dis.wav");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileDescriptor != null) {
            try {
                sMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                sMediaPlayer.prepare();
                sMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stop(){
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            sMediaPlayer.reset();
        }
    }

}
