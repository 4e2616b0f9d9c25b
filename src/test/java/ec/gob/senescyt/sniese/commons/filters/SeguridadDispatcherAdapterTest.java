/*
 * Checks that the adapted dispatcher rejects a request with 401 while no principal exists and
 * delegates once one appears.
 */
package ec.gob.senescyt.sniese.commons.filters;

import com.sun.jersey.spi.dispatch.RequestDispatcher;

import ec.gob.senescyt.sniese.commons.security.PrincipalProvider;

import javax.ws.rs.WebApplicationException;

import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SeguridadDispatcherAdapterTest {
  @Test
  public void respondeNoAutorizadoSinPrincipalYDespachaConEl() {
    PrincipalProvider principalProvider = Mockito.mock(PrincipalProvider.class);
    RequestDispatcher original = Mockito.mock(RequestDispatcher.class);
    RequestDispatcher dispatcher =
        new SeguridadDispatcherAdapter(principalProvider).adapt(metodo -> original).create(null);
    try {
      dispatcher.dispatch("recurso", null);
      fail();
    } catch (WebApplicationException e) {
      assertEquals(401, e.getResponse().getStatus());
    }
    // The unmocked principal is null, so the wrapped dispatcher must not have been called at all.
    Mockito.verifyZeroInteractions(original);
    // The same dispatcher instance is reused, proving the principal is read per dispatch and not
    // when the dispatcher is built.
    Mockito.when(principalProvider.getPrincipal()).thenReturn("ana");
    dispatcher.dispatch("recurso", null);
    Mockito.verify(original).dispatch("recurso", null);
  }
}
