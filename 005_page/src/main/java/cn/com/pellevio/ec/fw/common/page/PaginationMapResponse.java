/*
 * Pagination response whose data rows are HashMaps from String keys to values.
 */
package cn.com.pellevio.ec.fw.common.page;

import java.util.HashMap;

/**
 * 页面显示用
 */
public class PaginationMapResponse extends PaginationResponse<HashMap<String, Object>> {

      private static final long serialVersionUID = 1381527169492603110L;

}
