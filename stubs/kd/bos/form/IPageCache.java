package kd.bos.form;

/**
 * Stand-in for the host platform: the text values a page keeps between requests.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
