package cn.com.pellevio.ec.fw.web.util;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 
 * HttpSession工具类.
 * 基于Spring RequestContextHolder，请小心使用<br>
 *
 */
public final class HttpSessionUtils {

  private HttpSessionUtils() {
  }

  /**
   * 判断HttpSession是否存在.
   *
   * @return HttpSession是否存在
   */
  public static boolean isExist() {
    HttpSession session = attempGetSession();
    return session != null;
  }

  /**
   * 获取当前session id.
   *
   * @return session id
   */
  public static String getSessionId() {
    HttpSession session = attempGetSession();
    if (session == null) {
      return null;
    }
    return session.getId();
  }

  /**
   * 在HttpSession中设置一个键值对，如果不存在HttpSession会新建一个.
   *
   * @param key
   *          session name
   * @param value
   *          session value, 泛型 T need extends Serializable
   * @param <T>
   *          any class which extends Serializable
   */
  public static <T extends Serializable> void setAttribute(String key, T value) {
    HttpSession session = forceGetSession();
    session.setAttribute(key, value);
  }

  /**
   * 移除一个session name.
   *
   * @param key
   *          session name
   */
  public static void removeAttribute(String key) {
    HttpSession session = attempGetSession();
    if (session != null) {
      session.removeAttribute(key);
    }
  }

  /**
   * 获取一个HttpSession 中的value.
   *
   * @param key
   *          session name
   * @param t
   *          value class type, 泛型 T need extends Serializable
   * @param <T>
   *          any class which extends Serializable
   * @return session value of <code>T</code>, may be null
   */
  public static <T extends Serializable> T getSessionAttribute(String key, Class<T> t) {
    HttpSession session = attempGetSession();
    if (session == null) {
      return null;
    }
    return (T) session.getAttribute(key);
  }

  static HttpSession forceGetSession() {
    return HttpServletRequestUtils.forceGetRequest().getSession(true);
  }


  static HttpSession attempGetSession() {
    HttpServletRequest request = HttpServletRequestUtils.attempGetRequest();
    if (request == null) {
      return null;
    }
    // false keeps read-only lookups from creating sessions.
    return request.getSession(false);
  }

}
