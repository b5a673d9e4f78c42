/*
 * Shiro credentials matcher that salts and digests the submitted password with
 * PasswordUtils.digest. It then compares the result, as a string, with the stored credential.
 */
package cn.com.pellevio.ec.fw.web.shiro;

import cn.com.pellevio.ec.fw.common.util.PasswordUtils;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.util.ByteSource;

/**
 *@ClassName EcPasswordCrypter
 */
public class EcPasswordCrypter extends SimpleCredentialsMatcher {

  public boolean doCredentialsMatch(AuthenticationToken token,
      AuthenticationInfo info) {
    String inputPassword = hashProvidedCredentials(token, info);
    char[] passwordChars = (char[]) info.getCredentials();
    String password = new String(passwordChars);
    // Plain string equality, so the stored credential must be in exactly the form that
    // PasswordUtils.digest returns.
    return password.equals(inputPassword);
  }

  protected String hashProvidedCredentials(AuthenticationToken token,
      AuthenticationInfo info) {
    // The info must be a SaltedAuthenticationInfo, and both credentials must be char arrays, or
    // the casts throw ClassCastException.
    ByteSource salt = ((SaltedAuthenticationInfo) info).getCredentialsSalt();
    byte[] saltBytes = salt.getBytes();
    String password = new String((char[]) token.getCredentials());
    return PasswordUtils.digest(password, saltBytes);

  }

}
