package com.brinedor.qrcode.properties;

import lombok.Data;
import lombok.experimental.Accessors;

import java.awt.Font;
import java.awt.image.BufferedImage;

/**
 * Settings that callers fill and QrCodeGenerator reads.
 */
@Data
@Accessors(chain = true)
public class QrCodeProperties {

    // 二维码内容
    private String content;
    private String charSet = "UTF-8";
    // Quiet zone in modules, handed to zxing's MARGIN hint.
    private Integer margin = 4;
    private Size size = new Size().setWidth(300).setHeight(300);
    // Format name that ImageIO takes.
    private String fileFormat = "png";

    private Boolean showLogo = false;
    private Logo logo = new Logo();
    private Boolean showDesc = false;
    private Desc desc = new Desc();

    // Filled by the generator from the matrix, read back when it places the text.
    private Point topLeft;
    private Point bottomRight;

    @Data
    @Accessors(chain = true)
    public static class Size {
        private Integer width;
        private Integer height;
    }

    @Data
    @Accessors(chain = true)
    public static class Point {
        private Integer x;
        private Integer y;
    }

    @Data
    @Accessors(chain = true)
    public static class Logo {
        private BufferedImage logo;
        // With size null, the logo is scaled from the requested code size by this ratio.
        private Double ratio = 0.2;
        private Size size;
    }

    @Data
    @Accessors(chain = true)
    public static class Desc {
        // 说明文字
        private String desc;
        private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 16);
        // Gap between the last module row and the text.
        private Integer margin = 0;
        private Boolean center = true;
    }
}
