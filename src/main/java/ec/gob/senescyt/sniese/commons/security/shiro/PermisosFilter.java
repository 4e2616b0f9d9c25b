/*
 * Authorizes a request by asking the user service which permissions the caller's token carries.
 * The request's Authorization header is forwarded unchanged. Every permission mapped to the filter
 * must exist as a path in the returned permission tree, or access is refused with a 403.
 */
package ec.gob.senescyt.sniese.commons.security.shiro;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.authz.AuthorizationFilter;
import org.apache.shiro.web.util.WebUtils;

public class PermisosFilter extends AuthorizationFilter {
  private static final String URL_USUARIO = "https://localhost:8443/usuario/porToken";

  private Client cliente = Client.create();

  @Override
  protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
    ClientResponse respuesta = cliente.resource(URL_USUARIO).type("application/json")
        .header("Authorization", WebUtils.toHttp(request).getHeader("Authorization"))
        .get(ClientResponse.class);
    // Any status other than 200, including an expired or missing token, denies access without
    // reading the body.
    if (respuesta.getStatus() != HttpServletResponse.SC_OK) {
      return false;
    }
    JsonNode arbol = respuesta.getEntity(JsonNode.class).path("permisosArbol");
    // Each mapped permission is a pipe-separated path; "usuario|leer" walks
    // arbol.path("usuario").path("leer"). A missing step yields a missing node, and later path
    // calls keep returning missing nodes, so one absent level is enough to fail. All permissions
    // must match.
    for (String permiso : (String[]) mappedValue) {
      JsonNode nodo = arbol;
      for (String parte : permiso.split("\\|")) {
        nodo = nodo.path(parte);
      }
      if (nodo.isMissingNode()) {
        return false;
      }
    }
    // An empty permission list passes after the status check alone.
    return true;
  }

  @Override
  protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
    // The client is a service, not a browser: no redirect to a login page.
    WebUtils.toHttp(response).sendError(HttpServletResponse.SC_FORBIDDEN);
    return false;
  }
}
