/*
 * Wires the image converters, ImageBeans, an SmbFileSaver and a FileSaverFactoryBean in a Spring
 * context over a temp directory, then checks zooming and saving on real JPEG files. The
 * before-method builds and refreshes the context, and the after-method closes it. The saver test
 * also restarts the context itself on the same directory, so that a fresh saver sees the folder it
 * filled.
 */
package cn.com.pellevio.ec.fw.web.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.pellevio.ec.fw.common.image.ImageConvertorFactoryBean;
import cn.com.pellevio.ec.fw.common.image.impl.GraphicsImageMagickConvertor;
import cn.com.pellevio.ec.fw.common.image.impl.JdkImageConvertor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * ImageBeans and the file savers as Spring beans, wired as an application wires them.
 */
public class FileStorageTest {

    private File dir;
    private AnnotationConfigApplicationContext context;

    @Before
    public void startContext() throws Exception {
        // JUnit makes a new instance for each test, so this creates one directory per test, yet
        // keeps it when the saver test calls this method again partway through.
        if (dir == null) {
            dir = Files.createTempDirectory("files").toFile();
        }
        context = new AnnotationConfigApplicationContext();
        context.registerBean(JdkImageConvertor.class);
        context.registerBean(GraphicsImageMagickConvertor.class);
        context.registerBean("imageConvertor", ImageConvertorFactoryBean.class);
        context.registerBean(ImageBeans.class);
        context.registerBean("smbFileSaver", SmbFileSaver.class, saver -> {
            // Saved files go under store/img inside the temp directory.
            saver.getPropertyValues().add("rootPath", dir.getPath() + "/store").add("firstSubPath", "img");
        });
        context.registerBean("fileSaver", FileSaverFactoryBean.class, saver -> {
            // The factory bean is pointed at the saver by bean id.
            saver.getPropertyValues().add("smbFileSaverId", "smbFileSaver");
        });
        context.refresh();
    }

    @After
    public void closeContext() {
        context.close();
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image is enough, since only the dimensions are checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static int[] size(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        return new int[] {image.getWidth(), image.getHeight()};
    }

    @Test
    public void uploadIsStoredWithAZoomedCopy() throws Exception {
        File upload = new File(dir, "upload");
        // The zoom 100_50 gives exactly 100 by 50 from a 200 by 160 upload, while the src copy
        // keeps its width of 200.
        Map<String, String> names = context.getBean(ImageBeans.class)
                .handler(new ByteArrayInputStream(jpeg(200, 160)), ".jpg", "100_50", upload);
        assertEquals(200, size(new File(upload, names.get("src")))[0]);
        assertEquals(100, size(new File(upload, names.get("target")))[0]);
        assertEquals(50, size(new File(upload, names.get("target")))[1]);
    }

    @Test
    public void storedImageIsZoomedBesideItself() throws Exception {
        new File(dir, "a").mkdir();
        Files.write(new File(dir, "a/b.jpg").toPath(), jpeg(200, 100));
        ImageBeans images = context.getBean(ImageBeans.class);
        // With a single number, the copy b_40.jpg of a 200 by 100 image is expected to be 20 high,
        // which matches 40 wide at the same 2:1 ratio.
        assertEquals("b_40.jpg", images.handler("a/b.jpg", "40", dir.getPath() + "/"));
        assertEquals(20, size(new File(dir, "a/b_40.jpg"))[1]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void nameOutsideTheBaseIsRefused() {
        // A name that climbs out of the base directory with .. is rejected.
        context.getBean(ImageBeans.class).handler("../x.jpg", "40", dir.getPath() + "/");
    }

    @Test
    public void saverMovesFilesAndOpensANewFolderWhenFull() throws Exception {
        FileSaver saver = context.getBean("fileSaver", FileSaver.class);
        // The factory bean hands back the very saver bean it was pointed at.
        assertSame(context.getBean("smbFileSaver"), saver);
        File src = File.createTempFile("upload", ".txt", dir);
        String path = saver.saveFile(src, ".txt");
        // The first save lands in /img/0/0/ under a name of hex digits and dashes, and the source
        // file is moved rather than copied.
        assertTrue(path, path.matches("/img/0/0/[-0-9a-f]+\\.txt"));
        assertTrue(new File(dir, "store" + path).exists() && !src.exists());

        File working = new File(dir, "store/img/0/0");
        // Pads the working folder to 30000 entries, counting the file already there; after the
        // restart, the next save is expected in /img/0/1/.
        for (int i = working.list().length; i < 30000; i++) {
            new File(working, "f" + i).createNewFile();
        }
        context.close();
        startContext();
        path = context.getBean("fileSaver", FileSaver.class).saveFile(File.createTempFile("upload", ".txt", dir), ".txt");
        assertTrue(path, path.startsWith("/img/0/1/"));
    }
}
