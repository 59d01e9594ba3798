package com.talrerel.quadenix.visualization.gdxengine.interfaces;

/**
 * An object of the 3D view: shown or hidden, selected whole or by zones, cropped, a room or not,
 * and placed by its matrix.
 */
public interface Model3D {
    /** How an object stands: its vertical axis is y, or z for a wall. */
    enum Orientation {
        floor, wall
    }

    void show();

    void hide();

    /** Deselects and cleans the object. */
    void clearAll();

    /** Cleans the object and leaves the scene. */
    void remove();

    void select(String... zoneIds);

    void deselect();

    boolean isSelected();

    void setAsRoom(boolean value);

    boolean isCropped();

    void enableCropEffect();

    void disableCropEffect();

    boolean isUseZoneSelection();

    void setUseZoneSelection(boolean useZoneSelection);

    /** Centers the instance on the object's position, keeping its vertical axis. */
    void centerInstanceToPos(Orientation orientation);

    void updateMatrix();
}
