package com.lanvolio.unixbased.math;

public class Vec2f {
    /**
     * Pi over 180, so 90 degrees becomes about 1.5708 radians.
     */
    static public final float DTOR                  = 0.017453292f;                     ///<Degrees to radians.
    public float x = 0.0f;                  ///<Horizontal coordinate.
    public float y = 0.0f;                  ///<Vertical coordinate.

    @Override
    public String toString() {
        return x + ", " + y;
    }

    public void set(float vx, float vy) {
        x = vx;
        y = vy;
    }

    public void set(Vec2f vector) {
        x = vector.x;
        y = vector.y;
    }

    public void sum(Vec2f vector) {
        x += vector.x;
        y += vector.y;
    }

    public void scale(float value) {
        x *= value;
        y *= value;
    }

    /**
     * Rotates the vector by an angle in radians.
     * @param angle Angle in radians
     */
    public void rotateFast(float angle) {
        // Calculate both sin(x) and cos(x)
        float cosAngle = (float) Math.cos(angle);
        float sineAngle = (float) Math.sin(angle);

        // Multiply the coordinates
        float X = x * cosAngle - y * sineAngle;
        float Y = x * sineAngle + y * cosAngle;

        // And store back to the vector
        x = X;
        y = Y;
    }

    /**
     * Rotates the vector by an angle in degrees
     * @param angle Angle in degrees
     */
    public void rotate(float angle) {
        // Rotation is done on the unit vector and the original length is scaled back afterwards; a
        // zero vector stays zero because normalize leaves it untouched.
        float mag = normalize();
        angle *= DTOR;                      // Convert degrees to radians
        rotateFast(angle);
        scale(mag);
    }

    /**
     * @return Magnitude of the vector
     */
    public float getMagnitude() {
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * @return Magnitude of the vector
     */
    public float normalize() {
        // Returns the length before normalizing, so callers can restore it; a zero-length vector
        // is left unchanged rather than divided by zero.
        float mag = getMagnitude();
        if (mag != 0) {
            float inverse = 1.0f / mag;
            x *= inverse;
            y *= inverse;
        }
        return mag;
    }
}
