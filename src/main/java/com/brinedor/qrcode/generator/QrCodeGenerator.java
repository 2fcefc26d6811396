/*
 * Renders the text as a QR code with ZXing, then optionally overlays a centred logo and appends
 * wrapped caption text below it, and writes the result through ImageIO. The raw image must be
 * drawn first, because drawRawQrCodeImage stores the bounds of the dark modules (topLeft and
 * bottomRight) back into the properties object. The caption step reads those bounds for its wrap
 * width and text position. The File and String overloads both lead to the OutputStream version.
 */
package com.brinedor.qrcode.generator;

import com.brinedor.qrcode.properties.QrCodeProperties;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class QrCodeGenerator {

    public static void drawQrCodeImage(QrCodeProperties qrCodeProperties, OutputStream output) throws Exception {
        // 绘制原始二维码图片
        BufferedImage qrCodeImage = drawRawQrCodeImage(qrCodeProperties);
        // 二维码原始宽度
        int width = qrCodeImage.getWidth();
        // 二维码原始高度
        int height = qrCodeImage.getHeight();
        // 二维码内容宽度（不含边距）
        int widthWithoutMargin = qrCodeProperties.getBottomRight().getX() -  qrCodeProperties.getTopLeft().getX();

        // 正中间添加 Logo
        if (qrCodeProperties.getShowLogo()) {
            QrCodeProperties.Logo logo = qrCodeProperties.getLogo();
            int logoWidth;
            int logoHeight;
            if (logo.getSize() == null) {
                // Without an explicit logo size, the logo scales from the requested QR size, so a
                // 300 pixel width with ratio 0.2 gives a 60 pixel logo.
                logoWidth = (int) (qrCodeProperties.getSize().getWidth() * logo.getRatio());
                logoHeight = (int) (qrCodeProperties.getSize().getHeight() * logo.getRatio());
            } else {
                logoWidth = logo.getSize().getWidth();
                logoHeight = logo.getSize().getHeight();
            }
            // Centres on the actual image, so a 300 wide image with a 60 wide logo puts it at x =
            // 120.
            int x = (width - logoWidth) / 2;
            int y = (height - logoHeight) / 2;
            // 绘制 Logo
            qrCodeImage.getGraphics().drawImage(logo.getLogo(), x, y, logoWidth, logoHeight, null);
        }

        // 绘制说明文字
        if (qrCodeProperties.getShowDesc()) {
            QrCodeProperties.Desc desc = qrCodeProperties.getDesc();
            // 文字最大高度
            int fontHeight = qrCodeImage.getGraphics().getFontMetrics(desc.getFont()).getHeight();
            // lineNo starts at 1 and grows once per wrapped line, so it counts the final partial
            // line too; an empty caption still reserves one line of height.
            int lineNo = 1;
            int lineWidth = 0;
            String line = "";
            List<String> lines = new ArrayList<>();
            // 按长度截取内容
            for (int i = 0; i < desc.getDesc().length(); ++i) {
                char c = desc.getDesc().charAt(i);
                int charWidth = qrCodeImage.getGraphics().getFontMetrics(desc.getFont()).charWidth(c);
                // Wraps greedily by character width; with a limit of 250, a line at 240 and a 12
                // pixel character, 252 exceeds the limit and the character starts the next line.
                if (lineWidth + charWidth > widthWithoutMargin) {
                    ++ lineNo;
                    lines.add(line);
                    // 当前字符放到新行开头
                    line = "" + c;
                    lineWidth = charWidth;
                } else {
                    lineWidth = lineWidth + charWidth;
                    line = line + c;
                }
            }
            // The last partial line is never added inside the loop, so it is added here.
            if(!"".equals(line)) {
                lines.add(line);
            }
            // 说明文字总高度
            int descHeight =  fontHeight * lineNo;

            // 最终图片尺寸
            int descBufferedImageHeight = height + descHeight + desc.getMargin() - (height - qrCodeProperties.getBottomRight().getY());

            // 创建一个新的 BufferedImage 用于绘制文本和二维码
            BufferedImage descBufferedImage = new BufferedImage(width, descBufferedImageHeight,
                    BufferedImage.TYPE_INT_RGB);

            Graphics graphics = descBufferedImage.getGraphics();
            // This is the number of rows the new image adds below the original, because the quiet
            // zone under the last dark row is reused. With height 300, a bottom dark row at 279,
            // two 20 pixel lines and margin 5, it is 40 + 5 - 21 = 24.
            int finalDescHeight = descHeight + desc.getMargin() - (height - qrCodeProperties.getBottomRight().getY());
            if (finalDescHeight > 0) {
                // A new TYPE_INT_RGB image starts black, so the added strip is painted white
                // before the text is drawn.
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, height, width, finalDescHeight);
            }
            graphics.setColor(Color.black);
            graphics.setFont(desc.getFont());
            graphics.drawImage(qrCodeImage, 0, 0, null);
            for (int i = 0; i < lines.size(); i++) {
               lineWidth = graphics.getFontMetrics(desc.getFont()).stringWidth(lines.get(i));
               int startX = qrCodeProperties.getTopLeft().getX();
                if (desc.getCenter()) {
                    // 水平居中，按 stringWidth 计算当前行宽度
                    startX = (width - lineWidth) / 2;
                }
                // The baseline sits one pixel below the last dark row, plus the ascent so the
                // glyph tops start there, plus the margin and i line heights.
                graphics.drawString(lines.get(i), startX,
                        qrCodeProperties.getBottomRight().getY() + 1 + graphics.getFontMetrics().getAscent() + fontHeight * i + desc.getMargin());
            }
            // 释放资源
            graphics.dispose();
            // Swaps in the composed image so the write below outputs the QR code together with its
            // caption.
            qrCodeImage = descBufferedImage;
        }

        // 将图像输出到输出流中
        ImageIO.write(qrCodeImage, qrCodeProperties.getFileFormat(), output);
    }

    public static void drawQrCodeImage(QrCodeProperties qrCodeProperties, File qrCodeFile) throws Exception {
        // try-with-resources closes the file stream even when drawing or writing throws.
        try (FileOutputStream output = new FileOutputStream(qrCodeFile)) {
            drawQrCodeImage(qrCodeProperties, output);
        }
    }

    public static void drawQrCodeImage(QrCodeProperties qrCodeProperties, String filePath) throws Exception {
        drawQrCodeImage(qrCodeProperties, new File(filePath));
    }

    private static BufferedImage drawRawQrCodeImage(QrCodeProperties qrCodeProperties) throws Exception {
        String contents = qrCodeProperties.getContent();
        Map<EncodeHintType, Object> hint = new HashMap<EncodeHintType, Object>();
        // Level H tolerates the most damaged modules, which lets the logo cover the centre and
        // keep the code readable.
        hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错等级最高
        hint.put(EncodeHintType.CHARACTER_SET, qrCodeProperties.getCharSet());
        hint.put(EncodeHintType.MARGIN, qrCodeProperties.getMargin());
        // 生成二维码
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bm = writer.encode(contents, BarcodeFormat.QR_CODE, qrCodeProperties.getSize().getWidth(), qrCodeProperties.getSize().getHeight(), hint);
        // 记录二维码左上角最开始有颜色的位置
        int[] topLeft = bm.getTopLeftOnBit();
        // 记录二维码右下角最后有颜色的位置
        int[] rect = bm.getEnclosingRectangle();
        // getEnclosingRectangle returns left, top, width and height, so the last dark pixel is
        // left + width - 1; left 20 and width 260 give 279.
        int[] bottomRight = {rect[0] + rect[2] - 1, rect[1] + rect[3] - 1};
        qrCodeProperties.setTopLeft(new QrCodeProperties.Point().setX(topLeft[0]).setY(topLeft[1]));
        qrCodeProperties.setBottomRight(new QrCodeProperties.Point().setX(bottomRight[0]).setY(bottomRight[1]));
        BufferedImage img = new BufferedImage(bm.getWidth(), bm.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < bm.getWidth(); x++) {
            for (int y = 0; y < bm.getHeight(); y++) {
                // Each set bit becomes a black pixel and each clear bit a white one.
                img.setRGB(x, y, bm.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
            }
        }
        return img;
    }
}
