/*
 * Puts an authentication check in front of every Jersey resource method: adapt wraps the
 * framework's dispatch provider so that each dispatcher it builds first asks the PrincipalProvider
 * for the current principal. A request with no principal ends with a 401 response and never
 * reaches the resource method; otherwise the wrapped dispatcher runs unchanged.
 */
package ec.gob.senescyt.sniese.commons.filters;

import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import ec.gob.senescyt.sniese.commons.security.PrincipalProvider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class SeguridadDispatcherAdapter implements ResourceMethodDispatchAdapter {
  private final PrincipalProvider principalProvider;

  public SeguridadDispatcherAdapter(PrincipalProvider principalProvider) {
    this.principalProvider = principalProvider;
  }

  @Override
  public ResourceMethodDispatchProvider adapt(ResourceMethodDispatchProvider provider) {
    return metodo -> {
      // The real dispatcher is built once per resource method, while the principal check below
      // runs again on every request.
      RequestDispatcher dispatcher = provider.create(metodo);
      return (recurso, contexto) -> {
        if (principalProvider.getPrincipal() == null) {
          throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        dispatcher.dispatch(recurso, contexto);
      };
    };
  }
}
