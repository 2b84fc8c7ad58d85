/*
 * Extends a map entry with a value type and read/write access flags.
 */
package ins.framework.utils;

import java.util.Map;

public interface VEntry<K, V> extends Map.Entry<K, V>
{
    public Class getType();

    public boolean canRead();

    public boolean canWrite();
}
