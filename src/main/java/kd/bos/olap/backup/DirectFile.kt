package kd.bos.olap.backup

/**
 * A file on this machine. For a backup, url names the directory to save into, and after the backup
 * the saved file; for a recovery, the file to upload.
 */
class DirectFile(var url: String)
