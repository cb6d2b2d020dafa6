/*
 * Single-method callback contract: takes an integer command and an argument, returns an object.
 */
package dorlatro.utilities;

public interface ClassConnection
{
	public Object doCommand(int command, Object param);
}
