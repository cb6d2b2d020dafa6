// Stand-in for the old vendor JVM's version query. This is not that JVM, so it answers as that JVM's
// absence would: dorlatro.PrivilegeManager.jvmVersion() then reports the running JVM's java.version.
package com.ms.util;

import java.util.Properties;

public class SystemVersionManager
{
	public static Properties getVMVersion()
	{
		throw new UnsupportedOperationException("not the vendor JVM");
	}
}
