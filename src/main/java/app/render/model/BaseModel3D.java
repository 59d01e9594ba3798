package app.render.model;

import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.render.RenderObject;

public abstract class BaseModel3D extends RenderObject {

    protected final String name;

    public BaseModel3D(String name, Model model, ResourceLoader<Long, RenderObject> loader) {
        super(model.createInstance(), loader);
        this.name = name;
    }

    // Releases the model's asset; called once the object is disposed.
    public abstract void unload();

    @Override
    public void dispose() {
        // Base cleanup runs first, then unload releases the asset by name.
        super.dispose();
        unload();
    }

}
