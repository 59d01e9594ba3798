package com.talrerel.quadenix.core.model.objects.runtime;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.talrerel.quadenix.core.model.interfaces.Modifiable;
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance;
import com.talrerel.quadenix.core.datalayer.DataLayer;
import com.talrerel.quadenix.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.quadenix.core.model.objects.server.Catalog;
import com.talrerel.quadenix.core.model.objects.server.Collection;
import com.talrerel.quadenix.core.model.objects.server.Furniture;
import com.talrerel.quadenix.core.model.objects.server.Accessory;
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation;
import com.talrerel.quadenix.core.model.objects.server.AssemblyTheme;
import com.talrerel.quadenix.core.model.objects.server.BasePart;
import com.talrerel.quadenix.core.model.objects.server.BaseTheme;
import com.talrerel.quadenix.core.model.objects.server.BaseTarget;
import com.talrerel.quadenix.core.model.objects.server.Shade;
import com.talrerel.quadenix.core.model.objects.server.Theme;
import com.talrerel.quadenix.core.model.objects.server.Zone;
import com.talrerel.quadenix.core.tools.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One furniture (or the room) of a project, as configured: its shades and accessories by the
 * instance they fill, its themes and its instances' states. Its instance id tells it apart within
 * the session; its id is the database one, once saved.
 */
public class Configuration implements Serializable {
    /** The instance id of the furniture itself, the parent of the parts placed directly on it. */
    public static final long FURNITURE_INSTANCE_ID = -1L;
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
    private final PartMap<Shade> shades = new PartMap<>();
    private final PartMap<Accessory> accessories = new PartMap<>();
    private final Map<Long, InstanceState> instanceStates = new HashMap<>();
    @Nullable
    private Theme theme;
    @Nullable
    private AssemblyTheme assemblyTheme;
    @Nullable
    private String schematicPhoto;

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

    /** Its shades, by the instance they fill. */
    public PartMap<Shade> shades() {
        return shades;
    }

    /** Its accessories, by the instance they fill. */
    public PartMap<Accessory> accessories() {
        return accessories;
    }

    public ThemeInstance<Theme> themeInstance() {
        return new ThemeInstance<>(theme, this);
    }

    public ThemeInstance<AssemblyTheme> assemblyThemeInstance() {
        return new ThemeInstance<>(assemblyTheme, this);
    }

    /** Chooses the theme of its shades (null: none). */
    public void setTheme(@Nullable Theme theme) {
        this.theme = theme;
    }

    /** The theme, of its shades or of its accessories, ends: its parts stay, as the configuration's own. */
    void endTheme(BaseTheme<?> ended) {
        if (ended.equals(theme)) {
            theme = null;
        } else if (ended.equals(assemblyTheme)) {
            assemblyTheme = null;
        }
    }

    /** The state of the instance (the furniture or an accessory), created on first use. */
    public InstanceState instanceState(long instanceId) {
        InstanceState state = instanceStates.get(instanceId);
        if (state == null) {
            state = new InstanceState();
            instanceStates.put(instanceId, state);
        }
        return state;
    }

    /** How far the shade is turned on its zone, in degrees. */
    public float rotationOffset(Shade shade) {
        Float offset = shade.getRotationOffset();
        return offset == null ? 0f : offset;
    }

    /** The accessory placed as this instance. */
    public Optional<Accessory> accessoryForInstanceId(long instanceId) {
        for (Accessory accessory : accessories.parts()) {
            if (accessory.relationship().id() == instanceId) {
                return Optional.of(accessory);
            }
        }
        return Optional.absent();
    }

    /** The accessories standing on this instance, in their order. */
    public List<Accessory> accessoriesOnParent(long parentId) {
        return partsOnParent(accessories, parentId);
    }

    /** The shades covering zones of this instance, in their order. */
    public List<Shade> shadesOnParent(long parentId) {
        return partsOnParent(shades, parentId);
    }

    public Optional<Accessory> accessoryOnParentAndLocation(long parentId, long locationId) {
        return Optional.fromNullable(partOn(accessories, parentId, locationId));
    }

    public Optional<Shade> shadeOnParentAndZone(long parentId, long zoneId) {
        return Optional.fromNullable(partOn(shades, parentId, zoneId));
    }

    private static <T extends BasePart<?>> List<T> partsOnParent(PartMap<T> parts, long parentId) {
        List<T> result = new ArrayList<>();
        for (T part : parts.parts()) {
            if (part.relationship().location().getParentId() == parentId) {
                result.add(part);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Nullable
    private static <T extends BasePart<?>> T partOn(PartMap<T> parts, long parentId, long targetId) {
        for (T part : parts.parts()) {
            if (part.relationship().location().getParentId() == parentId
                    && part.relationship().compatibility().getTargetId() == targetId) {
                return part;
            }
        }
        return null;
    }

    /**
     * The modifiable placed as this instance: an accessory, or the furniture for
     * {@link #FURNITURE_INSTANCE_ID} unless only accessories are asked for; null when none is.
     */
    @Nullable
    public Modifiable modifiableForInstanceId(long instanceId, boolean accessoriesOnly) {
        if (instanceId == FURNITURE_INSTANCE_ID) {
            return accessoriesOnly ? null : furniture;
        }
        return accessoryForInstanceId(instanceId).orNull();
    }

    /** The target of this type that the instance fills, on its parent; null when unknown. */
    @Nullable
    public BaseTarget targetForInstance(PartInstance instance, Modifiable.ModifiableType type) {
        Modifiable parent = modifiableForInstanceId(instance.location().getParentId(), false);
        return parent == null ? null : parent.<BaseTarget>targets(type).get(instance.compatibility().getTargetId());
    }

    /** The accessory locations of the furniture and its accessories, each with its holder's instance id. */
    public List<Pair<Long, AssemblyLocation>> locationsAndParentIds() {
        return targetsAndParentIds(Modifiable.ModifiableType.ACCESSORIES);
    }

    /** The shade zones of the furniture and its accessories, each with its holder's instance id. */
    public List<Pair<Long, Zone>> zonesAndParentIds() {
        return targetsAndParentIds(Modifiable.ModifiableType.SHADES);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseTarget> List<Pair<Long, T>> targetsAndParentIds(Modifiable.ModifiableType type) {
        List<Pair<Long, T>> result = new ArrayList<>();
        if (furniture != null) {
            for (BaseTarget target : furniture.<BaseTarget>targets(type).values()) {
                result.add(new Pair<>(FURNITURE_INSTANCE_ID, (T) target));
            }
        }
        for (Accessory accessory : accessories.parts()) {
            for (BaseTarget target : accessory.<BaseTarget>targets(type).values()) {
                result.add(new Pair<>(accessory.idAsParent(), (T) target));
            }
        }
        return result;
    }

    /** Its name: its furniture's; "" without furniture. */
    public String name() {
        return furniture == null ? "" : furniture.name();
    }

    /** Its reference: its furniture's; "" without furniture. */
    public String reference() {
        return furniture == null ? "" : furniture.reference();
    }

    /**
     * Its price before its catalogue's coefficient: its furniture's, then its shades' and its
     * accessories', or instead of either the price of its theme when that has one.
     */
    public BigDecimal price() {
        BigDecimal price = furniture == null ? BigDecimal.ZERO : furniture.price().or(BigDecimal.ZERO);
        price = price.add(themeInstance().hasThemeWithPrice() ? theme.price() : sumOf(shades, false));
        return price.add(assemblyThemeInstance().hasThemeWithPrice() ? assemblyTheme.price() : sumOf(accessories, false));
    }

    /** Its ecotax: its furniture's and its parts'. */
    public BigDecimal ecotax() {
        BigDecimal ecotax = furniture == null ? BigDecimal.ZERO : furniture.ecotax().or(BigDecimal.ZERO);
        return ecotax.add(sumOf(shades, true)).add(sumOf(accessories, true));
    }

    private static BigDecimal sumOf(PartMap<?> parts, boolean ecotax) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BasePart<?> part : parts.parts()) {
            sum = sum.add(ecotax ? part.ecotax() : part.price());
        }
        return sum;
    }

    /**
     * Whether its prices are shown: it needs a catalogue, and its furniture or, with
     * {@code withParts}, one of its parts or themes must have a price.
     */
    public boolean displayPrice(boolean withParts) {
        if (catalog == null) {
            return false;
        }
        if (furniture != null && furniture.price().isPresent()) {
            return true;
        }
        if (!withParts) {
            return false;
        }
        if (themeInstance().hasThemeWithPrice() || assemblyThemeInstance().hasThemeWithPrice()) {
            return true;
        }
        for (BasePart<?> part : Iterables.concat(shades.parts(), accessories.parts())) {
            if (part.hasPrice()) {
                return true;
            }
        }
        return false;
    }

    public boolean displayPrice() {
        return displayPrice(false);
    }

    /** Its furniture's main photo, if any. */
    public Optional<String> mainPhoto() {
        return furniture == null ? Optional.absent() : furniture.mainPhoto();
    }

    /** The schematic drawing of its parts, once made. */
    public Optional<String> schematicPhoto() {
        return Optional.fromNullable(schematicPhoto);
    }

    public void setSchematicPhoto(@Nullable String schematicPhoto) {
        this.schematicPhoto = schematicPhoto;
    }

    /**
     * Whether the other is configured the same: same furniture and variant, parametric choice,
     * themes, and the same parts at the same instances.
     */
    public boolean isSimilarTo(Configuration other) {
        return Objects.equals(furniture, other.furniture)
                && (furniture == null || Objects.equals(furniture.currentVariant(), other.furniture.currentVariant()))
                && Objects.equals(parametricInformation, other.parametricInformation)
                && Objects.equals(theme, other.theme) && Objects.equals(assemblyTheme, other.assemblyTheme)
                && partIds(shades).equals(partIds(other.shades)) && partIds(accessories).equals(partIds(other.accessories));
    }

    private static Map<PartInstance, Long> partIds(PartMap<?> parts) {
        Map<PartInstance, Long> ids = new HashMap<>();
        for (Map.Entry<PartInstance, ? extends BasePart<?>> entry : parts.entrySet()) {
            ids.put(entry.getKey(), entry.getValue().id());
        }
        return ids;
    }

    /** A copy with the same instance id, id, parametric information and themes, and a copy of each part placed in it. */
    public Configuration copy() {
        Configuration copy = new Configuration(furniture, catalog, room, configurable, inAppConfig);
        copy.instanceId = instanceId;
        copy.id = id;
        copy.parametricInformation = parametricInformation;
        for (Shade shade : shades.parts()) {
            copy.placeCopy(shade, copy.shades);
        }
        for (Accessory accessory : accessories.parts()) {
            copy.placeCopy(accessory, copy.accessories);
        }
        copy.theme = theme;
        copy.assemblyTheme = assemblyTheme;
        copy.schematicPhoto = schematicPhoto;
        return copy;
    }

    /** A copy of the part, placed in this configuration where the part is in its own. */
    @SuppressWarnings("unchecked")
    private <T extends BaseTarget, P extends BasePart<T>> void placeCopy(P part, PartMap<P> parts) {
        P placed = (P) part.copyToPlace();
        placed.place(this, part.relationship(), part.parentTarget().orNull());
        parts.put(placed);
    }
}
