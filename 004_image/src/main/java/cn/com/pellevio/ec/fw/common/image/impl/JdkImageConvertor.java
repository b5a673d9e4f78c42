/*
 * Resizes and watermarks images in-process with ImageIO and Java2D. Each method reads its sources,
 * draws onto a canvas made by createCanvas, and passes that canvas to write. The target file's
 * extension decides both the canvas type and the image writer. backgroundColor, alpha and quality
 * come from the shared convertor settings. Any read or write failure surfaces as a
 * SystemException.
 */
package cn.com.pellevio.ec.fw.common.image.impl;

import cn.com.pellevio.ec.fw.common.exception.SystemException;
import cn.com.pellevio.ec.fw.common.image.WatermarkPosition;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 使用JDK(ImageIO, Java2D)处理图片
 */
public class JdkImageConvertor extends AbstractImageConvertor {

	@Override
	public void zoom(File source, File target, int width) {
		BufferedImage image = read(source);
		// Keeps the aspect ratio: 200x100 at width 50 gives 100 * 50 / 200 = 25. The float keeps
		// the fraction for rounding, and the result is at least 1.
		int height = Math.max(1, Math.round((float) image.getHeight() * width / image.getWidth()));
		BufferedImage canvas = createCanvas(target, width, height);
		Graphics2D g = canvas.createGraphics();
		draw(g, image, 0, 0, width, height);
		g.dispose();
		write(canvas, target);
	}

	@Override
	public void zoom(File source, File target, int width, int height) {
		BufferedImage image = read(source);
		// The image is fitted inside width x height and centred, the rest is backgroundColor.
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage canvas = createCanvas(target, width, height);
		Graphics2D g = canvas.createGraphics();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		draw(g, image, (width - w) / 2, (height - h) / 2, w, h);
		g.dispose();
		write(canvas, target);
	}

	@Override
	public void addWatermark(File source, File watermarkSource, File target,
			WatermarkPosition position) {
		BufferedImage image = read(source);
		BufferedImage watermark = read(watermarkSource);
		// Same size as the source, which is drawn first so the watermark lands on top.
		BufferedImage canvas = createCanvas(target, image.getWidth(), image.getHeight());
		Graphics2D g = canvas.createGraphics();
		draw(g, image, 0, 0, image.getWidth(), image.getHeight());
		// topLeft and any unlisted position keep the origin.
		int x = 0;
		int y = 0;
		switch (position) {
		case topRight:
			x = image.getWidth() - watermark.getWidth();
			break;
		case center:
			x = (image.getWidth() - watermark.getWidth()) / 2;
			y = (image.getHeight() - watermark.getHeight()) / 2;
			break;
		case bottomLeft:
			y = image.getHeight() - watermark.getHeight();
			break;
		case bottomRight:
			x = image.getWidth() - watermark.getWidth();
			y = image.getHeight() - watermark.getHeight();
			break;
		default:
			break;
		}
		// alpha is a percentage: 50 draws the watermark at half opacity over the image already
		// drawn.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 100f));
		g.drawImage(watermark, x, y, null);
		g.dispose();
		write(canvas, target);
	}

	private static BufferedImage read(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null when no installed reader handles the file.
			if (image == null) {
				throw new SystemException("Unsupported image: " + file);
			}
			return image;
		} catch (IOException ex) {
			throw new SystemException(ex.getMessage(), ex);
		}
	}

	private static void draw(Graphics2D g, BufferedImage image, int x, int y, int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, x, y, width, height, null);
	}

	/**
	 * JPEG and BMP have no alpha channel, so their canvas is opaque and starts as backgroundColor.
	 */
	private BufferedImage createCanvas(File target, int width, int height) {
		// The extension is lowercased, so "A.JPG" also gets an opaque canvas.
		boolean opaque = isJpeg(target) || "bmp".equals(formatOf(target));
		BufferedImage canvas = new BufferedImage(width, height,
				opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		if (opaque) {
			Graphics2D g = canvas.createGraphics();
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
		return canvas;
	}

	private static String formatOf(File file) {
		String name = file.getName();
		// A name with no dot yields the whole name, because lastIndexOf returns -1.
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	private static boolean isJpeg(File file) {
		String format = formatOf(file);
		return "jpg".equals(format) || "jpeg".equals(format);
	}

	private void write(BufferedImage image, File target) {
		// The writer is picked by suffix, so an unknown suffix fails before the target is touched.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(formatOf(target));
		if (!writers.hasNext()) {
			throw new SystemException("Unsupported image format: " + target);
		}
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Only lossy formats such as JPEG take a quality.
		if (isJpeg(target)) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// quality is a percentage: 80 becomes 0.8.
			param.setCompressionQuality(quality / 100f);
		}
		// An existing file is replaced, not overwritten in place, so no old bytes are left behind.
		target.delete();
		try (ImageOutputStream output = ImageIO.createImageOutputStream(target)) {
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, null), param);
		} catch (IOException ex) {
			throw new SystemException(ex.getMessage(), ex);
		} finally {
			// The writer is released even when writing fails.
			writer.dispose();
		}
	}
}
