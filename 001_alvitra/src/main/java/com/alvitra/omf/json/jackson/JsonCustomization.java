package com.alvitra.omf.json.jackson;

import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;

import java.util.EnumSet;
import java.util.Map;

/**
 * Settings that override those of a JSON serializer: notation, notation levels and pretty
 * printing. A setting left null keeps the serializer's own.
 * <p>
 * The text form is the one of format parameters, for example
 * "notation=type;level=root_element,complex_objects;prettyprint=true".
 */
public class JsonCustomization {

    private static final String NOTATION = "notation";
    private static final String LEVEL = "level";
    private static final String PRETTY_PRINT = "prettyprint";

    private final JsonNotation notation;
    private final EnumSet<JsonNotationLevel> notationLevel;
    private final Boolean prettyPrint;

    private JsonCustomization(Builder builder) {
        this.notation = builder.notation;
        this.notationLevel = builder.notationLevel != null ? EnumSet.copyOf(builder.notationLevel) : null;
        this.prettyPrint = builder.prettyPrint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public JsonNotation getNotation() {
        return notation;
    }

    public EnumSet<JsonNotationLevel> getNotationLevel() {
        return notationLevel != null ? EnumSet.copyOf(notationLevel) : null;
    }

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    public static class Builder {

        private JsonNotation notation;
        private EnumSet<JsonNotationLevel> notationLevel;
        private Boolean prettyPrint;

        /**
         * Takes every setting of another customization.
         */
        public Builder from(JsonCustomization customization) {
            this.notation = customization.notation;
            this.notationLevel = customization.getNotationLevel();
            this.prettyPrint = customization.prettyPrint;
            return this;
        }

        /**
         * Takes the settings named "notation", "level" (levels separated by commas) and
         * "prettyprint", case-insensitively; other names and null values are passed over. An
         * unknown notation or level throws IllegalArgumentException.
         */
        public Builder fromMap(Map<String, ?> parameters) {
            if (parameters == null) {
                return this;
            }
            for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
                if (parameter.getKey() == null || parameter.getValue() == null) {
                    continue;
                }
                String value = parameter.getValue().toString().trim();
                if (NOTATION.equalsIgnoreCase(parameter.getKey())) {
                    setNotation(JsonNotation.valueOf(value.toUpperCase()));
                } else if (LEVEL.equalsIgnoreCase(parameter.getKey())) {
                    this.notationLevel = EnumSet.noneOf(JsonNotationLevel.class);
                    for (String level : value.split(",")) {
                        addNotationLevel(JsonNotationLevel.valueOf(level.trim().toUpperCase()));
                    }
                } else if (PRETTY_PRINT.equalsIgnoreCase(parameter.getKey())) {
                    setPrettyPrint(Boolean.parseBoolean(value));
                }
            }
            return this;
        }

        /**
         * Takes the settings of a parameter text such as "notation=type;level=none".
         */
        public Builder fromString(String parameters) {
            return fromMap(FormatAndMimeTypes.splitParameters(parameters));
        }

        /**
         * Null leaves the serializer's notation.
         */
        public Builder setNotation(JsonNotation notation) {
            this.notation = notation;
            return this;
        }

        public Builder addNotationLevel(JsonNotationLevel level) {
            if (this.notationLevel == null) {
                this.notationLevel = EnumSet.noneOf(JsonNotationLevel.class);
            }
            this.notationLevel.add(level);
            return this;
        }

        public Builder setPrettyPrint(boolean prettyPrint) {
            this.prettyPrint = prettyPrint;
            return this;
        }

        public JsonCustomization build() {
            return new JsonCustomization(this);
        }
    }
}
