/*
 * Stand-in for wseemann's FFmpegMediaMetadataRetriever, whose served build needs Android's native
 * FFmpeg libraries. This one reads MP4/H.264 on the JVM with org.jcodec (pure Java): the metadata
 * that CutFrameActivity reads and the frames that GifEditActivity takes from a video. Only the
 * members the app calls are here.
 */
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;

import java.awt.image.BufferedImage;
import java.io.File;

public class FFmpegMediaMetadataRetriever {
    private File source;

    public void setDataSource(String path) throws IllegalArgumentException {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        source = new File(path);
    }

    /**
     * Keys "video_width", "video_height", "rotate" (degrees) and "duration" (milliseconds) of the
     * video track; null for any other key or an unreadable file.
     */
    public String extractMetadata(String key) {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(source)) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
            switch (key) {
                case "video_width":
                    return String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
                case "video_height":
                    return String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
                case "rotate":
                    return String.valueOf(meta.getOrientation().ordinal() * 90);
                case "duration":
                    return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The frame shown at timeUs microseconds, or null past the end or on a decoding error. Every
     * option decodes the closest frame (option 3, the only one the app passes).
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(source)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            double second = timeUs / 1000000.0;
            if (second >= grab.getVideoTrack().getMeta().getTotalDuration()) {
                return null;
            }
            Picture picture = grab.seekToSecondPrecise(second).getNativeFrame();
            BufferedImage image = AWTUtil.toBufferedImage(picture);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    public void release() {
        source = null;
    }
}
