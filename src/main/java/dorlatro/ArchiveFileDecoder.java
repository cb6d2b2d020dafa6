package dorlatro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Utilities;

/**
 * Reads the version and dll order text from a zip archive, or extracts its "download" entries,
 * adding the written paths to the shared vectors.
 */
public class ArchiveFileDecoder
{
  /* extracts the "download" entries of the archive, writing them only if decode is set */
  public boolean getDownload(String file, String path,boolean decode)
  {
    return(extract(file,path,false,decode));
  }

  /* privates */
  private ByteArrayOutputStream m_version=null;

  private ByteArrayOutputStream m_dllOrder=null;
  private Vector m_dlls;
  private Vector m_files;
  private String m_classDir = null;
  private String m_classPath = null;
  private String m_pathSeparator = null;
  private String m_fileSeparator=null;
  private boolean m_preloadClasses;
  private boolean m_verbose;

  /* methods */

  public ArchiveFileDecoder(boolean verbose,
			    Vector files,
			    Vector dlls,
			    String subDir)
  {
    /* save params */
    m_verbose = verbose;
    m_files = files;
    m_dlls = dlls;

    /* get class path */
    if (PrivilegeManager.netscapeBrowser())
      netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");
    m_classPath = System.getProperty("java.class.path");
    m_pathSeparator = System.getProperty("path.separator");
    m_fileSeparator = System.getProperty("file.separator");

    // Must come after the class path and separators are read, since getClassPath splits the class
    // path with them.
    m_classDir = getClassPath();

    /* get decode mode */
    m_preloadClasses = PrivilegeManager.netscapeBrowser();

    /* insure class directory exists */
    if (PrivilegeManager.netscapeBrowser())
      netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
    // Relies on m_classDir ending in the file separator, which getClassPath ensures.
    String path = new String(m_classDir+"dorlatro"+m_fileSeparator+subDir);
    File dir = new File(path);
    if (!dir.exists() && m_preloadClasses)
      dir.mkdirs();
    /* new class directory for .class files */
    m_classDir = new String(path+m_fileSeparator);
  }

  public String getDllOrder(String file, String path)
  {
    String dlls = null;
    // The archive is scanned only while m_dllOrder is still null; returns null when there is no
    // dllorder entry or the archive cannot be read.
    if (m_dllOrder != null ||
	(extract(file,path,true,false) && m_dllOrder != null))
    {
      dlls = m_dllOrder.toString();
    }
    if (m_verbose)
    {
      System.out.println(new StringBuffer().append("dllOrder:").append(dlls).toString());
    }
    return dlls;
  }

  public String getVersion(String file, String path)
  {
    // Kept when no version entry is found or the archive cannot be read.
    String ver = "???";
    if (m_version != null ||
	(extract(file,path,true,false) && m_version != null))
    {
      ver = m_version.toString().trim();
    }
    if (m_verbose)
    {
      System.out.println(new StringBuffer().append("version:").append(ver).toString());
     }
    return ver;
  }

  /* reads the version string and dll order from the archive, or extracts
     its "download" entries to disk; returns false if the archive could not be read */
  private boolean extract(String file,
			  String path,
			  boolean getVersion,
			  boolean doWrite)
  {
    boolean status = false;
    try
    {
      /* enable file access on Netscape */
      if (PrivilegeManager.netscapeBrowser())
	netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
      /* make directory */
      File fp = new File(path);
      if (!fp.exists())
	fp.mkdirs();
      /* alloc buffer */
      int len;
      byte[] buf = new byte[4096];
      /* open zip stream */
      ZipFile zf = new ZipFile(file);
      /* decode each entry */
      for (Enumeration e = zf.entries(); e.hasMoreElements(); )
      {
	/* get next entry */
	ZipEntry zentry = (ZipEntry) e.nextElement();
	/* ignore diretories */
	if (zentry.isDirectory())
	  continue;
	/* get output stream if we can */
	ByteArrayOutputStream os = null;
	String zname = zentry.getName();
	// In version mode only the first "version" and "dllorder" entries are read, and download
	// entries are skipped too.
	if (getVersion || zname.startsWith("download"))
	{
	  if (getVersion)
	  {
	    /* look for version */
	    if (m_version == null && zname.equalsIgnoreCase("version"))
	    {
	      os = new ByteArrayOutputStream();
	      m_version = os;
	    }
	    /* look for dllOrder */
	    else if (m_dllOrder == null && zname.equalsIgnoreCase("dllorder"))
	    {
	      os = new ByteArrayOutputStream();
	      m_dllOrder = os;
	    }
	    else
	      continue;
	  }
	}
	else
	  continue;
	/* read file from zip stream */
	InputStream ris = zf.getInputStream(zentry);
	/* decode directly into output stream */
	if (os != null)
	{
	  while ((len = ris.read(buf)) != -1)
	    os.write(buf,0,len);
	  ris.close();
	  // Entries read into memory are never written to disk or added to the file lists.
	  continue;
	}
	/* ignore .class files in applet mode */
	boolean classFile = zname.endsWith(".class");
	boolean dllFile = (!classFile && zname.endsWith(".dll"));
	/* strip off drive and/or path name from name */
	String ent_path = new String(((classFile)?(m_classDir+FileUtilities.parseFileName(zname)):(path+FileUtilities.parseFileName(zname))));
	// Class files are written only when preloading under Netscape; all entries are still listed
	// even when doWrite is false.
	if ((!classFile || m_preloadClasses) && doWrite)
	{
	  /* create file on local disk */
	  File outFile = new File(ent_path);
	  /* verbose? */
	  if (m_verbose)
	    System.out.println(zname+" -> "+ent_path);
	  /* write file to local disk */
	  try
	  {
	    FileOutputStream fos = new FileOutputStream(outFile);
	    while ((len = ris.read(buf)) != -1)
	      fos.write(buf,0,len);
	    fos.close();
	  }
	  catch (Exception ex)
	  {
	    Utilities.exceptionHandler(ex);
	  }
	}
	ris.close();
	if (dllFile)
	  m_dlls.insertElementAt(ent_path,0);
	m_files.addElement(ent_path);
      }
      zf.close();
      // Still true when single entries failed to write; those errors are only reported.
      status = true;
    }
    catch (Exception ex)
    {
      Utilities.exceptionHandler(ex);
    }
    return status;
  }

  /* archive file extension */
    public String getExtension(){
	return ".jar";
    }

    private String getClassPath() {
	boolean gotIt = false;
	String sTemp = null;
	String sCmp = new StringBuffer().append("java").append(m_fileSeparator).append("classes").toString();
	for (StringTokenizer st = new StringTokenizer(m_classPath,m_pathSeparator); st.hasMoreElements() && !gotIt; ){
	  sTemp = st.nextToken();
	  gotIt = sTemp.endsWith(sCmp);
	}
	if (!gotIt){
	  // Used when no class path entry ends in java<sep>classes, e.g. "java/classes".
	  sTemp = (String)ClassRegistry.doCommand("ConnectionManager",133,null,true);
	}
	// A trailing separator lets callers append names directly.
	if (!sTemp.endsWith(m_fileSeparator)) sTemp += m_fileSeparator;

	return(sTemp);
    }
}
