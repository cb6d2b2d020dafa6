// Stand-in for the old Netscape browser's privilege call. The program reaches it only inside that
// browser (PrivilegeManager.netscapeBrowser()), which cannot be had here; outside it nothing calls it.
package netscape.security;

public class PrivilegeManager
{
	public static void enablePrivilege(String target)
	{
	}
}
