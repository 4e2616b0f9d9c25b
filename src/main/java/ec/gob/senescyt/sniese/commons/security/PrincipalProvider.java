/*
 * Returns the principal of the Shiro subject bound to the current thread.
 */
package ec.gob.senescyt.sniese.commons.security;

import org.apache.shiro.SecurityUtils;

public class PrincipalProvider {
  public Object getPrincipal() {
    return SecurityUtils.getSubject().getPrincipal();
  }
}
