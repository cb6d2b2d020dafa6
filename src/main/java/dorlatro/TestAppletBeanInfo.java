/*
 * Declares an empty class in the dorlatro package with no members.
 */
package dorlatro;

public class TestAppletBeanInfo {}
