package cn.com.pellevio.ec.fw.rpc.service;

/**
 * 
 * <p><b>BaseService</b></p>
 * <p><b>Description</b>服务提供者的基类</p>
 */
public abstract class BaseService {

}
