import com.brinedor.qrcode.generator.QrCodeGenerator;
import com.brinedor.qrcode.properties.QrCodeProperties;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * Draws a QR code as a caller of the library would: content, output file, optional text and logo.
 */
public class QrCodeExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: QrCodeExample <content> <output file> [description] [logo file]");
            System.exit(1);
        }
        QrCodeProperties properties = new QrCodeProperties().setContent(args[0]);
        if (args.length > 2) {
            properties.setShowDesc(true).getDesc().setDesc(args[2]);
        }
        if (args.length > 3) {
            properties.setShowLogo(true).getLogo().setLogo(ImageIO.read(new File(args[3])));
        }
        QrCodeGenerator.drawQrCodeImage(properties, args[1]);
        System.out.println(args[1]);
    }
}
