// Stand-in for Fabric Loader's MappingResolver. The stand-in game runs in the intermediary
// namespace, so intermediary names map to themselves; other source namespaces are refused.
package net.fabricmc.loader.api;

public final class MappingResolver {
    private static final String RUNTIME_NAMESPACE = "intermediary";

    MappingResolver() {
    }

    public String mapClassName(String namespace, String className) {
        return checked(namespace, className);
    }

    public String mapMethodName(String namespace, String owner, String name, String descriptor) {
        return checked(namespace, name);
    }

    public String mapFieldName(String namespace, String owner, String name, String descriptor) {
        return checked(namespace, name);
    }

    private static String checked(String namespace, String name) {
        if (!RUNTIME_NAMESPACE.equals(namespace)) {
            throw new IllegalArgumentException("Unknown namespace: " + namespace);
        }
        return name;
    }
}
