package com.talrerel.quadenix.visualization.gdxengine.basics3d.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of objects of the 3D view: the objects made from it become its children.
 */
public abstract class ComposedObj extends BasicObj {
    public final List<BasicObj> children = new ArrayList<>();

    protected ComposedObj(final BasicObj obj) {
        super(obj);
    }

    public void addChild(final BasicObj child) {
        children.add(child);
        child.parent = this;
    }
}
