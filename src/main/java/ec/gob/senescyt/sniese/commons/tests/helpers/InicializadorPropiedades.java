/*
 * Writes a value into a field by name through reflection, even when the field is private.
 */
package ec.gob.senescyt.sniese.commons.tests.helpers;

import java.lang.reflect.Field;

public class InicializadorPropiedades {
  public static void asignar(Object objeto, String propiedad, Object valor)
      throws NoSuchFieldException, IllegalAccessException {
    // getDeclaredField only sees fields declared on the object's own runtime class, so a field
    // inherited from a superclass throws NoSuchFieldException.
    Field campo = objeto.getClass().getDeclaredField(propiedad);
    campo.setAccessible(true);
    campo.set(objeto, valor);
  }
}
