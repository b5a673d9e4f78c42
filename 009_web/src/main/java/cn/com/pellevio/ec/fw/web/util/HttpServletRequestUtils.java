package cn.com.pellevio.ec.fw.web.util;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 
 * HttpServletRequest工具类.
 * 基于Spring RequestContextHolder，请小心使用，
 * 如果不确定请求是否存在，请使用<code>attemp*()</code>方法<br>
 *
 */
public final class HttpServletRequestUtils {

  /**
   * Static helpers only.
   */
  private HttpServletRequestUtils() {

  }

  /**
   * 读取request attribute，不储存.
   *
   * @param name
   *          request name
   * @return value by request name
   */
  public static Object getAttribute(String name) {
    return forceGetRequest().getAttribute(name);
  }

  /**
   * 读取request attribute，不储存.
   *
   * @param name
   *          request name
   * @return value as <code>T</code> by request name
   */
  public static <T> T getAttribute(String name, Class<T> t) {
    return (T) forceGetRequest().getAttribute(name);
  }

  /**
   * 设置request attribute.
   *
   * @param name
   *          name name
   * @param value
   *          value
   */
  public static void setAttribute(String name, Object value) {
    forceGetRequest().setAttribute(name, value);
  }

  /**
   * 获取所有request attributes.
   *
   * @return request attributes
   */
  public static Enumeration<String> getAttributeNames() {
    return forceGetRequest().getAttributeNames();
  }

  /**
   * 获取请求参数.
   *
   * @param name
   *          parameter name
   * @return paramete value
   */
  public static String getParameter(String name) {
    return forceGetRequest().getParameter(name);
  }

  /**
   * 获取请求参数.
   *
   * @param name
   *          parameter name
   * @return paramete values
   */
  public static String[] getParameterValues(String name) {
    return forceGetRequest().getParameterValues(name);
  }

  /**
   * 获取所有请求参数.
   *
   * @return parameters
   */
  public static Map<String, String[]> getParameterMap() {
    return forceGetRequest().getParameterMap();
  }

  /**
   * 获取所有请求参数名称.
   *
   * @return parameter names
   */
  public static Enumeration<String> getParameterNames() {
    return forceGetRequest().getParameterNames();
  }

  /**
   * 获取请求头中的Referer属性.
   *
   * @return Referer属性
   */
  public static String getReferer() {
    // With no request bound, this returns "". With a request but no Referer header, getHeader
    // gives null.
    HttpServletRequest request = attempGetRequest();
    return request == null ? "" : request.getHeader("referer");
  }

  /**
   * 强制获取HttpServletRequest，如果HttpServlet为null，抛出NullPointerException <br>
   * 如果不确定HttpServletRequest是否存在，请使用 attempGetRequest()代替. 详见
   * {@link HttpServletRequestUtils#attempGetRequest()}
   *
   * @return HttpServletRequest 非空
   * @throws NullPointerException
   */
  static HttpServletRequest forceGetRequest() {
    ServletRequestAttributes requestAttributes =
        (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    return requestAttributes.getRequest();
  }

  /**
   * 真正获取HttpServletRequest，但是使用之前需要判断HttpServletRequest是否为null
   *
   * @return HttpServletRequest
   */
  static HttpServletRequest attempGetRequest() {
    ServletRequestAttributes requestAttributes =
        (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    if (requestAttributes == null) {
      return null;
    }
    return requestAttributes.getRequest();
  }
}
