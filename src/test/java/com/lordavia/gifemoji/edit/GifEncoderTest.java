/*
 * Encodes a frame of noise and a transparent frame into memory with GifEncoder. It then reads them
 * back with ImageIO and checks every pixel, the background fill, the delay and the loop count.
 */
package com.lordavia.gifemoji.edit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.lordavia.gifemoji.utils.GifEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifEncoderTest {

    /** 256 colours scattered at random fill the LZW table past 4096 codes (clear codes, 12-bit
     * codes); translucent pixels are laid over the background; loop and delay reach the file. */
    @Test
    public void framesRoundTripThroughLzwAndPalette() throws Exception {
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(7);
        Bitmap noisy = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        int[] colors = new int[120 * 90];
        for (int i = 0; i < colors.length; i++) {
            int c = random.nextInt(256);
            // c gives 16 red levels (c % 16 × 16) and 16 green levels (c / 16 × 16) with blue
            // fixed at 0x80. That is 256 distinct opaque colours, which a 256-entry palette holds
            // exactly, so every pixel must decode unchanged. For example, c = 37 gives red 80 and
            // green 32: 0xFF502080.
            colors[i] = 0xFF000000 | ((c % 16) * 16) << 16 | ((c / 16) * 16) << 8 | 0x80;
        }
        noisy.setPixels(colors, 0, 120, 0, 0, 120, 90);
        // A new ARGB_8888 bitmap is all zeros, meaning fully transparent.
        Bitmap clear = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);

        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(250);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encoder.start(bos);
        // Set after start and before the frames, so the transparent frame is expected to read back
        // green at 573.
        encoder.setBackgroundColor(0xFF00FF00);
        encoder.addFrame(noisy);
        encoder.addFrame(clear);
        encoder.finish();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bos.toByteArray()));
        reader.setInput(in);
        assertEquals(2, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        for (int i = 0; i < colors.length; i++) {
            assertEquals(colors[i], first.getRGB(i % 120, i / 120));
        }
        assertEquals(0xFF00FF00, reader.read(1).getRGB(60, 45));
        IIOMetadata meta = reader.getImageMetadata(1);
        Element root = (Element) meta.getAsTree("javax_imageio_gif_image_1.0");
        Element control = (Element) root.getElementsByTagName("GraphicControlExtension").item(0);
        // 250 ms is stored as 25 hundredths of a second.
        assertEquals("25", control.getAttribute("delayTime"));
        Element app = (Element) ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"))
                .getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", app.getAttribute("applicationID"));
        // In the NETSCAPE extension data, byte 1 is the low byte of the loop count; 0 means loop
        // forever.
        assertEquals(0, ((byte[]) ((javax.imageio.metadata.IIOMetadataNode) app).getUserObject())[1]);
    }
}
