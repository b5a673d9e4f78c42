/*
 * Puts EcAuthenticationFilter on every path of a Shiro filter chain, backed by a realm whose
 * credentials are a salted digest, and drives login and unauthenticated requests through MockMvc.
 * The constructor builds the whole chain once per test instance. The tests cover correct and wrong
 * passwords, and how plain and ajax requests without a login are answered.
 */
package cn.com.pellevio.ec.fw.web.shiro;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import cn.com.pellevio.ec.fw.common.util.PasswordUtils;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.util.ByteSource;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * EcAuthenticationFilter and EcPasswordCrypter in Shiro's web security manager and filter.
 */
public class ShiroLoginTest {

    @RestController
    public static class HomeController {
        @RequestMapping("/home")
        public String home() {
            return "home";
        }
    }

    /** The application's part: users with a salted digest of their password. */
    static class UserRealm extends AuthenticatingRealm {
        UserRealm() {
            // EcPasswordCrypter decides whether the submitted password matches the stored digest
            // and salt.
            setCredentialsMatcher(new EcPasswordCrypter());
        }

        @Override
        protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
            // Every username gets the same fixed salt and password digest, so only the password
            // decides the outcome.
            byte[] salt = {7, 1, 9};
            String digest = PasswordUtils.digest("s3cret", salt);
            // Credentials are the hex digest as chars, with the salt passed alongside for the
            // matcher.
            return new SimpleAuthenticationInfo(token.getPrincipal(), digest.toCharArray(), ByteSource.Util.bytes(salt),
                    getName());
        }
    }

    private final MockMvc mvc;

    public ShiroLoginTest() {
        EcAuthenticationFilter authc = new EcAuthenticationFilter();
        authc.setLoginUrl("/login");
        authc.setSuccessUrl("/home");
        // The JSON view is what answers ajax requests that arrive without a login.
        authc.setErrorJsonView(new MappingJackson2JsonView());
        PathMatchingFilterChainResolver chains = new PathMatchingFilterChainResolver();
        chains.getFilterChainManager().addFilter("authc", authc);
        // Every path goes through authc, including /login itself, where the filter handles the
        // login post.
        chains.getFilterChainManager().createChain("/**", "authc");
        // An empty anonymous subclass, since AbstractShiroFilter is abstract; the security manager
        // and chain resolver are set on it directly.
        AbstractShiroFilter shiroFilter = new AbstractShiroFilter() {
        };
        shiroFilter.setSecurityManager(new DefaultWebSecurityManager(new UserRealm()));
        shiroFilter.setFilterChainResolver(chains);
        mvc = MockMvcBuilders.standaloneSetup(new HomeController()).addFilters(shiroFilter).build();
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        mvc.perform(post("/login").param("username", "amy").param("password", "s3cret"))
                .andExpect(redirectedUrl("/home"));
        // An ajax login with the right password is expected to redirect to the success URL as
        // well.
        mvc.perform(post("/login").header("X-Requested-With", "XMLHttpRequest").param("username", "amy")
                .param("password", "s3cret")).andExpect(redirectedUrl("/home"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A failed login is recorded as the exception's class name under the shiroLoginFailure
        // request attribute.
        mvc.perform(post("/login").param("username", "amy").param("password", "guess"))
                .andExpect(request().attribute("shiroLoginFailure", IncorrectCredentialsException.class.getName()));
    }

    @Test
    public void ajaxRequestWithoutLoginGetsJsonError() throws Exception {
        // Ajax requests without a login get JSON with business code -1 rather than a redirect.
        mvc.perform(get("/home").header("X-Requested-With", "XMLHttpRequest"))
                .andExpect(content().string(containsString("\"businessErrCode\":\"-1\"")));
    }

    @Test
    public void plainRequestWithoutLoginIsRedirected() throws Exception {
        // Non-ajax requests without a login are redirected to the login URL.
        mvc.perform(get("/home")).andExpect(redirectedUrl("/login"));
    }
}
