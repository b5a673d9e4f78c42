/*
 * File-to-file image operations: scaling a source image into a target file, and overlaying a
 * watermark image at a chosen position.
 */
package cn.com.pellevio.ec.fw.common.image;

import java.io.File;

public interface ImageConvertor {

	public void zoom(File source, File target, int width);
	
	public void zoom(File source, File target, int width, int height);
	
	public void addWatermark(File source, File watermarkSource, File target,
			WatermarkPosition position);
	
}
