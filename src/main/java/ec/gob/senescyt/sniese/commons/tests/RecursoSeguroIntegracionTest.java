/*
 * Base for integration tests of secured resources that, before each test, takes the security
 * dispatcher out of Jersey and swaps user lookup and permission checks for Mockito mocks. setUp
 * calls super.setUp first, then initMocks, so both mock fields exist before the later steps inject
 * them. Next it removes the dispatcher, puts the principalProvider mock into Jersey singletons and
 * gives the Shiro permisosFilter the mocked client. Subclasses then call mockUsuarioPermiso so
 * that the filter's permission lookup returns a made-up permission tree.
 */
package ec.gob.senescyt.sniese.commons.tests;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import ec.gob.senescyt.sniese.commons.filters.SeguridadDispatcherAdapter;
import ec.gob.senescyt.sniese.commons.security.PrincipalProvider;
import ec.gob.senescyt.sniese.commons.security.shiro.PermisosFilter;
import ec.gob.senescyt.sniese.commons.tests.helpers.InicializadorPropiedades;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.setup.Environment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.shiro.web.env.IniWebEnvironment;
import org.apache.shiro.web.util.WebUtils;
import org.junit.Before;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class RecursoSeguroIntegracionTest extends AbstractIntegrationTest {
  private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

  @Mock
  protected PrincipalProvider principalProvider;

  @Mock
  private Client permisosFilterCliente;

  /**
   * Instance field, so it only stops the provider swap from running twice on the same test object.
   */
  private boolean estaConfigurada = false;

  public RecursoSeguroIntegracionTest(Class applicationClass) {
    super(applicationClass);
  }

  @Override
  @Before
  public void setUp() throws NoSuchFieldException, IllegalAccessException {
    super.setUp();
    MockitoAnnotations.initMocks(this);
    Environment environment = this.getRule().getEnvironment();
    this.eliminarFiltroSeguridad(environment);
    this.sustituirProveedorDeUsuarioPorMock(environment);
    this.arreglandoPermisos(environment);
  }

  private void arreglandoPermisos(Environment environment) throws NoSuchFieldException, IllegalAccessException {
    // getRequiredWebEnvironment throws if the servlet context holds no Shiro web environment,
    // which fails setUp.
    IniWebEnvironment env = (IniWebEnvironment) WebUtils.getRequiredWebEnvironment(environment.getApplicationContext().getServletContext());
    PermisosFilter permisosFilter = env.getObject("permisosFilter", PermisosFilter.class);
    // The filter's "cliente" field now holds the mock, so the stubs set in mockRequest are what
    // the filter receives when it asks for permissions.
    InicializadorPropiedades.asignar(permisosFilter, "cliente", permisosFilterCliente);
  }

  protected void mockUsuarioPermiso(String permiso) throws IOException {
    mockRequest(agregandoPermisos(permiso));

  }

  /**
   * Stubs the whole request chain the filter uses: resource, type, header, get and then getEntity.
   * Any Authorization header value matches, and the status is always 200. Each call makes fresh
   * mocks and re-stubs the client, so the latest response wins.
   */
  private void mockRequest(JsonNode response) {
    WebResource.Builder builder = Mockito.mock(WebResource.Builder.class);
    WebResource webResource = Mockito.mock(WebResource.class);
    ClientResponse clientResponse = Mockito.mock(ClientResponse.class);

    Mockito.when(this.permisosFilterCliente.resource("https://localhost:8443/usuario/porToken")).thenReturn(webResource);
    Mockito.when(webResource.type("application/json")).thenReturn(builder);
    Mockito.when(builder.header(Matchers.eq("Authorization"), Matchers.anyString())).thenReturn(builder);
    Mockito.when(builder.get(ClientResponse.class)).thenReturn(clientResponse);
    Mockito.when(clientResponse.getStatus()).thenReturn(200);
    Mockito.when(clientResponse.getEntity(JsonNode.class)).thenReturn(response);
  }

  // Builds a nested "permisosArbol" JSON tree from a "|"-separated permission path
  private JsonNode agregandoPermisos(String permisosString) throws IOException {
    // Example: "a|b" gives ["a","b"], and the loop builds from the last entry inward. With a
    // random leaf N, it makes {"b":N}, then {"a":{"b":N}}, and finally
    // {"permisosArbol":{"a":{"b":N}}}.
    String[] permisos = permisosString.split("\\|");
    String permisosJSON = String.valueOf(RandomUtils.nextInt());
    for (int i = permisos.length - 1; i >= 0; i--) {
      permisosJSON = "{\"" + permisos[i] + "\":" + permisosJSON + "}";
    }
    permisosJSON = "{\"permisosArbol\":" + permisosJSON + "}";
    return MAPPER.readValue(permisosJSON, JsonNode.class);
  }

  /**
   * Reflection failures fail setUp, so no test runs with the real provider.
   */
  private void sustituirProveedorDeUsuarioPorMock(Environment environment)
      throws NoSuchFieldException, IllegalAccessException {
    verificarSustitucionDeProveedorDeSeguridad(environment);
  }

  private void verificarSustitucionDeProveedorDeSeguridad(Environment environment)
      throws NoSuchFieldException, IllegalAccessException {
    if (!estaConfigurada) {
      sustituirClasesConProveedorDeUsuario(environment);
      estaConfigurada = true;
    }
  }

  private void sustituirClasesConProveedorDeUsuario(Environment environment)
      throws NoSuchFieldException, IllegalAccessException {
    // Every registered singleton is checked, not only filters.
    Set<Object> filtros = environment.jersey().getResourceConfig().getSingletons();
    for (Object filtro : filtros) {
      sustituirAtributoDeProveedorDeUsuario(filtro);
    }
  }

  private void sustituirAtributoDeProveedorDeUsuario(Object filtro)
      throws NoSuchFieldException, IllegalAccessException {
    Field[] declaredFields = filtro.getClass().getDeclaredFields();
    for (Field field : declaredFields) {
      // The field is found by its type, but the value is assigned by the name "principalProvider".
      // The assignment repeats once for each field of that type.
      if (field.getType() == PrincipalProvider.class) {
        InicializadorPropiedades.asignar(filtro, "principalProvider", this.principalProvider);
      }
    }
  }

  private void eliminarFiltroSeguridad(Environment environment) {
    Set<Object> filtros = environment.jersey().getResourceConfig().getSingletons();
    Optional<Object> filtroDeSeguridad = obtenerFiltroPorTipo(filtros, SeguridadDispatcherAdapter.class);
    if (filtroDeSeguridad.isPresent()) {
      // Only the first matching instance is removed. Reloading the servlet container makes Jersey
      // pick up the changed singleton set.
      filtros.remove(filtroDeSeguridad.get());
      getRule().getEnvironment().getJerseyServletContainer().load();
    }
  }

  private Optional<Object> obtenerFiltroPorTipo(Set<Object> filtros, Class<?> tClass) {
    // isInstance also matches subclasses of tClass. The result is empty when nothing matches.
    return filtros.stream()
        .filter(s -> tClass.isInstance(s))
        .findFirst();
  }

}
