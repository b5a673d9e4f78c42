package cn.com.pellevio.ec.fw.common.image;

/**
 * Chooses where addWatermark places the watermark image on the source.
 */
public enum WatermarkPosition {
	topLeft,// 左上
	topRight,// 右上
	center,// 中心
	bottomLeft,// 左下
	bottomRight// 右下
}
