// Radar picture for the stand-in servers: a deterministic 256x256 PNG of moving echoes (box in EPSG:3857 m).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class RadarImage {
    public static byte[] png(double west, double north, double east, double south, long timeMillis, int layer) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        double k = 1 + layer * 0.37;
        double h = timeMillis / 3.6e6;
        for (int j = 0; j < 256; j++) {
            double y = north - (j + 0.5) * (north - south) / 256;
            for (int i = 0; i < 256; i++) {
                double x = west + (i + 0.5) * (east - west) / 256 - timeMillis * 0.02;
                double v = Math.sin(x / 9e4 * k + Math.sin(y / 1.3e5)) * Math.cos(y / 7e4 + x / 2.1e5 + h * 0.5)
                        + 0.5 * Math.sin((x - y * k) / 4e4 + h);
                img.setRGB(i, j, v > 1.1 ? 0xC0E02020 : v > 0.8 ? 0xB0F0E020 : v > 0.45 ? 0x9030C040 : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
