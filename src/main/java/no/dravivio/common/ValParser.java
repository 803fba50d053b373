package no.dravivio.common;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Parser used to parse raw strings into object values.
 */
public class ValParser {

   /**
    * Interface using the factory pattern to parse values into objects.
    *
    * @see ValParser
    */
   public static interface ValueFactory {

      /**
       * Implementations may return null. Any exception thrown here reaches parseWithException
       * callers unchanged, while parse() turns it into null.
       */
      Object parseValue(String strval) throws Exception;
   }

   /**
    * <code>ValueFactory</code> handling data coming as <code>String</code> and returning as <code>Character</code>.
    */
   public static class CharacterValueFactory implements ValueFactory {

      /**
       * Only the first character is used: "abc" gives 'a'. Null or empty input gives null rather
       * than an exception.
       */
      public Object parseValue(String strval) throws Exception {
         Object result = null;
         if (strval != null && strval.length() > 0) {
            result = new Character(strval.charAt(0));
         }
         return result;
      }
   }

   /**
    * <code>ValueFactory</code> handling data coming as <code>String</code> and returning using the constructor
    * of the provided class taking <code>String</code> as its only parameter.
    */
   public static class DefaultValueFactory implements ValueFactory {

      private Constructor con;

      /**
       * Constructor taking the class handled by this <code>ValueFactory</code>.
       *
       * @param clazz Class of objects handled by this <code>ValueFactory</code>.
       */
      public DefaultValueFactory(Class clazz) {
         // If the class has no public constructor taking a String, the failure is only printed and
         // con stays null.
         try {
            con = clazz.getConstructor(new Class[]{String.class});
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      public Object parseValue(String strval) throws Exception {
         Object result = null;
         // Reflection wraps constructor failures in InvocationTargetException, so Integer with
         // "abc" surfaces as that, not as NumberFormatException. Boolean never fails: anything but
         // "true", in any case, gives false.
         result = con.newInstance(new Object[]{strval});
         return result;
      }
   }

   private static Category cat = Category.getInstance("ValParser");

   /**
    * Keyed by Class.getName(), so int.class is "int" and Integer.class is "java.lang.Integer".
    * Each needs its own entry.
    */
   private static Map factories = new HashMap();

   static {
      // Primitive types map to the wrapper constructors, so their results are always boxed
      // objects.
      registerFactory(boolean.class, new DefaultValueFactory(Boolean.class));
      registerFactory(byte.class, new DefaultValueFactory(Byte.class));
      // Character has no String constructor, hence the separate factory.
      registerFactory(char.class, new CharacterValueFactory());
      registerFactory(double.class, new DefaultValueFactory(Double.class));
      registerFactory(float.class, new DefaultValueFactory(Float.class));
      registerFactory(int.class, new DefaultValueFactory(Integer.class));
      registerFactory(long.class, new DefaultValueFactory(Long.class));
      registerFactory(short.class, new DefaultValueFactory(Short.class));
      registerFactory(Boolean.class, new DefaultValueFactory(Boolean.class));
      registerFactory(Byte.class, new DefaultValueFactory(Byte.class));
      registerFactory(Character.class, new CharacterValueFactory());
      registerFactory(Double.class, new DefaultValueFactory(Double.class));
      registerFactory(Float.class, new DefaultValueFactory(Float.class));
      registerFactory(Integer.class, new DefaultValueFactory(Integer.class));
      registerFactory(Long.class, new DefaultValueFactory(Long.class));
      registerFactory(Short.class, new DefaultValueFactory(Short.class));
      registerFactory(String.class, new DefaultValueFactory(String.class));
   }

   /**
    * Registers a <code>ValueFactory</code> for the provided <code>Class</code>.
    *
    * @param clazz <code>Class</code> of objects the <code>factory</code> is handling.
    * @param factory <code>ValueFactory</code> handling values of the provided <code>clazz</code>.
    */
   public static void registerFactory(Class clazz, ValueFactory factory) {
      String classname = clazz.getName();
      registerFactory(classname, factory);
   }

   /**
    * Registers a <code>ValueFactory</code> for the provided class.
    *
    * @param classname Qualified name of the class of objects the <code>factory</code> is handling.
    * @param factory <code>ValueFactory</code> handling values of classes with name <code>classname</code>.
    */
   public static void registerFactory(String classname, ValueFactory factory) {
      // The last registration for a name wins; registering again only logs a warning.
      if (factories.containsKey(classname)) {
         cat.warn("Parser for " + classname + " already registered, will overwrite");
      }
      factories.put(classname, factory);
   }

   /**
    * Parses a raw string into an object of the specified <code>Class</code>.
    *
    * @param str Raw string to parse.
    * @param clazz Result class.
    * @return Object of class <code>clazz</code> corresponding to <code>str</code>, or null if the
    * raw string could not be parsed.
    */
   public static Object parse(String str, Class clazz) {
      // A null class becomes a null classname, which makes parseWithException return str unparsed.
      String classname = null;
      if (clazz != null) {
         classname = clazz.getName();
      }
      Object result = ValParser.parse(str, classname);
      return result;
   }

   /**
    * Parses a raw string into an object of class specified with a qualified classname.
    *
    * @param str Raw string to parse.
    * @param classname Qualified name of the result class.
    * @return Object of class with qualified name <code>classname</code> corresponding to <code>str</code>, or null if the
    * raw string could not be parsed.
    */
   public static Object parse(String str, String classname) {
      // Every failure, including an unregistered class, comes back as null. Callers cannot tell it
      // apart from a factory that returned null.
      Object result = null;
      try {
         result = ValParser.parseWithException(str, classname);
      } catch (Exception e) {
         cat.warn("Failed parsing " + str + " as a " + classname, e);
      }
      return result;
   }

   /**
    * Parses a raw string into an object of the specified <code>Class</code>.
    * Raises an <code>Exception</code> if the raw string could not be parsed.
    *
    * @param str Raw string to parse.
    * @param clazz Result class.
    * @return Object of class <code>clazz</code> corresponding to <code>str</code>.
    * @throws Exception If unable to parse the raw string.
    */
   public static Object parseWithException(String str, Class clazz) throws Exception {
      // Unlike parse(String, Class), a null clazz throws NullPointerException here.
      return parseWithException(str, clazz.getName());
   }

   /**
    * Parses a raw string into an object of class specified with a qualified classname.
    *
    * @param str Raw string to parse.
    * @param classname Qualified name of the result class.
    * @return Object of class with qualified name <code>classname</code> corresponding to <code>str</code>.
    * @throws Exception If unable to parse the raw string or if no <code>ValueFactory</code> is registered
    * for <code>classname</code>.
    */
   public static Object parseWithException(String str, String classname) throws Exception {
      Object result = null;
      // Without a classname the raw string is returned as is, with a warning.
      if (classname != null) {
         ValueFactory factory = (ValueFactory) factories.get(classname);
         if (factory != null) {
            result = factory.parseValue(str);
         } else {
            throw new IllegalArgumentException("No factory registered for " + classname);
         }
      } else {
         cat.warn("Parsing of " + str + " skipped, no classname provided");
         result = str;
      }
      return result;
   }

}
