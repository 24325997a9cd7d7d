package tw.com.evleno.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Does Unity's part: turns the PNG frames of -Dframes (in name order), with the WAV file of -Daudio
 * if given, into the video -Doutput at -Dfps, calling VideoConverter from a thread of its own.
 * The Unity stand-in prints what Unity receives. External storage is target/sdcard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoConverterExample {

    @Test
    public void run() throws Exception {
        // Without -Dbasedir, paths resolve against the working directory.
        Path base = Paths.get(System.getProperty("basedir", ""));
        // -Dframes is required: without it resolve throws, and if the folder is missing listFiles
        // returns null and the sort below throws.
        File[] frames = base.resolve(System.getProperty("frames")).toFile().listFiles((dir, name) -> name.endsWith(".png"));
        // File sorts by path name, so "f10.png" comes before "f2.png" unless numbers are
        // zero-padded.
        Arrays.sort(frames);
        String audio = System.getProperty("audio", "").isEmpty() ? "" : base.resolve(System.getProperty("audio")).toString();
        String output = System.getProperty("output", "video.mp4");
        // A missing or non-numeric -Dfps gives 30.
        int fps = Integer.getInteger("fps", 30);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(base.resolve("target/sdcard"));
        ShadowEnvironment.setExternalStoragePublicDirectory(base.resolve("target/sdcard"));
        // finishConverting logs in a busy loop while it waits; keep those lines out of memory.
        ShadowLog.setCaptureLogsEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoConverter converter = new VideoConverter(activity);
        // Only the first frame's bounds are decoded, no pixels; every frame is taken to be that
        // size.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] first = Files.readAllBytes(frames[0].toPath());
        BitmapFactory.decodeByteArray(first, 0, first.length, size);

        // Runs off the main thread so this thread can keep idling the main looper while the
        // converter waits on it.
        Thread unity = new Thread(() -> {
            converter.initVars("VideoConverterExample", "OnVideoConverted", output, audio, size.outWidth, size.outHeight, fps, false, false);
            for (int i = 0; i < frames.length; i++) {
                try {
                    converter.converting(Files.readAllBytes(frames[i].toPath()), i);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            converter.finishConverting();
        });
        unity.start();
        // Spins until the converter thread ends, running whatever it posted to the main looper.
        while (unity.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
