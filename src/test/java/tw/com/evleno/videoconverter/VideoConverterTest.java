/*
 * Tests VideoConverter, which encodes PNG frames and a WAV into MP4, mixes or merges video with
 * audio, records from the microphone and answers Unity. Unity messages are caught by sending
 * System.out to a buffer, where each arrives as a "UnitySendMessage(object, method, text)" line.
 * Results are read from static fields on Consts and VideoConverter, such as outputFile,
 * outputFolder and ret, which the converter sets as it works. Helpers build solid-colour PNG
 * frames and silent mono WAV files, then probe finished MP4s with jcodec's demuxer for frame
 * count, size and audio tracks. Calls made as Unity would run on their own thread while the test
 * thread runs the main looper and drains the serial executor.
 */
package tw.com.evleno.videoconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Native graphics gives real Bitmap pixels and PNG bytes for the frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoConverterTest {

    /**
     * Every UnitySendMessage line printed during a test lands here for comparison.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;
    private VideoConverter converter;

    @Before
    public void setUp() {
        // Storage starts mounted so output paths resolve; one test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        converter = new VideoConverter(activity);
        // Auto-flush makes each message visible in the buffer as soon as it is printed.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() {
        // Puts the real stdout back so later tests and the runner print normally.
        System.setOut(stdout);
    }

    @Test
    public void outputPathGoesToMoviesOrUnderExternalStorage() {
        // On a device the working directory is "/", so a bare "a.mp4" has the parent "/" as well.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The path "/a.mp4" has parent "/", which maps to the public Movies directory, and that
        // folder becomes Consts.outputFolder.
        assertEquals(new File(movies, "a.mp4").getPath(), converter.getVideoOutputPath("/a.mp4"));
        assertEquals(movies.getPath(), Consts.outputFolder);
        File clips = new File(Environment.getExternalStorageDirectory(), "clips");
        // Any other parent is rebuilt under the external storage root, and the folder is created
        // if absent.
        assertEquals(new File(clips, "a.mp4").getPath(), converter.getVideoOutputPath("/clips/a.mp4"));
        assertTrue(clips.isDirectory());
    }

    @Test
    public void emptyNameOrMissingStorageTellsUnityAndGivesEmptyPath() {
        // Set directly because no initVars call supplies the Unity target here.
        Consts.obj = "Cam";
        Consts.method = "OnDone";
        assertEquals("", converter.getVideoOutputPath(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("", converter.getVideoOutputPath("a.mp4"));
        // One message per failed call, in call order.
        assertEquals("UnitySendMessage(Cam, OnDone, Output file can not be empty!)\n"
                + "UnitySendMessage(Cam, OnDone, Please make sure external storage is available!)\n", unity.toString());
    }

    @Test
    public void framesAndWavBecomeMp4AndUnityGetsItsPath() throws Exception {
        // 8000 samples at 8 kHz is one second of audio; camera roll is on, so a media scan
        // follows.
        String path = encode("clip.mp4", wav(8000), 4, true);
        assertEquals("UnitySendMessage(Cam, OnDone, " + path + ")\n", unity.toString());
        assertEquals("4 frames 64x48, 1 audio", probe(path));
        // With camera roll on, the first broadcast is a media-scanner request for the output file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
    }

    @Test
    public void nullFrameSetsUnknownError() {
        // A null frame makes the converter set the static ret to CT_UNKNOWN_ERROR.
        converter.converting(null, 0);
        assertEquals(VideoConverter.StatusCode.CT_UNKNOWN_ERROR.getValue(), VideoConverter.ret);
    }

    @Test
    public void finishingWithoutFramesAnswersUnity() throws Exception {
        Thread thread = new Thread(() -> {
            converter.initVars("Cam", "OnDone", "/empty.mp4", "", 64, 48, 10, false, false);
            converter.finishConverting();
        });
        // Daemon, and joined for at most 5 s, so a hang fails the assertion instead of holding the
        // JVM.
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(unity.toString().contains("UnitySendMessage(Cam, OnDone, "));
    }

    @Test
    public void renderTexturePipeRunsInBackgroundBesideFrameEncoding() throws Exception {
        // Frame encoding holds the serial executor; the pipe runs on the pool all the same.
        CountDownLatch framesBusy = new CountDownLatch(1);
        // Blocks the serial executor until framesBusy is released, so any task queued on it would
        // stall.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                framesBusy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        converter.convertingRenderTextureData(true);
        // Up to 250 rounds of 20 ms, about 5 s, running the main looper each round for anything
        // the pipe posts.
        for (int i = 0; i < 250 && !pipeFinished(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Releases the blocked executor whatever the outcome, so later tests can use it.
        framesBusy.countDown();
        assertTrue(Consts.saveToCameraRoll);
        assertTrue(pipeFinished());
    }

    private static boolean pipeFinished() {
        return ShadowLog.getLogsForTag("Images2VideoJava").stream().anyMatch(l -> l.msg.equals("Encode Image From Pipe finish!"));
    }

    @Test
    public void mixingCutsToShorterClipAndMergeKeepsBoth() throws Exception {
        // A four-frame video with no audio and no camera roll, as the first input for mixing.
        String video = encode("silent.mp4", "", 4, false);
        // 2000 samples at 8 kHz, a quarter second, shorter than the video.
        String audio = wav(2000);
        // Drops the encode message so only the mix answer is compared.
        unity.reset();
        converter.mixVideoAndAudio("Cam", "OnMix", video, audio, "mix.mp4", true, false);
        String mix = Consts.outputFile;
        assertEquals("UnitySendMessage(Cam, OnMix, " + mix + ")\n", unity.toString());
        // The mix is cut to the shorter input, leaving 3 of the 4 frames.
        assertEquals("3 frames 64x48, 1 audio", probe(mix));
        // merge returns 0 and rewrites the same file, this time keeping all 4 frames.
        assertEquals(0, VideoConverter.merge(video, audio, mix));
        assertEquals("4 frames 64x48, 1 audio", probe(mix));
    }

    @Test
    public void mixingMissingInputTellsUnityInvalidParameters() {
        converter.mixVideoAndAudio("Cam", "OnMix", "/none.mp4", "/none.wav", "mix.mp4", false, false);
        // With neither input present, Unity gets the code -1001 instead of a path.
        assertEquals("UnitySendMessage(Cam, OnMix, -1001)\n", unity.toString());
    }

    @Test
    public void microphoneRecordsWithTwiceTheMinimumBuffer() {
        converter.startRecord();
        // ShadowVideoConverter records the buffer size: twice the minimum for 44.1 kHz stereo
        // 16-bit PCM.
        assertEquals(2 * AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT), ShadowVideoConverter.micBufferSize);
        converter.stopRecord();
        assertEquals(0, ShadowVideoConverter.micBufferSize);
    }

    @Test
    public void saveToCameraRollScansFileAndSendsPath() {
        converter.saveToCameraRoll("Cam", "OnSaved", "/sdcard/a.mp4");
        assertEquals(Uri.fromFile(new File("/sdcard/a.mp4")), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
        assertEquals("UnitySendMessage(Cam, OnSaved, /sdcard/a.mp4)\n", unity.toString());
    }

    @Test
    public void volumeObserverTellsUnityOnlyOnChange() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is 3 before registering, so that is the baseline the observer compares
        // against.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        converter.registerSystemVolumeChangeNotification("Cam", "OnVolume");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        notifySettings();
        // A second notification with the volume still 5 sends nothing more.
        notifySettings();
        converter.unregisterSystemVolumeChangeNotification();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // After unregistering, the change to 7 is not reported.
        notifySettings();
        assertEquals("UnitySendMessage(Cam, OnVolume, 5)\n", unity.toString());
    }

    @Test
    public void assetsListSkipsAndroidLogoAndOtherExtensions() {
        assertArrayEquals(new String[] {"clock_font.png", "progress_font.png"}, converter.getAssetsContentList("images", "png"));
        assertEquals(0, converter.getAssetsContentList("images", "jpg").length);
    }

    @Test
    public void pngDataIsSavedAsNumberedFile() throws Exception {
        // Sets Consts.outputFolder to the Movies directory, where the saved image goes.
        converter.getVideoOutputPath("/a.mp4");
        unity(() -> converter.savePNGDataToAppDir(Base64.encodeToString(png(0), Base64.DEFAULT), 7));
        // Saved as image_<index>.png, byte for byte the decoded Base64 data.
        assertArrayEquals(png(0), Files.readAllBytes(new File(Consts.outputFolder, "image_7.png").toPath()));
    }

    @Test
    public void dialogAndToastShowOnUiThread() {
        converter.displayProgressDialog("Saving", "Please wait");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        converter.dismissProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        converter.displayToastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    // Unity calls from a thread of its own; meanwhile the test thread runs the main looper.
    private void unity(Runnable calls) throws Exception {
        Thread thread = new Thread(calls);
        // Started on its own thread as Unity would; looping idle() runs UI work the calls post
        // while they may be waiting on it.
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        CountDownLatch background = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after all earlier
        // queued work; a last idle() then runs what that work posted.
        AsyncTask.SERIAL_EXECUTOR.execute(background::countDown);
        background.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String encode(String name, String audio, int frames, boolean cameraRoll) throws Exception {
        unity(() -> {
            // The size 64x48 matches the frames that png() draws.
            converter.initVars("Cam", "OnDone", name, audio, 64, 48, 10, false, cameraRoll);
            for (int i = 0; i < frames; i++) {
                converter.converting(png(i), i);
            }
            converter.finishConverting();
        });
        // The converter stores the finished path in Consts.outputFile.
        return Consts.outputFile;
    }

    private void notifySettings() {
        // A change on the system settings URI fires the volume observer; idle() delivers it on the
        // main looper.
        activity.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png(int shade) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Each shade gives its own opaque colour: 1 gives 0xff402010, 2 gives 0xff804020.
        bitmap.eraseColor(0xff000000 | shade * 0x402010);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Mono 16-bit PCM at 8 kHz.
    private String wav(int samples) throws Exception {
        // Each call overwrites the same cache file.
        File file = new File(activity.getCacheDir(), "audio.wav");
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            WavHeader.createWavHeader(org.jcodec.common.AudioFormat.MONO_S16_LE(8000), samples).write(out);
            // Two zero bytes per 16-bit mono sample, so the audio is silence of the length given
            // in the header.
            out.write(ByteBuffer.allocate(samples * 2));
        }
        return file.getPath();
    }

    private static String probe(String mp4) throws Exception {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(mp4))) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrackMeta video = demuxer.getVideoTrack().getMeta();
            // Builds a summary such as "4 frames 64x48, 1 audio" from the video track's metadata
            // and the count of audio tracks.
            return video.getTotalFrames() + " frames " + video.getVideoCodecMeta().getSize().getWidth() + "x"
                    + video.getVideoCodecMeta().getSize().getHeight() + ", " + demuxer.getAudioTracks().size() + " audio";
        }
    }
}
