/*
 * Supplies the ImageConvertor bean and chooses the implementation by host operating system: the
 * JDK-based one on Windows or macOS, the GraphicsImageMagick one elsewhere. Spring sets the
 * application context before it calls getObject, which then fetches the chosen implementation from
 * that context.
 */
package cn.com.pellevio.ec.fw.common.image;

import cn.com.pellevio.ec.fw.common.image.impl.GraphicsImageMagickConvertor;
import cn.com.pellevio.ec.fw.common.image.impl.JdkImageConvertor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ImageConvertorFactoryBean implements FactoryBean<ImageConvertor>,
		ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Override
	public ImageConvertor getObject() throws Exception {
		// Each implementation class must exist as a bean in the context, or getBean throws.
		if (isWindowsOrMac()) {
			return applicationContext.getBean(JdkImageConvertor.class);
		} else {
			return applicationContext
					.getBean(GraphicsImageMagickConvertor.class);
		}
	}

	@Override
	public Class<ImageConvertor> getObjectType() {
		return ImageConvertor.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	/**
	 * 是否使用的是windows或mac操作系统
	 */
	private boolean isWindowsOrMac() {
		String osName = System.getProperty("os.name").toLowerCase();
		// Lowercasing makes the match case-insensitive, so "Mac OS X" contains "mac", while
		// "Linux" matches neither.
		return osName.indexOf("windows") >= 0 || osName.indexOf("mac") >= 0;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

}
