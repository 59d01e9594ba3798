package com.talrerel.quadenix.core.model.objects.runtime.views.project;

import androidx.annotation.Nullable;

import com.talrerel.quadenix.core.model.objects.runtime.Configuration;
import com.talrerel.quadenix.core.model.objects.runtime.Project;
import com.talrerel.quadenix.core.model.objects.server.Furniture;

import java.util.Objects;

/**
 * One line of a recap or of the cart: a configuration of a project, with its quantity. Its id is
 * the cart row's; its hash code is the same for similar configurations.
 */
public class ProjectRecapView {
    @Nullable
    private Long id;
    public final Configuration configuration;
    private final Project project;
    public int quantity = 1;

    private ProjectRecapView(Configuration configuration, Project project) {
        this.configuration = configuration;
        this.project = project;
    }

    /** The line of a configuration of a project. */
    public static ProjectRecapView classicUsage(Configuration configuration, Project project) {
        return new ProjectRecapView(configuration, project);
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
