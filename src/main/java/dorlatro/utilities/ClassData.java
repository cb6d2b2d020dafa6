/*
 * Package-private record pairing a name with a ClassConnection, fields set directly.
 */
package dorlatro.utilities;

class ClassData
{
	String name;
	ClassConnection conn;
};
