/*
 * Connects a Unity game to native video libraries. Unity calls the public methods, which store
 * session settings in the static Consts fields and then call static native functions; results go
 * back through UnitySendMessage to whichever game object and method were stored last in Consts. A
 * frame session runs initVars first, then converting once per frame, which decodes each frame and
 * encodes it on AsyncTask's serial executor, and finally finishConverting, which waits until the
 * last queued frame reports done before finalising. The static ret holds the latest native status,
 * and converting reads it to stop queuing frames at end of file.
 */
package tw.com.evleno.videoconverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoConverter {

    /**
     * Names the integer results returned by the native functions; codes are grouped by thousands,
     * with 0 as the only success value.
     */
    public enum StatusCode {

        CT_SUCCESS(0),
        CT_UNKNOWN_ERROR(-9999),

        CT_INVALID_PARAMETERS(-1001),
        CT_FRAME_SIZE_ERROR(-1002),
        CT_DECODER_NOT_FOUND(-1003),
        CT_ENCODER_NOT_FOUND(-1004),
        CT_ALLOC_OUTPUT_CTX_ERROR(-1005),
        CT_INVALID_DIMENSION(-1006),
        CT_GET_YUV_SWS_CTX_ERROR(-1007),
        CT_ALLOC_STREAM_ERROR(-1008),
        CT_ALLOC_CODEC_CTX_ERROR(-1009),
        CT_OPEN_VIDEO_CODEC_ERROR(-1010),
        CT_ALLOC_VIDEO_FRAME_ERROR(-1011),
        CT_COPY_CODEC_PARAMS_ERROR(-1012),
        CT_ENCODE_VIDEO_FRAME_ERROR(-1013),
        CT_WRITE_VIDEO_FRAME_ERROR(-1014),

        CT_END_OF_FILE(-2001),
        CT_OPEN_OUTPUT_FILE_ERROR(-2002),
        CT_WRITE_HEADER_ERROR(-2003),
        CT_WRITE_TAILER_ERROR(-2004),

        CT_FRAME_NOT_FOUND(-3001),
        CT_RESEND_DATA(-3002),

        CT_INIT_FIFO_ERROR(-4000),
        CT_REALLOCATE_FIFO_ERROR(-4001),
        CT_WRITE_FIFO_ERROR(-4002),
        CT_READ_FIFO_ERROR(-4003);

        private final int id;

        StatusCode(int id) {
            this.id = id;
        }


        public int getValue() {
            return id;
        }

        /**
         * Scans values() in order and returns null for any number not listed, such as 1 or -5.
         * Callers therefore compare the result with == rather than calling methods on it.
         */
        public static StatusCode fromValue(int value) {
            for (StatusCode type : StatusCode.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }

    }

    private static final String _TAG = "Images2VideoJava";

    /**
     * This is static so the static nested tasks and saveToCameraRollFromJNI can reach it; each new
     * VideoConverter replaces it.
     */
    static Activity _activity;
    private SettingContentObserver settingContentObserver = null;

    private static ProgressDialog _progressDialog;

    /**
     * Both flags are set only by checkExternalMedia, which getVideoOutputPath calls before reading
     * them.
     */
    boolean _storageAvailable = false;
    boolean _storageWritable = false;

    /**
     * Holds the most recent status from a native call or a failed decode, and is written both by
     * background tasks and by the calling thread.
     */
    static int ret;
    /**
     * Holds the index of the last frame whose ConvertingData task reached onPostExecute. It is
     * volatile so the wait loop in finishConverting sees writes made on the main thread.
     */
    static volatile int finishing_index;

    /**
     * Holds the index of the frame most recently queued by converting; -1 means none has been
     * queued in this session.
     */
    static volatile int processing_index = -1;

    public VideoConverter(Activity activity) {
        _activity = activity;

        Log.d(_TAG, "VideoConverter instantiate!");
    }

    /**
     * A mounted state sets both flags; a read-only mount is available but not writable; any other
     * state clears both.
     */
    private void checkExternalMedia() {
        String state = Environment.getExternalStorageState();

        // Check for media is available for video recording
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            _storageAvailable = _storageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            _storageAvailable = true;
            _storageWritable = false;
        } else {
            _storageAvailable = _storageWritable = false;
        }
    }

    public String getVideoOutputPath(String outputPath) {
        // An empty path is reported back to Unity and returns an empty string, which initVars then
        // passes on as the output file.
        if (outputPath.length() <= 0) {
            callbackToUnity("Output file can not be empty!");
            return "";
        }

        File file = new File(outputPath);
        String inputFileName = file.getName();
        String parent = file.getAbsoluteFile().getParent();
        File mediaStorageDir = null;
        String outputFile;

        checkExternalMedia();

        /**
         * Check for media is available for video recording
         */
        if (!_storageAvailable) {
            callbackToUnity("Please make sure external storage is available!");
            return "";
        }

        if (!_storageWritable) {
            callbackToUnity("Please make sure external storage is writable!");
            return "";
        }

        // A path whose absolute parent is the root, such as "/clip.mp4", goes into the public
        // Movies directory as <Movies>/clip.mp4.
        if (parent.equals("/")) {
            /**
             * Get the directory for the user's public movies directory.
             */
            mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            // Consts.outputFolder changes only in this branch, and SavePNGData writes its image
            // files into that folder.
            Consts.outputFolder = mediaStorageDir.getAbsolutePath();
            outputFile = Consts.outputFolder + File.separator + inputFileName;
        } else {
            File rootDir = Environment.getExternalStorageDirectory();
            // The parent is absolute and starts with a separator, so "/Videos/clip.mp4" becomes
            // <external root>/Videos/clip.mp4. The result of mkdirs is not checked.
            mediaStorageDir = new File(rootDir.getAbsolutePath() + parent);
            mediaStorageDir.mkdirs();

            outputFile = new File(mediaStorageDir, inputFileName).getAbsolutePath();

        }
        Log.d(_TAG, "output : " + outputFile);
        return outputFile;
    }

    /**
     * The callback target is stored before the path check so that path errors reach the right
     * Unity method. The native mixing call runs on the calling thread, and a non-negative result
     * sends the output path back.
     */
    public void mixVideoAndAudio(String gameObj, String method, String videoFile, String audioFile, String outputFile, boolean shortestClipEnable, boolean isSaveToCameraRoll) {
        Consts.obj = gameObj;
        Consts.method = method;
        Consts.shortestClipEnable = shortestClipEnable;
        Consts.saveToCameraRoll = isSaveToCameraRoll;
        Consts.outputFile = getVideoOutputPath(outputFile);
        // Unity has already been told why there is no output path.
        if (Consts.outputFile.isEmpty()) {
            return;
        }
        ret = mixing(videoFile, audioFile, Consts.outputFile, Consts.shortestClipEnable);

        callbackToUnity(ret);
    }

    public void startRecord() {
        // The buffer is twice the minimum size for 44.1 kHz stereo 16-bit PCM, and the size is
        // passed to the native recorder in bytes.
        int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        startRecordFromMic(minBufferSize * 2);
    }

    public void stopRecord() {
        stopRecordFromMic();
    }

    public void initVars(String obj, String method, String outputFile, String audioFile, int width, int height, int fps, boolean shortestClipEnable, boolean isSaveToCameraRoll) {
        Consts.obj = obj;
        Consts.method = method;
        Consts.width = width;
        Consts.height = height;
        Consts.fps = fps;
        Consts.shortestClipEnable = shortestClipEnable;
        Consts.saveToCameraRoll = isSaveToCameraRoll;

        // Any non-empty audio path selects WithAudio mode; otherwise the audio path is cleared, so
        // native init receives "".
        if (!audioFile.isEmpty() && audioFile.length() > 0) {
            Consts.currentGenerateMode = Consts.GenerateMode.WithAudio;
            Consts.audioPath = audioFile;
        } else {
            Consts.currentGenerateMode = Consts.GenerateMode.Silent;
            Consts.audioPath = "";
        }
        Consts.outputFile = getVideoOutputPath(outputFile);

        // Resets the counters so finishConverting's wait loop starts in step: both -1 for a fresh
        // session, so it waits for frame 0 and not at all without frames.
        processing_index = -1;
        finishing_index = -1;

        // The native result is stored in ret and logged but not sent to Unity; a later encodeVideo
        // call overwrites it.
        ret = initVideoConverter(Consts.outputFile, Consts.audioPath, Consts.width, Consts.height, Consts.fps, Consts.shortestClipEnable);

        Log.d(_TAG, "Initial return : " + ret);
    }

    /**
     * Passing 1 takes the success branch of callbackToUnity, which triggers the media scan and
     * returns outputFile to Unity.
     */
    public void saveToCameraRoll(String gameObj, String method, String outputFile) {
        Consts.obj = gameObj;
        Consts.method = method;
        Consts.outputFile = outputFile;
        Consts.saveToCameraRoll = true;
        callbackToUnity(1);
    }


    /**
     * System Volume
     **/
    public void registerSystemVolumeChangeNotification(String gameObj, String method) {
        // A second registration replaces the first observer.
        unregisterSystemVolumeChangeNotification();
        // new Handler() binds to the calling thread's Looper. The observer is registered on
        // Settings.System.CONTENT_URI with descendants included, so it receives every system
        // setting change.
        settingContentObserver = new SettingContentObserver(_activity.getApplicationContext(), new Handler(), gameObj, method);
        _activity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingContentObserver);
    }

    public void unregisterSystemVolumeChangeNotification() {
        if (settingContentObserver != null)
            _activity.getApplicationContext().getContentResolver().unregisterContentObserver(settingContentObserver);
    }

    /**
     * Encode Process
     **/

    public void converting(byte[] data, int index) {
        // Once native code has reported end of file with shortest clip on, later frames are
        // dropped without being queued or counted.
        if (Consts.shortestClipEnable && StatusCode.fromValue(ret) == StatusCode.CT_END_OF_FILE)
            return;

        if (data == null) {
            ret = StatusCode.CT_UNKNOWN_ERROR.getValue();

            Log.e(_TAG, "The pass-in byte[] is null - " + ret);
            return;
        }

        // The index is set before queuing, so finishConverting waits for this frame. For frames 0
        // to 9, the wait ends when finishing_index becomes 9.
        processing_index = index;

        // The serial executor encodes frames in call order, so finishing_index reaches the last
        // queued index last.
        Utils.executorSingle(new ConvertingData(data, index));
    }

    public void convertingRenderTextureData(boolean isSaveToCameraRoll) {
        Consts.saveToCameraRoll = isSaveToCameraRoll;
        // This uses the thread pool, so the long native pipe encoder does not hold up the serial
        // queue that frames and PNG saves share.
        Utils.executorPool(new ConvertingFromPipe());
    }

    public void finishConverting() {
        // This loop spins, logging on each pass. finishing_index is written in onPostExecute on
        // the main thread, so the wait can end only when this method runs on another thread.
        do {
            Log.d(_TAG, "finishConverting : Process index " + processing_index + " Finish index " + finishing_index);
        } while (processing_index != finishing_index);

        ret = finishVideoConverter();
        Log.d(_TAG, "Finish converting return : " + ret);
        callbackToUnity(ret);
    }

    /**
     * Called from JNI
     *
     * @param gameObj
     * @param method
     * @param statusCode
     */
    private void callbackFromJNI(String gameObj, String method, Integer statusCode) {
        // Native code reaches this private method through JNI. It re-targets later Unity messages
        // and then forwards the status like any other result.
        Log.d(_TAG, String.format("From JNI, method name : %s, callback method name : %s and result : %d", gameObj, method, statusCode));

        Consts.obj = gameObj;
        Consts.method = method;

        callbackToUnity(statusCode);
    }

    /**
     * Sends the status code, or the output file on success, to Unity C#
     *
     * @param statusCode
     */
    public void callbackToUnity(int statusCode) {
        // A negative code is sent as its number, for example "-2002"; zero or above sends the
        // output file path, after an optional media scan.
        if (statusCode < 0) {
            UnityPlayer.UnitySendMessage(Consts.obj, Consts.method, String.valueOf(statusCode));
        }
        else {
            if (Consts.saveToCameraRoll) {
                addVideoToMediaLibrary(Consts.outputFile);
            }

            UnityPlayer.UnitySendMessage(Consts.obj, Consts.method, Consts.outputFile);
        }
    }

    /**
     * To Unity C#
     *
     * @param msg
     */
    public void callbackToUnity(String msg) {
        UnityPlayer.UnitySendMessage(Consts.obj, Consts.method, msg);
    }

    /**
     * Called from JNI
     *
     * @param filePath
     */
    public static void saveToCameraRollFromJNI(String filePath) {
        // This broadcasts only if the last Unity call set saveToCameraRoll; otherwise the call
        // only returns.
        if (Consts.saveToCameraRoll) {

            Log.d(_TAG, String.format("Called from JNI to save the video to camera roll : %s", filePath));

            Uri contentUri = Uri.fromFile(new File(filePath));
            _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
        }
    }

    /**
     * Analysis APK Content and retrieve content from assets directory by user defined folder and file extension
     *
     * @param folder
     * @param fileExtension
     * @return
     */
    public String[] getAssetsContentList(String folder, String fileExtension) {

        List<String> outList = new ArrayList<String>();

        try {
            String[] files = _activity.getAssets().list(folder);
            for (String file : files) {
                if (file.contains("android-logo")) { // Exclude android-logo.png
                    continue;
                }

                Log.d(_TAG, "file : " + file);
                // A name with no dot gives pos -1, so the whole name is compared, and "README"
                // would match the extension "README".
                int pos = file.lastIndexOf(".");
                String extension = file.substring(pos + 1);
                if (extension.equals(fileExtension)) {
                    outList.add(file);

                    Log.d(_TAG, "image file " + file + " has been added to list");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The return sits in finally, so any exception still yields the files matched so far,
            // or an empty array.
            return outList.toArray(new String[0]);
        }
    }

    public void savePNGDataToAppDir(String base64Data, int index) {
        // execute uses AsyncTask's process-wide serial executor, so PNG saves queue behind and
        // between ConvertingData frame tasks.
        new SavePNGData().execute(base64Data, index);
    }

    /**
     * Each task carries one frame's encoded image bytes and its index through decoding and native
     * encoding.
     */
    private static class ConvertingData extends AsyncTask<Void, Void, Void> {

        private byte[] data;
        private int index;

        public ConvertingData(byte[] data, int index) {
            this.data = data;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int byteSize = data.length;
            // A null bitmap means the bytes could not be decoded; onPostExecute still runs
            // afterwards, so finishing_index advances for this frame.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, byteSize, null);
            if (bitmap == null) {
                ret = StatusCode.CT_UNKNOWN_ERROR.getValue();

                Log.d(_TAG, "Decode byte[] to bitmap failed!!");
                return null;
            }
            // The buffer is direct so native code can reach its memory. It is sized by
            // getAllocationByteCount, which can exceed width times height times bytes per pixel
            // for a reused bitmap.
            ByteBuffer sourceBytes = ByteBuffer.allocateDirect(byteSizeOf(bitmap));
            bitmap.copyPixelsToBuffer(sourceBytes);
            // This passes 0 for isRGB, and the status replaces ret for the next converting check.
            ret = encodeVideo(sourceBytes, index, 0);
            Log.d(_TAG, "encodeVideo return : " + ret);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the main thread after doInBackground, whether the frame was encoded or
            // not.
            finishing_index = index;
            Log.d(_TAG, "onPostExecute - ConvertingData : Process index " + processing_index + " Finish index " + finishing_index);
        }
    }

    private static class ConvertingFromPipe extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // The priority is THREAD_PRIORITY_BACKGROUND (10) plus THREAD_PRIORITY_MORE_FAVORABLE
            // (-1), which gives 9, slightly above plain background.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            encodeImageFromPipe();

            // The native result is discarded and the task always returns 1.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d(_TAG, "Encode Image From Pipe finish!");
        }
    }

    private static class SavePNGData extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // The arguments must be, in this order, a Base64 string and a boxed Integer index,
            // matching savePNGDataToAppDir.
            String pngData = (String) params[0];
            int index = (Integer) params[1];

            String fileName = String.format(Consts.imgForamt, index);
            File file = new File(Consts.outputFolder + File.separator + fileName);
            // An existing file with the same name is removed first, so the write always starts
            // from an empty file.
            if (file.exists()) {
                file.delete();
            }

            try {
                byte[] pictureData = Base64.decode(pngData, Base64.DEFAULT);
                try (OutputStream outStream = new FileOutputStream(file)) {
                    outStream.write(pictureData);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Helper function to add the converted video to media library of the device
     *
     * @param path
     * @return
     */
    private String addVideoToMediaLibrary(String path) {
        // The broadcast asks the media scanner to index the file so it shows up in the device's
        // media library.
        Uri contentUri = Uri.fromFile(new File(path));
        _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

        return path;
    }

    private static int byteSizeOf(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * Displays an indeterminate progress indicator on the user interface.
     *
     * @param title   The title text.
     * @param message The message text.
     */
    public void displayProgressDialog(final String title, final String message) {
        // Dialogs must be created on the UI thread, so creation is posted there.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the latest dialog is kept, so dismissProgressDialog closes only that one.
                _progressDialog = ProgressDialog.show(_activity, title, message);
            }
        });
    }

    /**
     * Dismisses the progress indicator on the user interface.
     */
    public void dismissProgressDialog() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a dismiss request that arrives before any dialog has been
                // shown.
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Display a toast message on the user interface.
     *
     * @param message
     */
    public void displayToastMessage(String message) {
        // The message is copied to a final local so the anonymous Runnable can capture it.
        final String msg = message;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This is JNI native function
     *
     * @param outputFile
     * @param audioPath
     * @param Width
     * @param Height
     * @param FPS
     * @param shortestClip
     */
    public static native int initVideoConverter(String outputFile, String audioPath, int Width, int Height, int FPS, boolean shortestClip);

    /**
     * This is JNI native function
     *
     * @param directBuffer
     * @param index
     * @return
     */
    public static native int encodeVideo(ByteBuffer directBuffer, int index, int isRGB);

    /**
     * This is a JNI native function to encode OpenGL data from render texture
     *
     * @return
     */
    public static native int encodeImageFromPipe();

    /**
     * This is a JNI native function
     *
     * @return
     */
    public static native int finishVideoConverter();

    /**
     * This is a JNI native function to merge two files.
     *
     * @param videoFile
     * @param audioFile
     * @param outputFile
     * @return
     */
    public static native int merge(final String videoFile, final String audioFile, final String outputFile);

    public static native int mixing(final String inputVideoPath, final String inputAudioPath, String outputPath, boolean shortestClipEnable);

    /**
     * The size comes from startRecord, twice the platform minimum buffer in bytes.
     */
    public static native int startRecordFromMic(int size);

    public static native int stopRecordFromMic();

    static {
        // Both libraries load once, in this order, when the class is initialised and before any
        // native method runs; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("videoconverter");
    }

}
