/*
 * Package-private holder of a compile-time verbose flag, set false.
 */
package dorlatro.nativecontrols;

class Statics
{
	static final boolean verbose = false;
}
