package no.dravivio.common.as;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods of a set of interfaces, found by name and parameter types.
 */
public class MethodMap {

   private Map<List<Object>, Method> methods = new HashMap<List<Object>, Method>();

   public void addAll(Class[] interfaces) {
      for (Class cl : interfaces) {
         for (Method m : cl.getMethods()) {
            methods.put(key(m.getName(), m.getParameterTypes()), m);
         }
      }
   }

   /**
    * @return the method, or null if none of the interfaces has it
    */
   public Method getMethod(String name, Class[] sig) {
      return methods.get(key(name, sig));
   }

   private static List<Object> key(String name, Class[] sig) {
      List<Object> key = new java.util.ArrayList<Object>(Arrays.asList((Object[]) sig));
      key.add(0, name);
      return key;
   }
}
