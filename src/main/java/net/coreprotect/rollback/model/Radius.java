/*
 * Immutable bounding box with a maximum radius. The x and z limits are always set, while the y
 * limits are nullable and may be absent.
 */
package net.coreprotect.rollback.model;

public final class Radius {

    public final int xMin;
    public final int xMax;
    public final Integer yMin;
    public final Integer yMax;
    public final int zMin;
    public final int zMax;
    public final int maxRadius;

    public Radius(int xMin, int xMax, Integer yMin, Integer yMax, int zMin, int zMax, int maxRadius) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.zMin = zMin;
        this.zMax = zMax;
        this.maxRadius = maxRadius;
    }

    /**
     * Returns a copy with identical bounds and only the radius replaced; this instance is left
     * unchanged.
     */
    public Radius withMaxRadius(int newMaxRadius) {
        return new Radius(xMin, xMax, yMin, yMax, zMin, zMax, newMaxRadius);
    }
}
