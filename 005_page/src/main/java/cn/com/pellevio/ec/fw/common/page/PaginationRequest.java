/*
 * Serializable page request carrying draw, start, length and the search params. The paging values
 * are boxed Integers, so null means not set. PaginationUtils fills the request from a request
 * model and copies draw into the response, as its tests check.
 */
package cn.com.pellevio.ec.fw.common.page;

import java.io.Serializable;
import java.util.Map;

/**
 * 分页请求
 */
public class PaginationRequest implements Serializable {

      private static final long serialVersionUID = -4506783524211742302L;

      private Integer draw;
      private Integer start;
      private Integer length;
      /**
       * Search conditions, keyed by property name.
       */
      private Map<String, Serializable> params;

      public Integer getDraw() {
        return draw;
      }

      public void setDraw(Integer draw) {
        this.draw = draw;
      }

      public Integer getStart() {
        return start;
      }

      public void setStart(Integer start) {
        this.start = start;
      }

      public Integer getLength() {
        return length;
      }

      public void setLength(Integer length) {
        this.length = length;
      }

      public Map<String, Serializable> getParams() {
        return params;
      }

      public void setParams(Map<String, Serializable> params) {
        this.params = params;
      }
}
