// Stand-in for the server API: one attribute of an entity (its value is its base value).
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public void setBaseValue(double v) { base = v; }
    public double getValue() { return base; }
}
