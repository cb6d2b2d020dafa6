/*
 * Empty class in the dorlatro package, with no members.
 */
package dorlatro;

public class ConnectionAppletBeanInfo
{
}
