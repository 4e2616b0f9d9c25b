/*
 * Minimal Dropwizard application for the integration tests. It loads Shiro's environment, runs the
 * Shiro filter over every request and registers the principal-checking dispatcher adapter. One
 * protected resource echoes the current principal.
 */
package ec.gob.senescyt.sniese.commons.tests.ejemplo;

import ec.gob.senescyt.sniese.commons.filters.SeguridadDispatcherAdapter;
import ec.gob.senescyt.sniese.commons.security.PrincipalProvider;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.servlet.ShiroFilter;

public class AplicacionEjemplo extends Application<Configuration> {
  @Override
  public void initialize(Bootstrap<Configuration> bootstrap) {
  }

  @Override
  public void run(Configuration configuration, Environment environment) {
    environment.servlets().addServletListeners(new EnvironmentLoaderListener());
    // The filter is mapped to all dispatcher types and to every path, so each request, forwards
    // included, passes through Shiro.
    environment.servlets().addFilter("shiro", new ShiroFilter())
        .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    environment.jersey().register(new SeguridadDispatcherAdapter(new PrincipalProvider()));
    environment.jersey().register(new RecursoUsuario());
  }

  @Path("/usuario")
  public static class RecursoUsuario {
    private PrincipalProvider principalProvider = new PrincipalProvider();

    @GET
    public String usuario() {
      // String.valueOf turns a null principal into the text "null" instead of throwing.
      return String.valueOf(principalProvider.getPrincipal());
    }
  }
}
