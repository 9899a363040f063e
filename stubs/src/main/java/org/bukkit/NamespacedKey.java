// Stand-in for the Paper API.
package org.bukkit;

/**
 * Unlike Paper, which checks key and namespace characters, this accepts any strings.
 */
public record NamespacedKey(String namespace, String key) {
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
