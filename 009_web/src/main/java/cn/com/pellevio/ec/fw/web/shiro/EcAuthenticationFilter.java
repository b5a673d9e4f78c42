/*
 * Shiro form-login filter that forces remember-me off and takes the client host from a proxy-aware
 * helper. A new login submission first logs out the current subject but keeps its saved request.
 * On denied access, an AJAX request that is not a login submit gets a JSON error through the
 * injected view. Every other request follows the normal form-login handling.
 */
package cn.com.pellevio.ec.fw.web.shiro;

import cn.com.pellevio.ec.fw.common.util.HttpProxyUtils;
import cn.com.pellevio.ec.fw.web.exception.ErrorModel;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.web.servlet.View;

/**
 *@ClassName EcAuthenticationFilter
 */
public class EcAuthenticationFilter extends FormAuthenticationFilter {

  /**
   * When true, a saved request found before the login-submit logout is copied into the new
   * session, so the redirect after login can still target it.
   */
  private boolean redirectToSavedRequest = true;
  /**
   * Rendered for unauthenticated AJAX callers, so it must be set before such a request reaches
   * onAccessDenied.
   */
  private View errorJsonView;

  public View getErrorJsonView() {
    return errorJsonView;
  }

  public void setErrorJsonView(View errorJsonView) {
    this.errorJsonView = errorJsonView;
  }

  public void setRedirectToSavedRequest(boolean redirectToSavedRequest) {
    this.redirectToSavedRequest = redirectToSavedRequest;
  }

  @Override
  protected AuthenticationToken createToken(String username, String password,
      boolean rememberMe, String host) {
    // The rememberMe flag from the form is dropped, so no login made through this filter is
    // remembered.
    return super.createToken(username, password, false, host);
  }

  protected String getHost(ServletRequest request) {
    // The host recorded on the token comes from HttpProxyUtils.getRealRemoteHost instead of the
    // default lookup.
    return HttpProxyUtils.getRealRemoteHost((HttpServletRequest) request);
  }

  @Override
  public boolean onPreHandle(ServletRequest servletRequest,
      ServletResponse servletResponse, Object mappedValue) throws Exception {
    // Only a submission to the login URL triggers the logout, not a plain visit to the login page.
    if (isLoginRequest(servletRequest, servletResponse)
        && isLoginSubmission(servletRequest, servletResponse)) {
      Subject currentSubject = SecurityUtils.getSubject();
      //if login is submitted, kick out original user session
      SavedRequest savedRequest = WebUtils.getSavedRequest(servletRequest);
      // Logout stops the Shiro session, so the saved request is read before it; getSession() below
      // then creates a new session to hold it.
      currentSubject.logout();
      if (redirectToSavedRequest && savedRequest != null) {
        ((HttpServletRequest) servletRequest).getSession().
            setAttribute(WebUtils.SAVED_REQUEST_KEY, savedRequest);
      }
    }
    return super.onPreHandle(servletRequest, servletResponse, mappedValue);
  }

  @Override
  protected boolean onAccessDenied(ServletRequest request,
      ServletResponse response) throws Exception {
    //ui apply json login, api apply redirect login
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    // AJAX callers get a JSON error instead of a redirect to the login page. An AJAX login submit
    // goes on to the login like a plain one.
    if (!(isLoginRequest(request, response) && isLoginSubmission(request, response))
        && httpRequest.getHeader("x-requested-with") != null
        && httpRequest.getHeader("x-requested-with").
        equalsIgnoreCase("XMLHttpRequest")) {
      // With a subject present, an unauthenticated caller gets the JSON error; with none, the
      // request is saved and redirected to login.
      if (SecurityUtils.getSubject() != null) {
        if (!SecurityUtils.getSubject().isAuthenticated()) {
          ErrorModel model = new ErrorModel();
          model.setBusinessErrCode("-1");
          model.setErrMsg("\u672a\u767b\u5f55\u6216session\u8fc7\u671f");
          response.setCharacterEncoding("UTF-8");
          // The model is put under the key "error" for the view to serialise.
          Map<String, ErrorModel> mv = new HashMap<>();
          mv.put("error", model);
          errorJsonView.render(mv, httpRequest, httpResponse);
        }
      } else {
        saveRequestAndRedirectToLogin(request, response);
      }
      // Returning false stops the filter chain in both AJAX branches.
      return false;
    } else {
      return super.onAccessDenied(request, response);
    }
  }

}
