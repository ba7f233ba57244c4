import java.util.Vector;

/**
 * String helpers for FilePicker: the MIME type of a file name, and the segments of a path.
 */
public final class FileUtil {
    
    private FileUtil() {
    }
    
    /**
     * Returns the MIME type for the extension of the given file name, whatever its case, or null
     * for an unknown extension, which leaves the type to the player.
     */
    public static String getMimeType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".au")) return "audio/basic";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mid") || name.endsWith(".midi")) return "audio/midi";
        return null;
    }
    
    /**
     * Returns every segment of s between delimiters, empty ones kept: split("/c/musik/", "/")
     * gives "", "c", "musik", "".
     */
    public static String[] split(String s, String delimiter) {
        Vector segments = new Vector();
        int start = 0, end;
        while ((end = s.indexOf(delimiter, start)) != -1) {
            segments.addElement(s.substring(start, end));
            start = end + delimiter.length();
        }
        segments.addElement(s.substring(start));
        String[] result = new String[segments.size()];
        segments.copyInto(result);
        return result;
    }
}
