/*
 * Resizes and watermarks images by running GraphicsMagick commands through im4java, so gm must be
 * installed. Each method builds an operation with its source images. run then appends the shared
 * quality setting and the target path, executes the command, and turns any failure into a
 * SystemException.
 */
package cn.com.pellevio.ec.fw.common.image.impl;

import cn.com.pellevio.ec.fw.common.exception.SystemException;
import cn.com.pellevio.ec.fw.common.image.WatermarkPosition;

import java.io.File;

import org.im4java.core.CompositeCmd;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.core.ImageCommand;

/**
 * 使用GraphicsMagick(gm命令)处理图片，需要安装GraphicsMagick
 */
public class GraphicsImageMagickConvertor extends AbstractImageConvertor {

	@Override
	public void zoom(File source, File target, int width) {
		IMOperation op = new IMOperation();
		op.addImage(source.getAbsolutePath());
		// Only the width is given, so the height follows the source's aspect ratio.
		op.resize(width);
		run(new ConvertCmd(true), op, target);
	}

	@Override
	public void zoom(File source, File target, int width, int height) {
		IMOperation op = new IMOperation();
		op.addImage(source.getAbsolutePath());
		// Fits inside width x height, then centres it on a canvas of exactly that size.
		op.resize(width, height);
		// Masks off the alpha byte, so opaque white becomes "#FFFFFF".
		op.background(String.format("#%06X", backgroundColor.getRGB() & 0xFFFFFF));
		op.gravity("Center");
		op.extent(width, height);
		run(new ConvertCmd(true), op, target);
	}

	@Override
	public void addWatermark(File source, File watermarkSource, File target,
			WatermarkPosition position) {
		IMOperation op = new IMOperation();
		op.gravity(gravityOf(position));
		op.dissolve(alpha);
		// composite takes the overlay before the base image, with the output last.
		op.addImage(watermarkSource.getAbsolutePath());
		op.addImage(source.getAbsolutePath());
		run(new CompositeCmd(true), op, target);
	}

	private void run(ImageCommand command, IMOperation op, File target) {
		// Options come before the target path, which the command treats as its output.
		op.quality((double) quality);
		op.addImage(target.getAbsolutePath());
		try {
			command.run(op);
		} catch (Exception ex) {
			throw new SystemException(ex.getMessage(), ex);
		}
	}

	private static String gravityOf(WatermarkPosition position) {
		switch (position) {
		case topLeft:
			return "NorthWest";
		case topRight:
			return "NorthEast";
		case bottomLeft:
			return "SouthWest";
		case bottomRight:
			return "SouthEast";
		default:
			// center and any other position fall back to Center.
			return "Center";
		}
	}
}
