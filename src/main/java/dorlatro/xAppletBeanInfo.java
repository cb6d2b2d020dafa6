/*
 * Empty class with no bean descriptors or members defined.
 */
package dorlatro;

public class xAppletBeanInfo {
}
