/*
 * Loads beans from example-context.xml and zooms an image into a temp upload folder. It then
 * passes the zoomed copy to the FileSaver, prints where it was saved, and prints three codes from
 * the sequence generator.
 */
package cn.com.pellevio.ec.fw.example;

import cn.com.pellevio.ec.fw.common.code.CachedSequenceCodeGenerator;
import cn.com.pellevio.ec.fw.web.file.FileSaver;
import cn.com.pellevio.ec.fw.web.file.ImageBeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stores an image with a zoomed copy, saves the copy through the FileSaver and prints a few
 * generated codes, with the beans wired in example-context.xml.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: ExampleMain <image file> <zoom, e.g. 200_100 or 200>");
            return;
        }
        File image = new File(args[0]);
        // The suffix keeps its dot, so photo.jpg gives .jpg; a name with no dot makes substring
        // throw.
        String suffix = image.getName().substring(image.getName().lastIndexOf('.'));
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
            File upload = Files.createTempDirectory("ec-example").toFile();
            Map<String, String> names;
            try (InputStream input = new FileInputStream(image)) {
                // The input stream is closed here, before the zoomed copy is read back and saved.
                names = context.getBean(ImageBeans.class).handler(input, suffix, args[1], upload);
            }
            // The target entry names the zoomed copy inside the upload folder.
            File zoomed = new File(upload, names.get("target"));
            String saved = context.getBean("fileSaver", FileSaver.class).saveFile(zoomed, suffix);
            System.out.println("zoomed copy saved as " + saved);

            CachedSequenceCodeGenerator codes = context.getBean(CachedSequenceCodeGenerator.class);
            System.out.println("order codes: " + codes.generateCode() + ", " + codes.generateCode() + ", "
                    + codes.generateCode());
        }
    }
}
