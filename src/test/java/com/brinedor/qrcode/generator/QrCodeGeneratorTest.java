/*
 * Drives QrCodeGenerator the way callers do, through either an output stream or a file path, then
 * reads the image back and decodes it with zxing's QRCodeReader to prove the content survives
 * drawing. Beyond decoding, the tests check pixel positions: where the logo lands, and where the
 * wrapped description sits below the code. The corner points topLeft and bottomRight are read from
 * the properties only after a draw has filled them.
 */
package com.brinedor.qrcode.generator;

import com.brinedor.qrcode.properties.QrCodeProperties;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class QrCodeGeneratorTest {

    /**
     * Opaque red as an ARGB int, matching what getRGB returns for a red pixel, so pixels compare
     * with plain equality.
     */
    private static final int RED = Color.RED.getRGB();

    private static BufferedImage draw(QrCodeProperties properties) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encoding to bytes and decoding again means the tests see the image as written in the
        // configured file format.
        QrCodeGenerator.drawQrCodeImage(properties, output);
        return ImageIO.read(new ByteArrayInputStream(output.toByteArray()));
    }

    private static String decode(BufferedImage image) throws Exception {
        // Row-major pixels, with the scan width equal to the image width.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    // Left, right, top and bottom of the dark pixels from row top down.
    private static int[] textBounds(BufferedImage image, int top) {
        // Bounds start inverted (left at the width, right at -1), so an image with no dark pixels
        // returns left greater than right.
        int[] bounds = {image.getWidth(), -1, image.getHeight(), -1};
        for (int y = top; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Only the blue byte is tested; for black, white and grey pixels it equals the
                // other channels.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    // Rows run top down, so the last dark row found becomes the bottom.
                    bounds = new int[] {Math.min(bounds[0], x), Math.max(bounds[1], x), Math.min(bounds[2], y), y};
                }
            }
        }
        return bounds;
    }

    @Test
    void plainCodeDecodesAtRequestedSize() throws Exception {
        QrCodeProperties properties = new QrCodeProperties().setContent("Grüße 二维码");
        BufferedImage image = draw(properties);
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        assertEquals("Grüße 二维码", decode(image));
        assertTrue(properties.getTopLeft().getX() < properties.getBottomRight().getX());
        assertTrue(properties.getTopLeft().getY() < properties.getBottomRight().getY());
    }

    @Test
    void filePathWritesDecodableFile(@TempDir File dir) throws Exception {
        File file = new File(dir, "qrcode.png");
        QrCodeGenerator.drawQrCodeImage(new QrCodeProperties().setContent("file"), file.getPath());
        assertEquals("file", decode(ImageIO.read(file)));
    }

    @Test
    void logoIsCentredAndSizedByRatioOrOwnSize() throws Exception {
        BufferedImage logo = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = logo.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 10, 10);
        QrCodeProperties properties = new QrCodeProperties().setContent("logo").setShowLogo(true);
        properties.getLogo().setLogo(logo);

        // 300 x 0.2 gives a 60-pixel logo from 120 to 179
        BufferedImage image = draw(properties);
        assertEquals(RED, image.getRGB(120, 120));
        assertEquals(RED, image.getRGB(179, 179));
        assertNotEquals(RED, image.getRGB(119, 150));
        assertNotEquals(RED, image.getRGB(180, 150));
        assertEquals("logo", decode(image));

        // A 20 by 40 logo centred in 300 pixels spans x 140 to 159 and y 130 to 169, which the
        // checks below probe one pixel either side.
        properties.getLogo().setSize(new QrCodeProperties.Size().setWidth(20).setHeight(40));
        image = draw(properties);
        assertEquals(RED, image.getRGB(140, 130));
        assertEquals(RED, image.getRGB(159, 169));
        assertNotEquals(RED, image.getRGB(139, 150));
        assertNotEquals(RED, image.getRGB(150, 170));
    }

    @Test
    void descriptionWrapsUnderCodeAndAligns() throws Exception {
        QrCodeProperties properties = new QrCodeProperties().setContent("desc").setShowDesc(true);
        properties.getDesc().setDesc("A description much wider than the code, so it wraps onto several lines").setCenter(false);
        BufferedImage left = draw(properties);
        // Text is searched from the first row below the last module row.
        int top = properties.getBottomRight().getY() + 1;
        int[] leftBounds = textBounds(left, top);
        // left-aligned text starts at the code's left edge and wraps within its width
        assertTrue(leftBounds[0] - properties.getTopLeft().getX() < 4);
        // Mirror of the code's left edge, assuming the code sits evenly in the image; wrapped text
        // should end within 20 pixels of it.
        int right = left.getWidth() - 1 - properties.getTopLeft().getX();
        assertTrue(leftBounds[1] <= right && leftBounds[1] > right - 20);
        // several lines make the image taller, and the added strip is white
        assertTrue(left.getHeight() > 300);
        // A dark span taller than two 16-point lines shows the text wrapped onto several lines.
        assertTrue(leftBounds[3] - leftBounds[2] > 2 * 16);
        assertEquals(Color.WHITE.getRGB(), left.getRGB(left.getWidth() - 1, left.getHeight() - 1));
        assertEquals("desc", decode(left));

        // centred text leaves the same room on both sides
        properties.getDesc().setDesc("Scan me").setCenter(true);
        // Reuses top from the first draw, since content and size are unchanged.
        int[] centreBounds = textBounds(draw(properties), top);
        // Column 299 is the last of a 300-wide image, so this compares the left gap with the right
        // gap.
        assertTrue(Math.abs(centreBounds[0] - (299 - centreBounds[1])) < 4);
    }

    @Test
    void emptyContentFailsAndWritesNothing() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        assertThrows(IllegalArgumentException.class,
                () -> QrCodeGenerator.drawQrCodeImage(new QrCodeProperties().setContent(""), output));
        // An empty output stream shows the failure happens before any image bytes are written.
        assertEquals(0, output.size());
    }
}
