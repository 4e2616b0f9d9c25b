/*
 * Runs the example application and calls GET /usuario over HTTP, with the user-permission lookup
 * and the principal supplied by the shared base test. The tests check the status code when the
 * permission is granted or refused, and the body when a principal is set.
 */
package ec.gob.senescyt.sniese.commons.tests.ejemplo;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import ec.gob.senescyt.sniese.commons.tests.RecursoSeguroIntegracionTest;

import java.io.IOException;

import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;

public class AplicacionEjemploIntegracionTest extends RecursoSeguroIntegracionTest {
  public AplicacionEjemploIntegracionTest() {
    super(AplicacionEjemplo.class);
  }

  private ClientResponse pedirUsuario() {
    // The port is read from the running rule, so each call hits the instance started for this
    // test.
    return Client.create().resource("http://localhost:" + getRule().getLocalPort() + "/usuario")
        .get(ClientResponse.class);
  }

  @Test
  public void respondeSinUsuarioAutenticadoCuandoTieneElPermiso() throws IOException {
    mockUsuarioPermiso("usuario|leer");
    assertEquals(200, pedirUsuario().getStatus());
  }

  @Test
  public void respondeConElUsuarioSimulado() throws IOException {
    Mockito.when(principalProvider.getPrincipal()).thenReturn("ana");
    mockUsuarioPermiso("usuario|leer");
    assertEquals("ana", pedirUsuario().getEntity(String.class));
  }

  @Test
  public void prohibeSinElPermisoMapeado() throws IOException {
    // Granting only usuario|borrar must make the request end with 403.
    mockUsuarioPermiso("usuario|borrar");
    assertEquals(403, pedirUsuario().getStatus());
  }
}
