/*
 * Gives the document manager applet direct access to the local disk through the FileSystem
 * operations, mostly by wrapping single java.io.File calls. When running under the Netscape
 * browser, most methods first request universal file access and then perform one File operation.
 * Several methods report failure as null or false instead of throwing. getDrives combines the
 * drive roots it probes on the machine with the network share roots that addUnc has accepted, so a
 * share only appears there after a successful addUnc. Directory listing and parent lookup go
 * through FileUtilities, and listing uses the flag set by sortByExtension.
 */
package dorlatro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Utilities;

public class LocalFileSystem implements FileSystem
{
    
    // member variables
    private Vector m_unc = new Vector();
    private DocMgrApplet m_parent;
    /**
     * Passed to FileUtilities.getDirectory on every listing; it is false until sortByExtension is
     * called.
     */
    private boolean m_sortByExtension;
    
    
    public LocalFileSystem(DocMgrApplet parent)
    {
        m_parent = parent;
    }
    
    public void sortByExtension(boolean sort)
    {
        m_sortByExtension = sort;
    }
    
    /**
    *  This method is a no-op.
    */
    public void isDirty()
    {
    }
    
    
    public String[] getDrives()
    {
        String[] unc_drives = null;
        try
        {
            Vector v = new Vector();
            
            // The privilege must be granted before any File probe under Netscape; other browsers
            // skip this step.
            if (PrivilegeManager.netscapeBrowser())
                netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
            
            // Probes each letter from C to Z, so A and B are never listed. Where no lettered root
            // exists, the fallback below adds the single root built from the separator, for
            // example "/".
            for (char c = 'C'; c <= 'Z'; c++)
            {
                File f = new File(c+":"+File.separator);
                if (f.exists())
                    v.addElement(f.getAbsolutePath());
            }
            
            if (v.size() == 0)
            {
                File f = new File(File.separator);
                if (f.exists())
                    v.addElement(f.getAbsolutePath());
            }
            
            for (int i = 0; i < m_unc.size(); i++)
                v.addElement(m_unc.elementAt(i));
            
            // Returns null rather than an empty array when nothing was found, and also after an
            // exception has been passed to the handler.
            if (v.size() > 0)
            {
                unc_drives = new String[v.size()];
                v.copyInto(unc_drives);
            }
        }
        catch (Exception e)
        {
            Utilities.exceptionHandler(e);
        }
        return(unc_drives);
    }
    
    
    /**
    *@returns whether the file exists
    */
    public boolean exists(String path)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
        return(new File(path).exists());
    }
    
    
    /**
    *@returns true if the renaming succeeds; false if not
    */
    public boolean renameTo(String src,
                            String dest)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        // A failed rename gives false from File.renameTo, so callers must check the result.
        return(new File(src).renameTo(new File(dest)));
    }
    
    
    /**
    *  return a stream from which the contents of the file can be read
    */
    public InputStream openRead(String file)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
        // Any failure to open, such as a missing file, is swallowed and null is returned, so
        // callers must test for null before reading and should hand the stream back to closeRead.
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (Exception e)
        {
        }
        return(stream);
    }
    
    
    /**
    *@returns the parent directory of the "file" argument
    */
    public String getParent(String file)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
        return(FileUtilities.getParent(file));
    }
    
    
    public boolean copyTo(String from, String to)
    {
        return (false);
    }
    
    
    public Object[] getDirectory(String dir, boolean nav)
    {
        // The nav argument is ignored, and the second argument passed on is always true.
        return(FileUtilities.getDirectory(dir, true, m_sortByExtension));
    }
    
    
    public String addUnc(String s)
    {
        String result = null;
        
        // Only strings that begin with two backslashes are handled; null or any other input yields
        // null. Example: "\\Srv\Share\Docs\" becomes "\\srv\share\docs", the first backslash after
        // index 2 is at 5, the next at 11, and so vol is "\\srv\share".
        if (s != null && s.startsWith("\\\\"))
        {
            s = s.toLowerCase();
            s = s.endsWith("\\") ? s.substring(0, s.length()-1) : s;
            String vol = new String(s);
            int index = vol.indexOf("\\", 2);
            // With no backslash after the server name, as in "\\srv", nothing is recorded and null
            // is returned.
            if (index != -1)
            {
                index = vol.indexOf("\\", index+1);
                // When no third backslash exists, the whole string is already the share root.
                if (index != -1)
                    vol = vol.substring(0, index);
                
                File v = new File(vol);
                if (v.exists() && v.isDirectory())
                {
                    // The share is remembered only if it exists as a directory. The result is the
                    // full path when that is also a directory, otherwise just the share root.
                    if (m_unc.indexOf(vol) == -1)
                        m_unc.addElement(vol);
                    File f = new File(s);
                    if (f.exists() && f.isDirectory())
                        result = s;
                    else
                        result = vol;
                }
            }
        }
        return(result);
    }
    
    
    public void closeWrite(OutputStream stream)
    {
        try
        {
            // A failed close is ignored, and so is a null stream, because the NullPointerException
            // is caught as well.
            stream.close();
        }
        catch (Exception e)
        {
        }
    }
    
    
    public boolean isDirectory(String file)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        return(new File(file).isDirectory());
    }
    
    
    /**
    *@returns true if successful else false
    */
    public boolean mkdir(String dir)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        return(new File(dir).mkdir());
    }
    
    
    public String properties(String name,
                             boolean details)
    {
        // Returns null for a missing file. Short mode prefixes the size and modified lines with
        // Strings.PAD, while detailed mode adds the name and location first and an attribute line
        // at the end.
        String d = null;
        
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        File f = new File(name);
        if (!f.exists())
            return(d);
        
        if (!details)
            d = Strings.PAD;
        else
        {
            String s = f.getName();
            d = s + "\n\n";
            d += Strings.LOCATION + f.getParent() + "\n";
        }
        
        d += Strings.SIZE;
        if (!f.isDirectory())
            d += f.length() + " " + Strings.BYTES;
        else
        {
            String[] files = f.list();
            // File.list returns null when the directory cannot be read, and in that case
            // Strings.UNKNOWN is shown instead of a count.
            d += files == null ? Strings.UNKNOWN :
                    files.length + " " + Strings.ITEMS;
        }
        d += "\n";
        
        if (!details)
            d += Strings.PAD;
        
        d += Strings.MODIFIED +
                new Date(f.lastModified()).toString() + "\n";
        
        if (details)
        {
            d += Strings.ATTRIBUTES;
            if (f.canRead())
                d += Strings.READABLE;
            if (f.canWrite())
                d += Strings.WRITEABLE;
            if (f.isFile())
                d += Strings.NORMAL;
            
            d += "\n";
        }
        
        return(d);
    }
    
    
    /**
    *  return a stream into which data can be written
    */
    public OutputStream openWrite(String file)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
        FileOutputStream stream = null;
        try
        {
            // Opening an existing file this way truncates it. Any failure leaves the stream null.
            stream = new FileOutputStream(file);
        }
        catch (Exception e)
        {
        }
        return(stream);
    }
    
    
    public void closeRead(InputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
        }
    }
    
    
    /**
    *@returns an array of files that could not be deleted, null if all files
    *were deleted successfully
    */
    public String[] delete(String[] files)
    {
        int failures = 0;
        // The array has the same length as the input, and each failed name keeps its original
        // index while the other slots stay null. For example, ["a","b"] with "b" undeletable gives
        // [null,"b"]. The files argument itself must not be null.
        String[] failedFiles = new String[files.length];
        
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        for (int j = 0; j < files.length; j++)
        {
            // Null entries are skipped and are not counted as failures.
            if (files[j] == null)
                continue;
            if (!new File(files[j]).delete())
            {
                failedFiles[j] = files[j];
                failures++;
            }
        }
        
        if (failures == 0)
            failedFiles = null;
        
        return(failedFiles);
    }
    
    
    public long length(String file)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                        enablePrivilege("UniversalFileAccess");
        return(new File(file).length());
    }
    
    
    public String getPreviousDirectory(String dir)
    {
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.
                    enablePrivilege("UniversalFileAccess");
        // Returns the same result as getParent for the same path.
        return(FileUtilities.getParent(dir));
    }
    
}
