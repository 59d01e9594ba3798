package com.talrerel.quadenix.core.model.objects.runtime;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.talrerel.quadenix.core.datalayer.DataLayer;
import com.talrerel.quadenix.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.quadenix.core.model.objects.server.Catalog;
import com.talrerel.quadenix.core.model.objects.server.Collection;
import com.talrerel.quadenix.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One furniture (or the room) of a project, as configured. Its instance id tells it apart within
 * the session; its id is the database one, once saved.
 */
public class Configuration implements Serializable {
    private static final AtomicLong LAST_INSTANCE_ID = new AtomicLong();

    private long instanceId = LAST_INSTANCE_ID.incrementAndGet();
    @Nullable
    private Long id;
    @Nullable
    private final Furniture furniture;
    @Nullable
    private final Catalog catalog;
    private final boolean room;
    private final boolean configurable;
    private final boolean inAppConfig;
    @Nullable
    private ParametricInformation parametricInformation;

    public Configuration(@Nullable Furniture furniture, @Nullable Catalog catalog, boolean room,
                         boolean configurable, boolean inAppConfig) {
        this.furniture = furniture;
        this.catalog = catalog;
        this.room = room;
        this.configurable = configurable;
        this.inAppConfig = inAppConfig;
    }

    public long instanceId() {
        return instanceId;
    }

    /** Gives the configuration a new instance id, as a new instance of the same configuration. */
    public void renewInstanceId() {
        instanceId = LAST_INSTANCE_ID.incrementAndGet();
    }

    @Nullable
    public Long getId() {
        return id;
    }

    public void setId(@Nullable Long id) {
        this.id = id;
    }

    public Furniture furniture() {
        return furniture;
    }

    public boolean hasFurniture() {
        return furniture != null;
    }

    public Catalog catalog() {
        return catalog;
    }

    public Catalog requireCatalog() {
        if (catalog == null) {
            throw new IllegalStateException("Configuration " + instanceId + " has no catalog");
        }
        return catalog;
    }

    public boolean isRoom() {
        return room;
    }

    public boolean isConfigurable() {
        return configurable && hasFurniture();
    }

    /** Whether it is configured inside the app rather than by the configurator's own screens. */
    public boolean useInAppConfig() {
        return inAppConfig;
    }

    /** Whether it has a model to show. */
    public boolean canBeDisplayed() {
        return hasFurniture();
    }

    /** Its prices. */
    public ConfigurationPrices prices() {
        return new ConfigurationPrices(this);
    }

    /** Whether its furniture belongs to a collection. */
    public boolean hasCollection() {
        return collection().isPresent();
    }

    /** Its furniture's collection, read from the catalogue; absent when the furniture has none. */
    public Optional<Collection> collection() {
        if (furniture == null || !furniture.collectionId().isPresent()) {
            return Optional.absent();
        }
        return Optional.fromNullable(DataLayer.collections().byId(furniture.collectionId().get()));
    }

    /** Whether the parametric steps chose its dimensions. */
    public boolean hasParametricInformation() {
        return parametricInformation != null;
    }

    /** What the parametric steps chose; null when hasParametricInformation is false. */
    public ParametricInformation parametricInformation() {
        return parametricInformation;
    }

    public void setParametricInformation(@Nullable ParametricInformation parametricInformation) {
        this.parametricInformation = parametricInformation;
    }

    /** A copy with the same instance id, id and parametric information. */
    public Configuration copy() {
        Configuration copy = new Configuration(furniture, catalog, room, configurable, inAppConfig);
        copy.instanceId = instanceId;
        copy.id = id;
        copy.parametricInformation = parametricInformation;
        return copy;
    }
}
