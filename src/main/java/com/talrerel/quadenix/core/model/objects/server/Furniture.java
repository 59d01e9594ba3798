package com.talrerel.quadenix.core.model.objects.server;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A furniture of the catalogue. Two furniture are equal when their ids are.
 */
public class Furniture implements CategoryChild, Serializable {
    private final long id;
    private final String reference;
    private final String name;
    @Nullable
    private final String family;
    @Nullable
    private final String url;
    private final ShadeConfig shadeConfig;
    @Nullable
    private final Long dressingId;
    /** Whether its themes are offered in the configurator. */
    public final boolean displayThemes;
    private final List<FurnitureVariant> variants;
    @Nullable
    private FurnitureVariant currentVariant;

    public Furniture(long id, String reference, String name, @Nullable String family, @Nullable String url,
                     ShadeConfig shadeConfig, @Nullable Long dressingId, boolean displayThemes) {
        this(id, reference, name, family, url, shadeConfig, dressingId, displayThemes, Collections.emptyList());
    }

    public Furniture(long id, String reference, String name, @Nullable String family, @Nullable String url,
                     ShadeConfig shadeConfig, @Nullable Long dressingId, boolean displayThemes,
                     List<FurnitureVariant> variants) {
        this.id = id;
        this.reference = reference;
        this.name = name;
        this.family = family;
        this.url = url;
        this.shadeConfig = shadeConfig;
        this.dressingId = dressingId;
        this.displayThemes = displayThemes;
        this.variants = variants;
    }

    public long id() {
        return id;
    }

    public String reference() {
        return reference;
    }

    public String name() {
        return name;
    }

    public Optional<String> family() {
        return Optional.fromNullable(family);
    }

    /** Its web page. */
    public Optional<String> url() {
        return Optional.fromNullable(url);
    }

    public boolean hasUrl() {
        return url != null && !url.isEmpty();
    }

    public ShadeConfig shadeConfig() {
        return shadeConfig;
    }

    /** The dressing (set of shades) the furniture is dressed with, if any. */
    public Optional<Long> getDressingId() {
        return Optional.fromNullable(dressingId);
    }

    public boolean hasMultipleVariants() {
        return variants.size() > 1;
    }

    public List<FurnitureVariant> variants() {
        return variants;
    }

    /** The variant chosen, if any. */
    public Optional<FurnitureVariant> currentVariant() {
        return Optional.fromNullable(currentVariant);
    }

    public void setCurrentVariant(@Nullable FurnitureVariant variant) {
        currentVariant = variant;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Furniture && ((Furniture) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
