/*
 * Stand-in for the 3D engine's crop stage (the engine can't be had): the models masked by the crop
 * effect. A model attached to the stage holds its entry among its components.
 */
package core.shared.engine.base.component.model.stage.crop;

import core.shared.engine.base.component.model.ModelRepresentation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CropStage {
    /** The render-state bit of a cropped model. */
    public static final int CROP_MASK = 1;

    private final Set<ModelRepresentation> entries = new LinkedHashSet<>();

    /** The masked models of the stage that key names. */
    public static Collection<ModelRepresentation> entriesOf(final CropStage key) {
        return key.entries;
    }

    public void attach(final ModelRepresentation representation) {
        representation.components.put(CropStage.class, new CropEntry(this, representation));
    }

    public static class CropEntry {
        public final CropStage key;
        public final ModelRepresentation representation;

        CropEntry(final CropStage key, final ModelRepresentation representation) {
            this.key = key;
            this.representation = representation;
        }

        /** Takes the model out of the masked ones. */
        public void release() {
            key.entries.remove(representation);
        }

        /** Clears the model's crop bit. */
        public void reset() {
            representation.renderState().set(CROP_MASK, 0);
        }
    }
}
