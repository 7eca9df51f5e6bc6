package alma.valuetypes;

import java.io.Serializable;
import java.util.Map;

import lombok.NonNull;

/**
 * A number with a unit. Each subclass converts its units through a factor to one default unit.
 * plus, minus, multiply and divide return a new value of the same class in the unit of this value;
 * aggregate, setContent, setUnit and convertToUnit change this value in place.
 */
public abstract class ValueWithUnit<T extends ValueWithUnit<T>> implements Serializable, Cloneable {
    double content;
    String unit;

    ValueWithUnit(double content, @NonNull String unit) {
        this.content = content;
        this.unit = unit;
    }

    /** @return how many default units one of the given unit holds */
    abstract double factor(String unit);

    /**
     * Neither the constructor nor setUnit checks the unit. An unknown unit fails only here, at the
     * first conversion, sum or comparison that needs it.
     */
    static double lookUp(Map<String, Double> factors, String unit) {
        Double factor = factors.get(unit);
        if (factor == null) {
            throw new IllegalArgumentException("Unknown unit: " + unit);
        }
        return factor;
    }

    public double getContent() {
        return content;
    }

    public void setContent(double content) {
        this.content = content;
    }

    /** Names the unit of the content as it is, without converting it. */
    public void setUnit(@NonNull String unit) {
        this.unit = unit;
    }

    public void setContentAndUnit(double content, @NonNull String unit) {
        this.content = content;
        this.unit = unit;
    }

    public void setContentAndUnit(@NonNull T other) {
        setContentAndUnit(other.content, other.unit);
    }

    public double getContentInDefaultUnits() {
        return content * factor(unit);
    }

    /**
     * This goes through the default unit: 1500 m/s asked for in km/s is 1500 * 1.0 / 1e3 = 1.5.
     */
    public double getContentInUnits(@NonNull String unit) {
        return getContentInDefaultUnits() / factor(unit);
    }

    /** Expresses this value in the given unit, in place. */
    public void convertToUnit(@NonNull String unit) {
        setContentAndUnit(getContentInUnits(unit), unit);
    }

    @SuppressWarnings("unchecked")
    public T deepCopy() {
        // The class is Cloneable, so Object.clone does not throw here. For a double and an
        // immutable String, the field-by-field copy is already independent.
        try {
            return (T) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The copy keeps the class and the unit of this value. Only the number changes, and this value
     * is left as it was.
     */
    T withContent(double content) {
        T copy = deepCopy();
        copy.content = content;
        return copy;
    }

    /**
     * The other value is first expressed in this unit: 1 km/s plus 500 m/s gives 1.5 km/s.
     */
    public T plus(@NonNull T other) {
        return withContent(content + other.getContentInUnits(unit));
    }

    public T minus(@NonNull T other) {
        return withContent(content - other.getContentInUnits(unit));
    }

    public T multiply(double factor) {
        return withContent(content * factor);
    }

    public T divide(double divisor) {
        return withContent(content / divisor);
    }

    /** Adds the other value to this one, in place. */
    public void aggregate(@NonNull T other) {
        // This is the same sum as plus, but it is stored in this value, so every holder of it sees
        // the change.
        content += other.getContentInUnits(unit);
    }

    /**
     * This compares exactly in the unit held. -0.0 counts as zero too.
     */
    public boolean isZero() {
        return content == 0.0;
    }

    public boolean isLessThan(@NonNull T other) {
        return getContentInDefaultUnits() < other.getContentInDefaultUnits();
    }

    public boolean isGreaterThan(@NonNull T other) {
        return getContentInDefaultUnits() > other.getContentInDefaultUnits();
    }

    public boolean isEqual(@NonNull T other) {
        // With zero tolerance, only values identical in default units match. 1 km/s and 1000 m/s
        // do, but results of different arithmetic may miss by the last bit.
        return isEqual(other, 0.0);
    }

    /**
     * @param relativeTolerance largest difference allowed, as a fraction of the larger magnitude:
     *                          2e-10 lets 100 GHz and 100.00000002 GHz be equal
     */
    public boolean isEqual(@NonNull T other, double relativeTolerance) {
        double a = getContentInDefaultUnits();
        double b = other.getContentInDefaultUnits();
        // Two zeros are equal even at zero tolerance, since 0 <= 0. A NaN on either side is never
        // equal.
        return Math.abs(a - b) <= relativeTolerance * Math.max(Math.abs(a), Math.abs(b));
    }

    /** @return the larger of the two values, the first when they are equal */
    public static <V extends ValueWithUnit<V>> V max(@NonNull V a, @NonNull V b) {
        return a.isLessThan(b) ? b : a;
    }

    @Override
    public boolean equals(Object o) {
        // Values are compared in default units, so the unit held does not matter. The exact class
        // does matter: a value of a subclass never equals one of its parent class.
        return o != null && o.getClass() == getClass()
                && ((ValueWithUnit<?>) o).getContentInDefaultUnits() == getContentInDefaultUnits();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(getContentInDefaultUnits() + 0.0); // + 0.0 turns -0.0 into 0.0
    }

    @Override
    public String toString() {
        return content + " " + unit;
    }
}
