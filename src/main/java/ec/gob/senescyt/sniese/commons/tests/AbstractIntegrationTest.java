/*
 * Base for integration tests that start a Dropwizard application once per test through a JUnit
 * rule.
 */
package ec.gob.senescyt.sniese.commons.tests;

import com.google.common.io.Resources;

import io.dropwizard.testing.junit.DropwizardAppRule;

import org.junit.Before;
import org.junit.Rule;

public abstract class AbstractIntegrationTest {
  @Rule
  public final DropwizardAppRule<?> rule;

  public AbstractIntegrationTest(Class applicationClass) {
    // The application reads its settings from integracion.yml, found on the test classpath.
    rule = new DropwizardAppRule(applicationClass, Resources.getResource("integracion.yml").getPath());
  }

  @Before
  public void setUp() throws NoSuchFieldException, IllegalAccessException {
  }

  public DropwizardAppRule<?> getRule() {
    return rule;
  }
}
