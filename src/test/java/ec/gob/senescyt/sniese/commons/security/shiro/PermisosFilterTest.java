/*
 * Tests PermisosFilter without a network: a deep-stubbed Jersey client is injected into the
 * filter's private field and returns a mocked response. Each test fixes that response's status and
 * body, then calls isAccessAllowed with the permissions given as the mapped value.
 */
package ec.gob.senescyt.sniese.commons.security.shiro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import ec.gob.senescyt.sniese.commons.tests.helpers.InicializadorPropiedades;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

import static org.junit.Assert.assertFalse;

public class PermisosFilterTest {
  private final ClientResponse respuesta = Mockito.mock(ClientResponse.class);

  private boolean permite(String... permisos) throws Exception {
    // Deep stubs let the chained resource(...).type(...) call be stubbed in one statement.
    Client cliente = Mockito.mock(Client.class, Mockito.RETURNS_DEEP_STUBS);
    WebResource.Builder builder = Mockito.mock(WebResource.Builder.class);
    Mockito.when(cliente.resource(Matchers.anyString()).type(Matchers.anyString())).thenReturn(builder);
    // header returns the same builder, so the filter's fluent chain reaches get.
    Mockito.when(builder.header(Matchers.anyString(), Matchers.any())).thenReturn(builder);
    Mockito.when(builder.get(ClientResponse.class)).thenReturn(respuesta);
    PermisosFilter filtro = new PermisosFilter();
    // Swaps the client the filter created for itself with the mock, by field name.
    InicializadorPropiedades.asignar(filtro, "cliente", cliente);
    return filtro.isAccessAllowed(Mockito.mock(HttpServletRequest.class), null, permisos);
  }

  @Test
  public void niegaSiElServicioDeUsuariosNoResponde200() throws Exception {
    Mockito.when(respuesta.getStatus()).thenReturn(401);
    assertFalse(permite("usuario|leer"));
  }

  @Test
  public void niegaSiFaltaUnoDeLosPermisosMapeados() throws Exception {
    Mockito.when(respuesta.getStatus()).thenReturn(200);
    Mockito.when(respuesta.getEntity(Matchers.any(Class.class)))
        .thenReturn(new ObjectMapper().readTree("{\"permisosArbol\":{\"usuario\":{\"leer\":1}}}"));
    // The tree grants usuario|leer but not usuario|borrar, so the second lookup finds a missing
    // node and denies access.
    assertFalse(permite("usuario|leer", "usuario|borrar"));
  }
}
