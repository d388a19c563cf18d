package collection;

import java.util.LinkedHashMap;

/**
 * String keys to strings or nested maps, kept in the order they were put, as Gson writes them.
 */
public class SimpleMap extends LinkedHashMap<String, Object>
{
}
