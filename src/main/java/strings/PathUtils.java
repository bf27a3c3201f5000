/*
 * Builds keys by plain concatenation, so folderPath must end in its own separator: saves/ and
 * slot1 give saves/slot1, while saves and slot1 give savesslot1.
 */
package strings;

/**
 * Path keys: folder caches key files by folderPath + name with nothing between them.
 */
public final class PathUtils {
    public static String concat(StringBuilder sb, String prefix, String suffix) {
        return sb.append(prefix).append(suffix).toString();
    }

    public static String join(String folderPath, String name) {
        return folderPath + name;
    }
}
