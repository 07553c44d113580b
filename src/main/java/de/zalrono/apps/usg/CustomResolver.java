package de.zalrono.apps.usg;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Implements a yaml resolver, which keeps plain scalars as strings. Booleans, integers, floats
 * and timestamps are not resolved, so values load as {@link String} and are written back as they
 * stood, without quotes. Null values and merge keys are resolved as by the default resolver.
 */
public class CustomResolver extends Resolver {

    /**
     * Registers only the implicit resolvers for merge keys, null values and yaml tags.
     */
    @Override
    protected void addImplicitResolvers() {
        addImplicitResolver(Tag.MERGE, MERGE, "<", 10);
        addImplicitResolver(Tag.NULL, NULL, "~nN\0", 10);
        addImplicitResolver(Tag.NULL, EMPTY, null, 10);
        addImplicitResolver(Tag.YAML, YAML, "!&*", 10);
    }
}
