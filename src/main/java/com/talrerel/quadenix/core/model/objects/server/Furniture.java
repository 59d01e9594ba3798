package com.talrerel.quadenix.core.model.objects.server;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig;
import com.talrerel.quadenix.core.model.interfaces.Modifiable;
import com.talrerel.quadenix.core.model.utils.PriceUtils;
import com.talrerel.quadenix.core.tools.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.files.DocumentUrls;

/**
 * A furniture of the catalogue. Two furniture are equal when their ids are; they sort by name, then
 * id. As the root of its configurations' parts, it holds the targets of its dressing and assembly.
 */
public class Furniture implements CategoryChild, Modifiable, Comparable<Furniture>, Serializable {
    /** The units of its measures. */
    private static final String MILLIMETRES = "mm";
    private static final String CUBIC_METRES = "m³";
    private static final String KILOGRAMS = "kg";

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
    /** Whether the datasheet offers to add it to the cart. */
    public final boolean canBeAddedToCart;
    private final List<FurnitureVariant> variants;
    private final FurnitureDetails details;
    @Nullable
    private FurnitureVariant currentVariant;
    private final Map<ModifiableType, Map<Long, BaseTarget>> targets = new EnumMap<>(ModifiableType.class);

    public Furniture(long id, String reference, String name, @Nullable String family, @Nullable String url,
                     ShadeConfig shadeConfig, @Nullable Long dressingId, boolean displayThemes) {
        this(id, reference, name, family, url, shadeConfig, dressingId, displayThemes, Collections.emptyList());
    }

    public Furniture(long id, String reference, String name, @Nullable String family, @Nullable String url,
                     ShadeConfig shadeConfig, @Nullable Long dressingId, boolean displayThemes,
                     List<FurnitureVariant> variants) {
        this(id, reference, name, family, url, shadeConfig, dressingId, displayThemes, variants, new FurnitureDetails());
    }

    public Furniture(long id, String reference, String name, @Nullable String family, @Nullable String url,
                     ShadeConfig shadeConfig, @Nullable Long dressingId, boolean displayThemes,
                     List<FurnitureVariant> variants, FurnitureDetails details) {
        this.id = id;
        this.reference = reference;
        this.name = name;
        this.family = family;
        this.url = url;
        this.shadeConfig = shadeConfig;
        this.dressingId = dressingId;
        this.displayThemes = displayThemes;
        this.variants = variants;
        this.details = details;
        this.canBeAddedToCart = details.getCanBeAddedToCart();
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

    public void setCurrentVariant(Optional<FurnitureVariant> variant) {
        currentVariant = variant.orNull();
    }

    /** Whether it is a room, which holds furniture. */
    public boolean isRoom() {
        return details.isRoom();
    }

    /** Its catalogue; null when it is not among the loaded catalogues. */
    public Catalog catalog() {
        return details.getCatalog();
    }

    /** The id of the collection it belongs to, if any. */
    public Optional<Long> collectionId() {
        return Optional.fromNullable(details.getCollectionId());
    }

    /** Whether it can be shown in 3D. */
    public boolean isDisplayable() {
        return details.getDisplayable();
    }

    /** Its price, before its catalogue's coefficient, if it has one. */
    public Optional<BigDecimal> price() {
        return Optional.fromNullable(details.getPrice());
    }

    /** Its ecotax, before its catalogue's coefficient, if it has one. */
    public Optional<BigDecimal> ecotax() {
        return Optional.fromNullable(details.getEcotax());
    }

    /** Whether it has a width (X). Each measure below is present when positive. */
    public boolean hasX() {
        return isPositive(details.getWidth());
    }

    /** Its width in millimetres, such as "2100 mm", or "2100" without the unit; "" without one. */
    public String getXAsString(boolean withUnit) {
        return measure(details.getWidth(), withUnit, MILLIMETRES);
    }

    /** Whether it has a height (Y). */
    public boolean hasY() {
        return isPositive(details.getHeight());
    }

    /** Its height in millimetres, as getXAsString writes it. */
    public String getYAsString(boolean withUnit) {
        return measure(details.getHeight(), withUnit, MILLIMETRES);
    }

    /** Whether it has a depth (Z). */
    public boolean hasZ() {
        return isPositive(details.getDepth());
    }

    /** Its depth in millimetres, as getXAsString writes it. */
    public String getZAsString(boolean withUnit) {
        return measure(details.getDepth(), withUnit, MILLIMETRES);
    }

    public boolean hasDiameter() {
        return isPositive(details.getDiameter());
    }

    /** Its diameter in millimetres, as getXAsString writes it. */
    public String diameterAsString(boolean withUnit) {
        return measure(details.getDiameter(), withUnit, MILLIMETRES);
    }

    public boolean hasVolume() {
        return isPositive(details.getVolume());
    }

    /** Its volume in cubic metres, such as "1.2 m³", or "1.2" without the unit. */
    public String volumeAsString(boolean withUnit) {
        return measure(details.getVolume(), withUnit, CUBIC_METRES);
    }

    public boolean hasWeight() {
        return isPositive(details.getWeight());
    }

    /** Its weight in kilograms with the unit, such as "58 kg". */
    public String weightAsStringWithUnit() {
        return measure(details.getWeight(), true, KILOGRAMS);
    }

    public boolean hasMaxLoad() {
        return isPositive(details.getMaxLoad());
    }

    /** The most it bears, in kilograms, such as "300 kg", or "300" without the unit. */
    public String maxLoadAsString(boolean withUnit) {
        return measure(details.getMaxLoad(), withUnit, KILOGRAMS);
    }

    public boolean hasSymbols() {
        return symbols().isPresent();
    }

    /** Its symbols: glyphs drawn with its catalogue's symbols font. */
    public Optional<String> symbols() {
        return text(details.getSymbols());
    }

    public boolean hasSize() {
        return size().isPresent();
    }

    /** Its size as the catalogue names it, such as "Large". */
    public Optional<String> size() {
        return text(details.getSize());
    }

    public boolean hasColors() {
        return colors().isPresent();
    }

    public Optional<String> colors() {
        return text(details.getColors());
    }

    public boolean hasMaterials() {
        return materials().isPresent();
    }

    public Optional<String> materials() {
        return text(details.getMaterials());
    }

    public boolean hasParcelCount() {
        return parcelCount() > 0;
    }

    /** How many parcels it is delivered in; 0 when unknown. */
    public int parcelCount() {
        Integer count = details.getParcelCount();
        return count == null ? 0 : count;
    }

    public Optional<String> description() {
        return text(details.getDescription());
    }

    /** Its dynamic fields, in the catalogue's row order: a new list on each call, to be sorted by the caller. */
    public List<DynamicField> dynamicFields() {
        return new ArrayList<>(details.getDynamicFields());
    }

    /**
     * How many detail rows its datasheet shows: its reference when not empty, each measure and
     * text it has (X, Z, Y, diameter, volume, weight, max load, symbols, size, colors, materials,
     * parcel count), and its dynamic fields.
     */
    public int detailsCount() {
        boolean[] present = {
                !reference.isEmpty(), hasX(), hasZ(), hasY(), hasDiameter(), hasVolume(), hasWeight(), hasMaxLoad(),
                hasSymbols(), hasSize(), hasColors(), hasMaterials(), hasParcelCount()
        };
        int count = details.getDynamicFields().size();
        for (boolean each : present) {
            if (each) {
                count++;
            }
        }
        return count;
    }

    /** Its photos, by position. */
    public List<Photo> albumPhotos() {
        return details.getAlbumPhotos();
    }

    /** Its first photo as Glide loads it: the local file's path once downloaded, else the URL; absent without photos. */
    public Optional<String> mainPhoto() {
        List<Photo> photos = details.getAlbumPhotos();
        return photos.isEmpty() ? Optional.absent() : Optional.of(DocumentUrls.INSTANCE.filePathOrUrl(photos.get(0).asDocument()));
    }

    private static boolean isPositive(@Nullable Double value) {
        return value != null && value > 0;
    }

    /** The value without trailing zeros, such as "2100" or "1.2", then the unit if asked; "" without a value. */
    private static String measure(@Nullable Double value, boolean withUnit, String unit) {
        if (value == null) {
            return "";
        }
        String number = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return withUnit ? number + " " + unit : number;
    }

    private static Optional<String> text(@Nullable String value) {
        return Optional.fromNullable(Strings.emptyToNull(value));
    }

    /** The assembly (set of accessory locations) the furniture is built with, if any. */
    public Optional<Long> assemblyId() {
        return Optional.fromNullable(details.getAssemblyId());
    }

    /** How its accessories are placed: on the locations of its assembly (the new system), else by name. */
    public AccessoryConfig accessoryConfig() {
        return new AccessoryConfig(assemblyId().isPresent());
    }

    /** The shade category its shade choosers open on, when none of its shades picks one. */
    public Optional<Long> defaultShadeCategoryId() {
        return Optional.fromNullable(details.getDefaultShadeCategoryId());
    }

    public static final class AccessoryConfig {
        public final boolean useNewSystem;

        AccessoryConfig(boolean useNewSystem) {
            this.useNewSystem = useNewSystem;
        }
    }

    /** Whether it is built of accessories placed side by side. */
    public boolean isModular() {
        return details.isModular();
    }

    public Optional<String> shortDescription() {
        return text(details.getShortDescription());
    }

    /** The variants it can be chosen in. */
    public List<FurnitureVariant> availableVariants() {
        return variants;
    }

    /** Whether its catalogue gives it a datasheet. */
    public boolean hasDatasheet() {
        return catalog() != null && catalog().datasheet();
    }

    /** Its price as its catalogue writes it; null without one. */
    @Nullable
    public String priceAsString() {
        return PriceUtils.priceAsString(catalog(), price().orNull());
    }

    @Override
    public boolean isConstructionDataReady() {
        for (ModifiableType type : ModifiableType.values()) {
            if (containerId(type).isPresent() && !targets.containsKey(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        return new Pair<>("furnitures", id);
    }

    @Override
    public Optional<Long> containerId(@Nullable ModifiableType type) {
        if (type == null) {
            return Optional.absent();
        }
        return type == ModifiableType.SHADES ? getDressingId() : assemblyId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseTarget> Map<Long, T> targets(@Nullable ModifiableType type) {
        Map<Long, BaseTarget> result = targets.get(type);
        if (result == null) {
            result = new LinkedHashMap<>();
            targets.put(type, result);
        }
        return (Map<Long, T>) result;
    }

    @Override
    public int compareTo(Furniture other) {
        int byName = name.compareTo(other.name);
        return byName != 0 ? byName : Long.compare(id, other.id);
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
