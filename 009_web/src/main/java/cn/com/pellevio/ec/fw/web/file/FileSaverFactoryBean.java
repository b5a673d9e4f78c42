/*
 * A Spring FactoryBean that exposes the FileSaver bean named by smbFileSaverId. Spring calls
 * setApplicationContext before getObject, which looks the bean up by name. Because isSingleton
 * returns true, the container caches the first result.
 */
package cn.com.pellevio.ec.fw.web.file;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 文件存储器工厂<br>
 */
public class FileSaverFactoryBean implements FactoryBean<FileSaver> , ApplicationContextAware {

	private ApplicationContext applicationContext;
	
	private boolean useSwift;
	private String smbFileSaverId;
	private String swiftFileSaveId;
	
	
	
	public void setUseSwift(boolean useSwift) {
		this.useSwift = useSwift;
	}
	
	public void setSmbFileSaverId(String smbFileSaver) {
		this.smbFileSaverId = smbFileSaver;
	}
	
	public void setSwiftFileSaverId(String swiftFileSaver) {
		this.swiftFileSaveId = swiftFileSaver;
	}

	/**
	 * With a required type, getBean fails if the named bean is not an SmbFileSaver, so
	 * smbFileSaverId must name such a bean.
	 */
	@Override
	public FileSaver getObject() throws Exception {
		//当前始终返回smb文件存储器
		return applicationContext.getBean(smbFileSaverId, SmbFileSaver.class);
	}

	@Override
	public Class<?> getObjectType() {
		return FileSaver.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
		
	}

}
