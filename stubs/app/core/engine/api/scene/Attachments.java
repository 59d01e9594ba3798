/* Stand-in for the render API's attachments (the engine can't be had): the entries of stages by stage. */
package app.core.engine.api.scene;

import java.util.HashMap;

public class Attachments extends HashMap<Class<?>, Attachments.Binding.Entry<?, ?>> {
    /** What a stage attaches to. */
    public interface Attachable {
    }

    public static class Binding {
        /** An owner's entry for a target. */
        public static class Entry<T, O> {
            public final O owner;
            public final T target;

            public Entry(final O owner, final T target) {
                this.owner = owner;
                this.target = target;
            }
        }
    }
}
