/*
 * Tests PaginationUtils against a fixed request model and a small entity. OrderSearch supplies
 * paging getters and two search getters. The tests check three things: a request copies the paging
 * values and gathers the rest into params; a map response turns each entity into a property map;
 * and a typed response starts with an empty list. draw is carried into every response.
 */
package cn.com.pellevio.ec.fw.common.page.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.pellevio.ec.fw.common.page.PaginationMapResponse;
import cn.com.pellevio.ec.fw.common.page.PaginationRequest;
import cn.com.pellevio.ec.fw.common.page.PaginationResponse;
import cn.com.pellevio.ec.fw.common.page.model.IPaginationRequestModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PaginationUtilsTest {

    /**
     * The getters return constants, so the expected values are known: draw 3, start 20, length 10,
     * name "pen", status 2.
     */
    public static class OrderSearch implements IPaginationRequestModel {
        public Integer getDraw() {
            return 3;
        }

        public Integer getStart() {
            return 20;
        }

        public Integer getLength() {
            return 10;
        }

        public String getName() {
            return "pen";
        }

        public Integer getStatus() {
            return 2;
        }
    }

    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String code;

        Order(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Derived from the code, so the flattened map must include computed getters: "B22" gives
         * 3.
         */
        public int getAmount() {
            return code.length();
        }
    }

    @Test
    public void requestCopiesPagingAndCollectsSearchFields() {
        PaginationRequest request = PaginationUtils.createPaginationRequest(new OrderSearch());
        assertEquals(Integer.valueOf(3), request.getDraw());
        assertEquals(Integer.valueOf(20), request.getStart());
        assertEquals(Integer.valueOf(10), request.getLength());
        Map<String, Serializable> params = new HashMap<String, Serializable>();
        params.put("name", "pen");
        params.put("status", 2);
        // Only name and status land in params; the paging getters do not.
        assertEquals(params, request.getParams());
    }

    @Test
    public void mapResponseFlattensEntities() {
        PaginationRequest request = PaginationUtils.createPaginationRequest(new OrderSearch());
        PaginationMapResponse response = PaginationUtils.createPaginationMapResponse(request);
        // Each Order becomes a map of its getter properties, kept in list order.
        PaginationUtils.applyFlatResponseList(response, Arrays.asList(new Order("A1"), new Order("B22")));
        assertEquals(Integer.valueOf(3), response.getDraw());
        assertEquals(2, response.getData().size());
        HashMap<String, Object> second = new HashMap<String, Object>();
        second.put("code", "B22");
        second.put("amount", 3);
        assertEquals(second, response.getData().get(1));
    }

    @Test
    public void typedResponseStartsEmpty() {
        PaginationRequest request = PaginationUtils.createPaginationRequest(new OrderSearch());
        PaginationResponse<Order> response = PaginationUtils.createPaginationResponse(request, Order.class);
        assertEquals(Integer.valueOf(3), response.getDraw());
        // No rows have been applied yet, so data is an empty list, not null.
        assertTrue(response.getData().isEmpty());
    }
}
