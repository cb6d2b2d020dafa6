package dorlatro;

import java.io.File;

import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

/** extends File to add no-delete for URLs */
public class xFile extends File {
    private String m_path;  // non-null for deleteable stored files
    private Integer m_delete = new Integer(3);  // reused command data
    
    /** construction with directory discards URLs */
    public xFile(String directory, String path) {
        // The underlying path always ends in xDorlatro.file; a URL directory is replaced by the
        // file-system root.
        super(
            (Utilities.needUrl(directory)) ?
                (File.separator + "xDorlatro.file") :
                (directory + "xDorlatro.file")
        );
        m_path = path;  // must be available to delete temporary file
    }
    
    /**
     * Returns the path given at construction, not the File's own path.
     */
    public String getPath() {
        return m_path;
    }
    
    /** the placeholder stays empty (File.length would check the null path of a new recording) */
    public long length() {
        return 0;
    }

    /** requests file deletion from the connection manager */
    public boolean delete() {
        // Nothing on the local disk is deleted; the request goes to the connection manager. True
        // is returned even when no request is sent.
        if (m_path != null) {  // do not try to delete URLs
            ClassRegistry.doCommand("ConnectionManager", 136,  m_delete);
        }
        return true;
    }
}
