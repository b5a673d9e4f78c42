package cn.com.pellevio.ec.fw.common.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 测试结果集入力值准备.
 * PrepareDataSet的value为要导入的数据集XML文件路径，必须为resource的引用
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrepareDataSet {
    /**
     * 数据集XML文件路径.
     * @return 数据集XML文件
     */
    public String value();
}
