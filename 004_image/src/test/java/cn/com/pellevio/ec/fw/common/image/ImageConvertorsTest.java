/*
 * Exercises both convertors on solid-colour sources written here as JPEG and PNG. check runs the
 * same three operations on each format and reads the output back. The operations are a width-only
 * zoom, a fixed-size zoom whose padding and centre colours are sampled, and a bottom-right
 * watermark whose corner is compared with an untouched area. The first test gets its convertor
 * from ImageConvertorFactoryBean in a Spring context, and the second uses the JDK convertor
 * directly.
 */
package cn.com.pellevio.ec.fw.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.pellevio.ec.fw.common.image.impl.GraphicsImageMagickConvertor;
import cn.com.pellevio.ec.fw.common.image.impl.JdkImageConvertor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Both convertors on a JPEG and a PNG made here.
 */
public class ImageConvertorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File image(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        File file = new File(folder.getRoot(), name);
        // The text after the first dot is the ImageIO format name, so "source.jpg" is written as
        // jpg.
        ImageIO.write(image, name.substring(name.indexOf('.') + 1), file);
        return file;
    }

    private static boolean near(int rgb, Color color) {
        Color c = new Color(rgb);
        // A summed channel difference under 24 allows for JPEG's lossy colour shifts.
        return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
                + Math.abs(c.getBlue() - color.getBlue()) < 24;
    }

    private void check(ImageConvertor convertor) throws Exception {
        for (String ext : new String[] {".jpg", ".png"}) {
            File source = image("source" + ext, 200, 100, Color.GRAY);
            File target = new File(folder.getRoot(), "target" + ext);
            convertor.zoom(source, target, 50);
            BufferedImage zoomed = ImageIO.read(target);
            assertEquals(50, zoomed.getWidth());
            // 200x100 at width 50 keeps the 2:1 ratio, so the output is 25 high.
            assertEquals(25, zoomed.getHeight());

            convertor.zoom(source, target, 60, 60);
            zoomed = ImageIO.read(target);
            assertEquals(60, zoomed.getWidth());
            assertEquals(60, zoomed.getHeight());
            // The source fits as 60x30, centred, which leaves rows 0 to 14 as padding that is
            // expected to be white.
            assertTrue(near(zoomed.getRGB(30, 2), Color.WHITE));
            assertTrue(near(zoomed.getRGB(30, 30), Color.GRAY));

            // A 20x20 mark at the bottom right of 200x100 covers x 180 to 199 and y 80 to 99. So
            // (190, 90) changes, while (10, 10) stays grey.
            convertor.addWatermark(source, image("mark.png", 20, 20, Color.RED), target, WatermarkPosition.bottomRight);
            BufferedImage marked = ImageIO.read(target);
            assertTrue(!near(marked.getRGB(190, 90), Color.GRAY));
            assertTrue(near(marked.getRGB(10, 10), Color.GRAY));
        }
    }

    @Test
    public void factoryPicksGraphicsMagickOnLinux() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(JdkImageConvertor.class);
            context.registerBean(GraphicsImageMagickConvertor.class);
            context.registerBean("imageConvertor", ImageConvertorFactoryBean.class);
            context.refresh();
            ImageConvertor convertor = context.getBean("imageConvertor", ImageConvertor.class);
            // The test expects the factory to yield the GraphicsMagick convertor, so check then
            // runs gm.
            assertTrue(convertor instanceof GraphicsImageMagickConvertor);
            check(convertor);
        }
    }

    @Test
    public void jdkConvertor() throws Exception {
        check(new JdkImageConvertor());
    }
}
