// Stand-in for the native libraries libffmpeg and libvideoconverter behind VideoConverter's native
// methods: frames and a WAV (PCM) file go into an H.264 MP4 through JCodec. The GL pipe and the
// microphone are plain stand-ins.
package tw.com.evleno.videoconverter;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.transcode.AudioFrameWithPacket;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.Format;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import tw.com.evleno.videoconverter.VideoConverter.StatusCode;

/**
 * Robolectric shadow that carries out VideoConverter's native calls in Java, writing an H.264 MP4
 * with optional PCM audio through JCodec. initVideoConverter checks for even, positive dimensions
 * and a positive fps, reads the WAV when a path is given, and keeps one shared Mp4 writer.
 * encodeVideo turns each four-byte-a-pixel buffer into YUV420J and appends it.
 * finishVideoConverter writes the audio track, closes the file, reports it through
 * saveToCameraRollFromJNI and clears the writer, so calls must run in that order, and encode or
 * finish without a successful init return CT_INVALID_PARAMETERS. In shortest-clip mode, frames
 * stop once they span the audio, and the audio is cut to the video's length: at 30 fps with 88200
 * frames of 44100 Hz audio, 60 frames are written. mixing decodes an existing video and re-encodes
 * it the same way with the given WAV, and merge is mixing without shortest-clip mode.
 */
@Implements(value = VideoConverter.class, isInAndroidSdk = false)
public class ShadowVideoConverter {

    // Buffer size the microphone records with; 0 while it is stopped.
    static int micBufferSize;

    private static Mp4 converter;

    @Implementation
    protected static synchronized int initVideoConverter(String outputFile, String audioPath, int width, int height, int fps, boolean shortestClip) {
        converter = null;
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0 || fps <= 0) {
            return StatusCode.CT_INVALID_DIMENSION.getValue();
        }
        AudioBuffer audio = null;
        if (!audioPath.isEmpty() && (audio = readWav(audioPath)) == null) {
            return StatusCode.CT_INVALID_PARAMETERS.getValue();
        }
        try {
            converter = new Mp4(outputFile, audio, width, height, fps, shortestClip);
        } catch (IOException e) {
            return StatusCode.CT_OPEN_OUTPUT_FILE_ERROR.getValue();
        }
        return StatusCode.CT_SUCCESS.getValue();
    }

    @Implementation
    protected static synchronized int encodeVideo(ByteBuffer directBuffer, int index, int isRGB) {
        if (converter == null) {
            return StatusCode.CT_INVALID_PARAMETERS.getValue();
        }
        int w = converter.width, h = converter.height;
        if (directBuffer.capacity() != w * h * 4) {
            return StatusCode.CT_FRAME_SIZE_ERROR.getValue();
        }
        // Four bytes a pixel to JCodec's signed RGB, then to the encoder's YUV. isRGB 0 is a bitmap's
        // buffer, which Robolectric's native graphics lays out B, G, R, A.
        Picture rgb = Picture.create(w, h, ColorSpace.RGB);
        byte[] px = rgb.getPlaneData(0);
        for (int i = 0; i < w * h; i++) {
            for (int c = 0; c < 3; c++) {
                px[3 * i + c] = (byte) ((directBuffer.get(4 * i + (isRGB != 0 ? c : 2 - c)) & 0xff) - 128);
            }
        }
        Picture yuv = Picture.createCropped((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420J, new Rect(0, 0, w, h));
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
        try {
            return converter.add(yuv) ? StatusCode.CT_SUCCESS.getValue() : StatusCode.CT_END_OF_FILE.getValue();
        } catch (IOException e) {
            return StatusCode.CT_WRITE_VIDEO_FRAME_ERROR.getValue();
        }
    }

    @Implementation
    protected static synchronized int finishVideoConverter() {
        if (converter == null) {
            return StatusCode.CT_INVALID_PARAMETERS.getValue();
        }
        try {
            converter.finish();
            return StatusCode.CT_SUCCESS.getValue();
        } catch (IOException | RuntimeException e) {
            return StatusCode.CT_WRITE_TAILER_ERROR.getValue();
        } finally {
            converter = null;
        }
    }

    @Implementation
    protected static int encodeImageFromPipe() {
        return StatusCode.CT_SUCCESS.getValue();
    }

    @Implementation
    protected static int merge(String videoFile, String audioFile, String outputFile) {
        return mixing(videoFile, audioFile, outputFile, false);
    }

    @Implementation
    protected static int mixing(String inputVideoPath, String inputAudioPath, String outputPath, boolean shortestClipEnable) {
        AudioBuffer audio = readWav(inputAudioPath);
        if (audio == null || !new File(inputVideoPath).isFile()) {
            return StatusCode.CT_INVALID_PARAMETERS.getValue();
        }
        try (SeekableByteChannel input = NIOUtils.readableChannel(new File(inputVideoPath))) {
            FrameGrab grab;
            try {
                grab = FrameGrab.createFrameGrab(input);
            } catch (JCodecException | IOException | RuntimeException e) {
                return StatusCode.CT_DECODER_NOT_FOUND.getValue();
            }
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            Size size = meta.getVideoCodecMeta().getSize();
            int fps = (int) Math.round(meta.getTotalFrames() / meta.getTotalDuration());
            Mp4 mp4;
            try {
                mp4 = new Mp4(outputPath, audio, size.getWidth(), size.getHeight(), fps, shortestClipEnable);
            } catch (IOException e) {
                return StatusCode.CT_OPEN_OUTPUT_FILE_ERROR.getValue();
            }
            Picture picture;
            while ((picture = grab.getNativeFrame()) != null) {
                // The decoder calls its output YUV420; the samples are the encoder's YUV420J ones.
                Picture yuv = Picture.createPicture(picture.getWidth(), picture.getHeight(), picture.getData(), ColorSpace.YUV420J);
                yuv.setCrop(picture.getCrop());
                if (!mp4.add(yuv)) {
                    break;
                }
            }
            mp4.finish();
            return StatusCode.CT_SUCCESS.getValue();
        } catch (IOException | RuntimeException e) {
            return StatusCode.CT_WRITE_TAILER_ERROR.getValue();
        }
    }

    @Implementation
    protected static int startRecordFromMic(int size) {
        micBufferSize = size;
        return StatusCode.CT_SUCCESS.getValue();
    }

    @Implementation
    protected static int stopRecordFromMic() {
        micBufferSize = 0;
        return StatusCode.CT_SUCCESS.getValue();
    }

    private static AudioBuffer readWav(String path) {
        try {
            File file = new File(path);
            WavHeader header = WavHeader.read(file);
            ByteBuffer data = NIOUtils.fetchFromFile(file);
            data.position(header.dataOffset);
            data.limit((int) Math.min(data.limit(), header.dataOffset + header.dataSize));
            return new AudioBuffer(data, header.getFormat(), header.getFormat().bytesToFrames(data.remaining()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static class Mp4 {
        final String path;
        final SinkImpl sink;
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        final AudioBuffer audio;
        final int width, height, fps;
        final boolean shortest;
        int frames;

        Mp4(String path, AudioBuffer audio, int width, int height, int fps, boolean shortest) throws IOException {
            this.path = path;
            this.sink = SinkImpl.createWithStream(NIOUtils.writableChannel(new File(path)), Format.MOV, Codec.H264, Codec.PCM);
            this.sink.init();
            this.audio = audio;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.shortest = shortest;
        }

        // False, and the frame left out, once the video covers the whole audio in shortest-clip mode.
        boolean add(Picture yuv) throws IOException {
            if (shortest && audio != null && (long) frames * audio.getFormat().getSampleRate() >= (long) audio.getNFrames() * fps) {
                return false;
            }
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
            Packet packet = Packet.createPacket(frame.getData(), frames, fps, 1, frames, frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            sink.outputVideoPacket(packet, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            frames++;
            return true;
        }

        void finish() throws IOException {
            if (audio != null) {
                int rate = audio.getFormat().getSampleRate();
                int n = shortest ? (int) Math.min(audio.getNFrames(), (long) frames * rate / fps) : audio.getNFrames();
                ByteBuffer data = audio.getData().duplicate();
                data.limit(data.position() + audio.getFormat().framesToBytes(n));
                sink.outputAudioFrame(new AudioFrameWithPacket(new AudioBuffer(data, audio.getFormat(), n),
                        Packet.createPacket(null, 0, rate, n, 0, Packet.FrameType.KEY, null)));
            }
            sink.finish();
            VideoConverter.saveToCameraRollFromJNI(path);
        }
    }
}
