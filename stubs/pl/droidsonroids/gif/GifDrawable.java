/*
 * Stand-in for GifDrawable of pl.droidsonroids.gif:android-gif-drawable, whose served package needs
 * its Android native decoder. This one decodes the GIF on the JVM with javax.imageio and composites
 * every frame onto the logical screen (position, transparency, disposal). Only the members the app
 * calls.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.w3c.dom.Node;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * The library's GifDrawable is Animatable and advances its frames by itself once shown. This one
 * never animates: draw shows the frame that seekToFrameAndGet last chose, which is frame 0 until
 * then.
 */
public class GifDrawable extends Drawable {

    /**
     * Every frame is decoded up front and kept as a full ARGB array of width times height ints.
     * The library's decoder instead decodes frame by frame into a single buffer.
     */
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();
    private int width;
    private int height;
    private int currentFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            decode(in);
        }
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            decode(in);
        }
    }

    private void decode(InputStream in) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            reader.setInput(stream, false);
            Node screen = child(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor");
            width = intAttr(screen, "logicalScreenWidth", 0);
            height = intAttr(screen, "logicalScreenHeight", 0);
            BufferedImage canvas = null;
            for (int i = 0; ; i++) {
                BufferedImage image;
                try {
                    image = reader.read(i);
                } catch (IndexOutOfBoundsException end) {
                    break;
                }
                IIOMetadata meta = reader.getImageMetadata(i);
                Node descriptor = child(meta, "javax_imageio_gif_image_1.0", "ImageDescriptor");
                Node control = child(meta, "javax_imageio_gif_image_1.0", "GraphicControlExtension");
                int left = intAttr(descriptor, "imageLeftPosition", 0);
                int top = intAttr(descriptor, "imageTopPosition", 0);
                if (canvas == null) {
                    width = Math.max(width, left + image.getWidth());
                    height = Math.max(height, top + image.getHeight());
                    canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                }
                String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                int[] previous = "restoreToPrevious".equals(disposal) ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, left, top, null);
                frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                durations.add(intAttr(control, "delayTime", 0) * 10);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(left, top, image.getWidth(), image.getHeight());
                } else if (previous != null) {
                    canvas.setRGB(0, 0, width, height, previous, 0, width);
                }
                g.dispose();
            }
        } catch (RuntimeException e) {
            throw new IOException("Not a readable GIF", e);
        } finally {
            reader.dispose();
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF without frames");
        }
    }

    private static Node child(IIOMetadata meta, String format, String name) {
        for (Node n = meta.getAsTree(format).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static int intAttr(Node node, String name, int fallback) {
        Node attr = node == null ? null : node.getAttributes().getNamedItem(name);
        return attr == null ? fallback : Integer.parseInt(attr.getNodeValue());
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /** The frame's delay in milliseconds. */
    public int getFrameDuration(int index) {
        return durations.get(index);
    }

    /** Makes the frame the shown one and returns a mutable copy of it. */
    public Bitmap seekToFrameAndGet(int index) {
        currentFrame = index;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(frames.get(index), 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Frees the decoded frames (the library frees its native decoder); the drawable is unusable after. */
    public void recycle() {
        frames.clear();
        durations.clear();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = Bitmap.createBitmap(frames.get(currentFrame), width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
