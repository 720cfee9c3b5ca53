// Stand-in for the outside library class com.photo.image.MotionVector (not available here): a
// three-component vector, of which the slideshow reads x and y.
package com.photo.image;

public final class MotionVector
{
    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(MotionVector other)
    {
        set(other.x, other.y, other.z);
    }
}
