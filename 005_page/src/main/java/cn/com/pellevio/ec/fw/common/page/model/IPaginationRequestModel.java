/*
 * Declares the draw, start and length getters that mark which request-model properties count as
 * pagination settings.
 */
package cn.com.pellevio.ec.fw.common.page.model;

/**
 * 分页请求模型抽象接口
 */
public interface IPaginationRequestModel {

	public Integer getDraw();
	public Integer getStart();
	public Integer getLength();
}
