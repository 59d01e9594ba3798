package com.talrerel.quadenix.core.model.objects.runtime.views.project;

import androidx.annotation.Nullable;

import com.talrerel.quadenix.core.model.objects.runtime.Configuration;
import com.talrerel.quadenix.core.model.objects.runtime.Project;
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryChooser;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewProductChooser;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem;
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode;
import com.talrerel.quadenix.core.model.objects.server.Accessory;
import com.talrerel.quadenix.core.model.objects.server.BasePart;
import com.talrerel.quadenix.core.model.objects.server.Furniture;
import com.talrerel.quadenix.core.model.objects.server.Shade;
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One line of a recap or of the cart: a configuration of a project, with its quantity and its
 * view items (the furniture, then its shades and accessories under their headers, similar parts
 * merged). Its id is the cart row's; its hash code is the same for similar configurations.
 */
public class ProjectRecapView {
    @Nullable
    private Long id;
    public final Configuration configuration;
    private final Project project;
    public int quantity = 1;
    @Nullable
    private List<ConfigurationViewItem> items;

    private ProjectRecapView(Configuration configuration, Project project) {
        this.configuration = configuration;
        this.project = project;
    }

    /** The line of a configuration of a project. */
    public static ProjectRecapView classicUsage(Configuration configuration, Project project) {
        return new ProjectRecapView(configuration, project);
    }

    /**
     * The line of a configuration in the configurator's top banner: the chooser of the banner's
     * mode, then the parts, each shade with its category chooser, sorted by the banner's order.
     */
    public static ProjectRecapView forBannerRecap(Configuration configuration, Project project,
                                                  @Nullable Accessory selectedAccessory,
                                                  List<ShadeCategory> chooserCategories,
                                                  @Nullable ShadeCategory selectedShadeCategory,
                                                  Function2<ShadeCategory, Shade, Unit> availableShadesFiller) {
        ProjectRecapView view = new ProjectRecapView(configuration, project);
        TopBannerMode mode = TopBannerRecap.Companion.bannerMode(configuration);
        List<ConfigurationViewItem> items = new ArrayList<>();
        if (mode == TopBannerMode.BANNER_PRODUCT_CHOOSER) {
            items.add(new ConfigurationViewProductChooser(mode, configuration));
        } else if (mode == TopBannerMode.BANNER_MODULAR) {
            items.add(new ConfigurationViewAccessoryChooser(mode, configuration, selectedAccessory));
        }
        List<BasePart<?>> parts = new ArrayList<>(configuration.shades().parts());
        parts.addAll(configuration.accessories().parts());
        for (ConfigurationViewPart part : addParts(items, mode, configuration, parts)) {
            items.addAll(part.createShadeExtraView(chooserCategories, selectedShadeCategory, availableShadesFiller));
        }
        Collections.sort(items);
        view.items = items;
        return view;
    }

    /**
     * Its view items, built on first use: the furniture, then the shade header and shades, and the
     * accessory header and accessories, in the classic order.
     */
    public List<ConfigurationViewItem> getItems() {
        if (items == null) {
            TopBannerMode mode = TopBannerMode.NO_BANNER;
            List<ConfigurationViewItem> result = new ArrayList<>();
            result.add(new ConfigurationViewFurniture(mode, configuration));
            if (!configuration.shades().isEmpty()) {
                result.add(new ConfigurationViewShadeHeader(mode, configuration));
                addParts(result, mode, configuration, configuration.shades().parts());
            }
            if (!configuration.accessories().isEmpty()) {
                result.add(new ConfigurationViewAccessoryHeader(mode, configuration));
                addParts(result, mode, configuration, configuration.accessories().parts());
            }
            Collections.sort(result);
            items = result;
        }
        return items;
    }

    /** Adds a view of each part, similar parts merged into one; gives the views added. */
    private static List<ConfigurationViewPart> addParts(List<ConfigurationViewItem> items, TopBannerMode mode,
                                                        Configuration configuration,
                                                        java.util.Collection<? extends BasePart<?>> parts) {
        List<ConfigurationViewPart> views = new ArrayList<>();
        for (BasePart<?> part : parts) {
            ConfigurationViewPart view = new ConfigurationViewPart(mode, part, configuration);
            ConfigurationViewPart same = null;
            for (ConfigurationViewPart existing : views) {
                if (existing.canBeMergedWith(view)) {
                    same = existing;
                    break;
                }
            }
            if (same == null) {
                views.add(view);
            } else {
                same.addCount(view);
            }
        }
        items.addAll(views);
        return views;
    }

    /** Its configuration's price times its quantity. */
    public BigDecimal totalPrice() {
        return totalPrice(true);
    }

    /** Its configuration's price, times its quantity if asked. */
    public BigDecimal totalPrice(boolean withQuantity) {
        return withQuantity ? configuration.price().multiply(BigDecimal.valueOf(quantity)) : configuration.price();
    }

    /** Its configuration's ecotax times its quantity. */
    public BigDecimal totalEcotax() {
        return configuration.ecotax().multiply(BigDecimal.valueOf(quantity));
    }

    @Nullable
    public Long getId() {
        return id;
    }

    public void setId(@Nullable Long id) {
        this.id = id;
    }

    public Project project() {
        return project;
    }

    @Override
    public int hashCode() {
        Furniture furniture = configuration.furniture();
        return furniture == null ? 0 : Objects.hash(furniture.id(), furniture.currentVariant().orNull() == null
                ? null : furniture.currentVariant().get().id());
    }
}
