/*
 * Declares an empty public class with no members or supertype.
 */
package dorlatro;

public class ExtensionAppletBeanInfo {}
