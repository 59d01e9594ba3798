package com.talrerel.quadenix.visualization.gdxengine.basics3d.model;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.quadenix.visualization.gdxengine.interfaces.Model3D;

/**
 * The state of an object of the 3D view: its id, its position and matrix, its visibility, whether it
 * is a room, and the group it belongs to.
 */
public abstract class BasicObj implements Model3D {
    private static long lastId;

    public final String id = String.valueOf(++lastId);
    protected final Vector3 position = new Vector3();
    protected final Matrix4 mat = new Matrix4();
    protected boolean isVisible = true;
    private boolean room;
    ComposedObj parent;

    /** Takes obj's position, visibility and room flag when obj is given. */
    protected BasicObj(final BasicObj obj) {
        if (obj != null) {
            position.set(obj.position);
            isVisible = obj.isVisible;
            room = obj.room;
        }
        updateMatrix();
    }

    public Vector3 getPosition() {
        return position;
    }

    public void setPosition(final float x, final float y, final float z) {
        position.set(x, y, z);
        updateMatrix();
    }

    public Matrix4 getMatrix() {
        return mat;
    }

    @Override
    public void updateMatrix() {
        mat.setToTranslation(position);
    }

    @Override
    public void show() {
        isVisible = true;
    }

    @Override
    public void hide() {
        isVisible = false;
    }

    @Override
    public void setAsRoom(final boolean value) {
        room = value;
    }

    public boolean isARoom() {
        return room;
    }

    /** Leaves the group the object belongs to. */
    protected void unRefBody() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }
}
