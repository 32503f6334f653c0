// Stand-in for the server API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Unlike Bukkit's Vector, this one has no equals or hashCode, so two vectors are equal only when
 * they are the same object.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double f) { x *= f; y *= f; z *= f; return this; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector normalize() {
        double l = length();
        x /= l; y /= l; z /= l;
        return this;
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    @Override
    public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
