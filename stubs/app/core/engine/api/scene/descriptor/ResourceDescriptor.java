/* Stand-in for the render API's resource descriptor (the engine can't be had): the type to create. */
package app.core.engine.api.scene.descriptor;

public class ResourceDescriptor<K> {
    public final K type;
    public final String group;

    public ResourceDescriptor(final K type, final String group) {
        this.type = type;
        this.group = group;
    }
}
