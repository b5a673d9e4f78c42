package cn.com.pellevio.ec.fw.web.service;

/**
 * 接口层BaseWebService
 */
public abstract class BaseWebService {

}
