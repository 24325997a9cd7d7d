/*
 * Global mutable static settings with no methods: obj and method, frame width, height and fps, the
 * shortest-clip and camera-roll flags, GenerateMode, the audio path, and the output file and
 * folder; all start as null, 0 or false except imgForamt.
 */
package tw.com.evleno.videoconverter;

public class Consts {

    public enum GenerateMode {
        WithAudio,
        Silent
    }

    public static String obj;
    public static String method;

    public static int width;
    public static int height;
    public static int fps;

    public static boolean shortestClipEnable;
    public static boolean saveToCameraRoll;

    public static GenerateMode currentGenerateMode;
    public static String audioPath;
    public static String outputFile;
    public static String outputFolder;

    // One integer placeholder for the frame index.
    public static String imgForamt = "image_%d.png";
}
