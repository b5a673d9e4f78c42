package cn.com.pellevio.ec.fw.common.page.model;

/**
 * 分页 请求 모델 추상화 인터페이스
 */
public interface IPaginationRequestModel {

	/**
	 * Getters declared here are the pagination properties kept out of search parameters.
	 */
	public Integer getDraw();
	public Integer getStart();
	public Integer getLength();
}
