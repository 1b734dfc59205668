/*
 * Value object for a model configuration name. Equality and hash code depend only on the name, so
 * a set of configurations keeps each name once, and two null names count as equal.
 */
package de.vw.exam.client.report.datamodel.util;

import java.util.Objects;

/**
 * A model configuration a report or test was run with, as recorded in its "ModelConfiguration"
 * metadata category.
 */
public class ModelConfig {

    private final String name;

    /**
     * @param name the configuration name
     */
    public ModelConfig(String name) {
        this.name = name;
    }

    /**
     * @return the configuration name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelConfig && Objects.equals(name, ((ModelConfig) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
