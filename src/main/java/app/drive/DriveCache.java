/*
 * An untyped HashMap with no added members; DriveSession keeps one static instance.
 */
package app.drive;

import java.util.HashMap;

public final class DriveCache extends HashMap
{
}
