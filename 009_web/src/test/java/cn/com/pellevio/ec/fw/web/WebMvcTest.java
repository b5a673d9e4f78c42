/*
 * Runs EcExceptionHandlerResovler and the static request and session helpers behind a standalone
 * MockMvc. The constructor gives the resolver a JSON view for business errors, an HTML view name
 * and a fallback message, and installs it as the only exception resolver. Each controller method
 * triggers one resolver branch or reads the helpers from inside a live request. The last test
 * calls the helpers with no request bound.
 */
package cn.com.pellevio.ec.fw.web;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;
import cn.com.pellevio.ec.fw.web.exception.EcExceptionHandlerResovler;
import cn.com.pellevio.ec.fw.web.exception.ErrorModel;
import cn.com.pellevio.ec.fw.web.util.HttpServletRequestUtils;
import cn.com.pellevio.ec.fw.web.util.HttpSessionUtils;

import org.junit.Test;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * The exception resolver and the request and session helpers behind the real DispatcherServlet.
 */
public class WebMvcTest {

    @Controller
    public static class ShopController {
        @RequestMapping("/order")
        @ResponseBody
        public String order() throws BusinessException {
            // Code E001 with one attachment, A1, which the model is expected to carry as an array.
            throw new BusinessException("E001", "A1");
        }

        @RequestMapping("/page")
        public String page() {
            // A non-business exception, here an unchecked one from a view-returning handler.
            throw new IllegalStateException("db down");
        }

        @RequestMapping("/utils")
        @ResponseBody
        public String utils() {
            HttpServletRequestUtils.setAttribute("k", "v");
            // Read before the session write below, so the response shows the session going from
            // absent to present.
            boolean before = HttpSessionUtils.isExist();
            HttpSessionUtils.setAttribute("s", "sv");
            return HttpServletRequestUtils.getAttribute("k") + "," + HttpServletRequestUtils.getParameter("p") + ","
                    + HttpServletRequestUtils.getReferer() + "," + before + "," + HttpSessionUtils.isExist() + ","
                    + HttpSessionUtils.getSessionAttribute("s", String.class) + ","
                    + (HttpSessionUtils.getSessionId() != null);
        }
    }

    private final MockMvc mvc;

    public WebMvcTest() {
        EcExceptionHandlerResovler resolver = new EcExceptionHandlerResovler();
        resolver.setErrorJsonView(new MappingJackson2JsonView());
        resolver.setErrorHtmlViewName("error");
        // Shown in place of the real message for exceptions that are not business ones.
        resolver.setSystemErrorMessage("System busy");
        mvc = MockMvcBuilders.standaloneSetup(new ShopController()).setHandlerExceptionResolvers(resolver).build();
    }

    @Test
    public void businessExceptionGetsJsonView() throws Exception {
        // The JSON carries the business code and the message pattern with {0} unfilled; the
        // attachment is kept apart in the ErrorModel.
        MvcResult result = mvc.perform(get("/order"))
                .andExpect(content().string(allOf(containsString("\"businessErrCode\":\"E001\""),
                        containsString("\"errMsg\":\"Order {0} missing\""))))
                .andReturn();
        // The resolver puts its ErrorModel under the model key error.
        ErrorModel error = (ErrorModel) result.getModelAndView().getModel().get("error");
        assertArrayEquals(new Object[] {"A1"}, error.getBusinessErrAttachs());
    }

    @Test
    public void otherExceptionGetsErrorPage() throws Exception {
        MvcResult result = mvc.perform(get("/page")).andExpect(view().name("error")).andReturn();
        ErrorModel error = (ErrorModel) result.getModelAndView().getModel().get("error");
        // The exception's own text is hidden behind the configured system message, and no business
        // code is set.
        assertEquals("System busy", error.getErrMsg());
        assertNull(error.getBusinessErrCode());
    }

    @Test
    public void helpersReadTheCurrentRequestAndSession() throws Exception {
        // Expected order: request attribute, parameter p, referer, session before, session after,
        // session attribute, session id present.
        mvc.perform(get("/utils").param("p", "1").header("referer", "/from"))
                .andExpect(content().string("v,1,/from,false,true,sv,true"));
    }

    @Test
    public void helpersOutsideARequest() {
        // Outside a request the helpers return defaults: an empty referer, a null session id and
        // no session.
        assertEquals("", HttpServletRequestUtils.getReferer());
        assertNull(HttpSessionUtils.getSessionId());
        assertFalse(HttpSessionUtils.isExist());
    }
}
