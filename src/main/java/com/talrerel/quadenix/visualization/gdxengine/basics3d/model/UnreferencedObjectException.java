package com.talrerel.quadenix.visualization.gdxengine.basics3d.model;

/**
 * This exception signals an object id with no known reference.
 */
public class UnreferencedObjectException extends Exception {
    /**
     * @param ref L'id de l'objet "inconnu".
     */
    public UnreferencedObjectException(final String ref) {
        // The given id is appended after a fixed prefix.
        super("Unreferenced object : " + ref);
    }
}
