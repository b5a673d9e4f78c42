/*
 * Serializable base type for API models; it declares no fields.
 */
package cn.com.pellevio.ec.fw.web.model;

import java.io.Serializable;

/**
 * API基础model
 */
public class BaseModel implements Serializable {

	private static final long serialVersionUID = 6061402009049286155L;

}
