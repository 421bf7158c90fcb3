/*
 * Keeps a fota_archive folder inside the cache directory it is given and creates that folder on
 * construction. It can also delete a directory tree named by a parent path and a child name.
 */
package fota;

import java.io.File;

public class FotaArchive {
    public String archiveDir;

    public FotaArchive(File cacheDir) {
        this.archiveDir = cacheDir + "/fota_archive/";
        File dir = new File(archiveDir);
        dir.setExecutable(true);
        dir.setReadable(true);
        dir.setWritable(true);
        if (!dir.exists()) {
            // mkdir creates only the last level, so it relies on the cache directory already
            // existing.
            dir.mkdir();
        }
    }

    /**
     * Acts only when the target exists and is a directory. Non-empty child folders are handled by
     * recursion, while files and empty folders are deleted directly. The target folder is removed
     * last. Example: a/x.zip and a/b/y.zip delete x.zip, then y.zip and b, then a.
     */
    public final void deleteRecursive(final String parentPath, String fileOrDirectory) {
        File fileDel = new File(parentPath, fileOrDirectory);
        if (fileDel.exists() && fileDel.isDirectory()) {
            final File[] files = fileDel.listFiles();
            for (File child : files) {
                if (child.isDirectory() && child.listFiles() != null
                        && child.listFiles().length > 0) {
                    deleteRecursive(child.getParent(), child.getName());
                } else {
                    child.delete();
                }
            }
            fileDel.delete();
        }
    }

    public interface ArchiveCallback extends FotaManager.FotaStepCallback {}
}
