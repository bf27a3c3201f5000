package strings;

/**
 * Path keys: folder caches key files by folderPath + name with nothing between them.
 */
public final class PathUtils {
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
