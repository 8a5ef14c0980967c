/*
 * Keyframe interpolator node: key holds ascending fractions and keyValue the matching values,
 * stored flat with a fixed number of floats per key. Each set_fraction event clamps to an end
 * value or blends the two surrounding keys, then propagates the result. The constructor picks the
 * keyValue and output slots from the node type, and handleEvent dispatches on the output slot's
 * field index to the scalar, three-component, coordinate-list or rotation routine. All four
 * routines write into valueOutput and share findKeyIndex to locate the interval. key and keyValue
 * events are forwarded unchanged.
 */
package com.prirafen.bx3d;

class AnimatedField extends SceneNode
{
    protected AnimatedField (String name, int type, prirafen3d applet)
    {
        super (name, type, applet);

        fractionInput = new FieldSlot (this, bx_set_fraction);
        keyInput = new FieldSlot (this, bx_key);
        keyInput.floatArray = new float[0];

        // The type decides both the slot indices and the output's storage: 3 floats for color and
        // position, 4 for axis-angle, and a single floatValue for scalar.
        switch (type) {
        case ax_ColorInterpolator: // three-component values
            keyValueInput = new FieldSlot (this, bx_keyValueColor);
            valueOutput = new FieldSlot (this, bx_valueChangedColor);
            valueOutput.floatArray = new float[3];
            break;

        case ax_CoordinateInterpolator: // variable-length values
            keyValueInput = new FieldSlot (this, bx_keyValueCoordinate);
            valueOutput = new FieldSlot (this, bx_valueChangedCoordinate);
            // The CoordinateInterpolator leaves floatArray null, and interpolateCoordinates sizes
            // it on first use.
            break;

        case ax_OrientationInterpolator: // axis-angle rotations
            keyValueInput = new FieldSlot (this, bx_keyValueOrientation);
            valueOutput = new FieldSlot (this, bx_valueChangedOrientation);
            valueOutput.floatArray = new float[4];
            break;

        case ax_PositionInterpolator: // three-component values
            keyValueInput = new FieldSlot (this, bx_keyValuePosition);
            valueOutput = new FieldSlot (this, bx_valueChangedPosition);
            valueOutput.floatArray = new float[3];
            break;

        case ax_ScalarInterpolator: // single float values
            keyValueInput = new FieldSlot (this, bx_keyValueScalar);
            valueOutput = new FieldSlot (this, bx_valueChangedScalar);
            valueOutput.floatValue = 0f;
            break;
        }
        // Runs after the switch because keyValueInput only exists once a case has created it.
        keyValueInput.floatArray = new float[0];
    }

    protected void handleEvent (FieldSlot event)
    {
        float e;

        // Only the fraction input triggers computation; key and keyValue events are forwarded as
        // is, and any other field index is ignored.
        switch (event.fieldIndex) {
        case bx_set_fraction:                     // FractionInput
            e = event.floatValue;

            // The Color and Position outputs both take three-component interpolation.
            switch (valueOutput.fieldIndex) {
            case bx_valueChangedCoordinate:
                interpolateCoordinates (e, keyInput.floatArray, keyValueInput.floatArray);
                break;

            case bx_valueChangedOrientation:
                interpolateRotation (e, keyInput.floatArray, keyValueInput.floatArray);
                break;

            case bx_valueChangedPosition:
            case bx_valueChangedColor:
                interpolateVec3 (e, keyInput.floatArray, keyValueInput.floatArray);
                break;

            case bx_valueChangedScalar:
                interpolateFloat (e, keyInput.floatArray, keyValueInput.floatArray);
                break;
            }

            // Propagated only after the routine has written the new value, so listeners see the
            // result for this fraction.
            valueOutput.propagate ();
            break;

        case bx_key: case bx_keyValueColor: case bx_keyValueCoordinate:
        case bx_keyValueOrientation: case bx_keyValuePosition: case bx_keyValueScalar:
            event.propagate ();
            break;
        }
    }

    /**
     * Shared precondition of all routines: key is non-empty and ascending, and keyValue holds one
     * value per key. Example: key {0,1}, keyValue {10,20} and fraction 0.25 give interval 0, r
     * 0.25 and output 12.5.
     */
    private void interpolateFloat (float e, float[] key, float[] keyValue)
    {
        int i, l = key.length - 1;

        // Fractions at or beyond either end clamp to the first or last value, which also keeps
        // findKeyIndex's input strictly inside the key range.
        if (e <= key[0]) {
            valueOutput.floatValue = keyValue[0];
            return;
        }

        if (e >= key[l]) {
            valueOutput.floatValue = keyValue[l];
            return;
        }

        // binary search
        i = findKeyIndex (e, key);

        // do the actual interpolation
        float r = (e - key[i]) / (key[i+1] - key[i]);
        valueOutput.floatValue = (keyValue[i+1] - keyValue[i]) * r + keyValue[i];
    }

    /**
     * Each key owns keyValue.length / key.length floats; for example, 2 keys and 12 floats give 6
     * floats (two points) per key. The output array keeps the size chosen on its first call.
     */
    private void interpolateCoordinates (float e, float[] key, float[] keyValue)
    {
        if (valueOutput.floatArray == null) {
            valueOutput.floatArray = new float[keyValue.length / key.length];
        }
        float[] m = valueOutput.floatArray;

        int i, l = key.length - 1;

        if (e <= key[0]) {
            System.arraycopy (keyValue, 0, m, 0, m.length);
            return;
        }

        if (e >= key[l]) {
            System.arraycopy (keyValue, l * m.length, m, 0, m.length);
            return;
        }

        // binary search
        i = findKeyIndex (e, key);

        // do the actual interpolation
        float r = (e - key[i]) / (key[i+1] - key[i]);
        // l becomes the block width, i the start of block i and j the start of block i+1; with
        // width 6 and interval 1, i is 6 and j is 12, and both advance together per component.
        l = m.length; i = i * l; int j = i+l;
        for (int j0=0; j0<l; j0++) {
            m[j0] = (keyValue[j] - keyValue[i]) * r + keyValue[i];
            i++; j++;
        }
    }

    private void interpolateVec3 (float e, float[] key, float[] keyValue)
    {
        int i, l = key.length - 1;

        // trivial cases
        if (e <= key[0]) {
            valueOutput.floatArray[0] = keyValue[0];
            valueOutput.floatArray[1] = keyValue[1];
            valueOutput.floatArray[2] = keyValue[2];
            return;
        }

        if (e >= key[l]) {
            // 3*l is the offset of the last key's triple; for 3 keys that is 6.
            i = l+l+l;
            valueOutput.floatArray[0] = keyValue[i];
            valueOutput.floatArray[1] = keyValue[i+1];
            valueOutput.floatArray[2] = keyValue[i+2];
            return;
        }

        // binary search
        i = findKeyIndex (e, key);

        // do the actual interpolation
        float r = (e - key[i]) / (key[i+1] - key[i]);
        // Interval i's triple starts at 3*i and the next key's triple at 3*i+3.
        i = i+i+i;
        l = i+3;
        valueOutput.floatArray[0] = (keyValue[l] - keyValue[i]) * r + keyValue[i];
        valueOutput.floatArray[1] = (keyValue[l+1] - keyValue[i+1]) * r + keyValue[i+1];
        valueOutput.floatArray[2] = (keyValue[l+2] - keyValue[i+2]) * r + keyValue[i+2];
    }

    /**
     * Converts both endpoint rotations to unit quaternions (axis scaled by sin(angle/2), w =
     * cos(angle/2)), blends them by spherical linear interpolation and converts back. Example:
     * axis (0,0,1) with angles 0 and pi at t 0.5 gives quaternions (0,0,0,1) and (0,0,1,~0), dot
     * 0, both weights sin(pi/4), and output axis (0,0,1) with angle pi/2.
     */
    private void interpolateRotation (float e, float[] key, float[] keyValue)
    {
        int i, l = key.length - 1;

        // trivial cases
        if (e <= key[0]) {
            valueOutput.floatArray[0] = keyValue[0];
            valueOutput.floatArray[1] = keyValue[1];
            valueOutput.floatArray[2] = keyValue[2];
            valueOutput.floatArray[3] = keyValue[3];
            return;
        }

        if (e >= key[l]) {
            // 4*l is the offset of the last key's rotation.
            i = l<<2;
            valueOutput.floatArray[0] = keyValue[i];
            valueOutput.floatArray[1] = keyValue[i+1];
            valueOutput.floatArray[2] = keyValue[i+2];
            valueOutput.floatArray[3] = keyValue[i+3];
            return;
        }

        // binary search
        i = findKeyIndex (e, key);

        // do the actual interpolation
        // extract x,y,z,angle from keyValue array.
        float r, x1, y1, z1, a1, x2, y2, z2, a2, t;

        t = (e - key[i]) / (key[i+1] - key[i]);
        i = i<<2; // always 4 times in a row, so just precompute.

        x1 = keyValue[i++];
        y1 = keyValue[i++];
        z1 = keyValue[i++];
        a1 = keyValue[i++];
        r = (float)Math.sqrt (x1*x1 + y1*y1 + z1*z1);
        if (r < 1e-06) {
            // zero-length axis: use the identity rotation.
            x1 = 0;
            y1 = 0;
            z1 = 0;
            a1 = 1;
        } else {
            // normalize rotation vector
            r = 1 / r;
            // A unit quaternion stores the sine and cosine of half the angle.
            a1 /= 2;
            a2 = (float)Math.sin (a1);
            a1 = (float)Math.cos (a1);
            x1 = x1 * r * a2;
            y1 = y1 * r * a2;
            z1 = z1 * r * a2;
        }

        x2 = keyValue[i++];
        y2 = keyValue[i++];
        z2 = keyValue[i++];
        a2 = keyValue[i++];
        r = (float)Math.sqrt (x2*x2 + y2*y2 + z2*z2);
        if (r < 1e-06) {
            // zero-length axis: use the identity rotation.
            a2 = 1;
            x2 = 0;
            y2 = 0;
            z2 = 0;
        } else {
            // normalize rotation vector
            r = 1 / r;
            a2 /= 2;
            float s = (float)Math.sin (a2);
            a2 = (float)Math.cos (a2);
            x2 = x2 * r * s;
            y2 = y2 * r * s;
            z2 = z2 * r * s;
        }

        r = x1*x2 + y1*y2 + z1*z2 + a1*a2; // really a dot

        // q and -q are the same rotation; a negative dot negates the second weight below, so the
        // blend takes the shorter arc.
        boolean flip = r < 0;
        if (flip) r = -r;

        // interpolate quaternions using spherical linear interpolation
        float x, y, z, a;
        float ss;

        // For nearly parallel quaternions sin(am) approaches zero, so the division is replaced by
        // linear weights 1-t and t.
        if ((1 - r) > 0.00001f) {
            float am = (float)Math.acos (r);
            float sm = (float)Math.sin (am);
            ss = (float)Math.sin ((1 - t) * am) / sm;
            t = (float)Math.sin (t * am) / sm;
        } else {
            ss = 1 - t;
        }
        if (flip) t = -t;
        x = ss * x1 + t * x2;
        y = ss * y1 + t * y2;
        z = ss * z1 + t * z2;
        a = ss * a1 + t * a2;

        // len is the vector part's length; when it is near zero the axis is undefined and is
        // written as zero.
        double len = Math.sqrt (x*x + y*y + z*z);
        if (len < 0.000001) {
            valueOutput.floatArray[0] = 0;
            valueOutput.floatArray[1] = 0;
            valueOutput.floatArray[2] = 0;

        } else {
            double inv = 1.0 / len;
            valueOutput.floatArray[0] = (float)(x * inv);
            valueOutput.floatArray[1] = (float)(y * inv);
            valueOutput.floatArray[2] = (float)(z * inv);
        }

        // atan2 of the vector length against w recovers half the angle without needing a unit
        // quaternion, which the linear fallback does not produce exactly.
        valueOutput.floatArray[3] = (float)(2 * Math.atan2 (len, a));
    }

    /**
     * Returns i with key[i] <= e < key[i+1] for e strictly inside the key range, or the index of
     * an exact match. Example: key {0,0.5,1} and e 0.25: pos 1 holds 0.5 > e, so l becomes 1 and 0
     * is returned; e 0.5 matches pos 1, giving r 0. With two keys the loop never runs.
     */
    private int findKeyIndex (float e, float[] key)
    {
        // binary search
        int i=0, l=key.length-1;
        while (i+1<l) {
            int pos = (l+i) >> 1;
            if (e < key[pos]) {
                l = pos;
            } else if (e > key[pos]) {
                i = pos;
            } else {
                i = pos;
                break;
            }
        }
        return i;
    }


    protected FieldSlot fractionInput;
    protected FieldSlot keyInput;
    protected FieldSlot keyValueInput;
    /**
     * Holds floatValue for scalar types and an array otherwise: 3 or 4 floats, or sized by the
     * first coordinate interpolation.
     */
    protected FieldSlot valueOutput;
}
