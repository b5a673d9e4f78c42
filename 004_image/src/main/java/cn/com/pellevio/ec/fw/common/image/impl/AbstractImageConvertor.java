/*
 * Base for convertors that holds shared settings, each of which a setter can override: quality
 * (default 85) and transparency (default 65), both on a 0–100 scale, and a white background
 * colour.
 */
package cn.com.pellevio.ec.fw.common.image.impl;

import cn.com.pellevio.ec.fw.common.image.ImageConvertor;

import java.awt.Color;

public abstract class AbstractImageConvertor implements ImageConvertor {

	/**
	 * 质量[0,100]
	 */
	protected int quality = 85;
	/**
	 * 透明度[0,100]
	 */
	protected int alpha = 65;
	/**
	 * 背景色
	 */
	protected Color backgroundColor = Color.WHITE;

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
