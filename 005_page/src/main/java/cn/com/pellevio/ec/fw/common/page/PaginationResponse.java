/*
 * Serializable page result that pairs the request's draw with the rows of type T. Bounding T by
 * Serializable lets the rows travel with the response.
 */
package cn.com.pellevio.ec.fw.common.page;

import java.io.Serializable;
import java.util.List;

/**
 * 分页响应
 */
public class PaginationResponse<T extends Serializable> implements Serializable {

      private static final long serialVersionUID = 7405916322734812547L;

      private Integer draw;
      private List<T> data;

      public Integer getDraw() {
        return draw;
      }

      public void setDraw(Integer draw) {
        this.draw = draw;
      }

      public List<T> getData() {
        return data;
      }

      public void setData(List<T> data) {
        this.data = data;
      }
}
