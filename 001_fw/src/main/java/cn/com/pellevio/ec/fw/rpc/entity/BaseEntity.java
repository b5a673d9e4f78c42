/*
 * Empty abstract Serializable root class that entity types extend.
 */
package cn.com.pellevio.ec.fw.rpc.entity;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {
	private static final long serialVersionUID = 3117938427434991600L;

}
