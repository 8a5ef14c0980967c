/*
 * Geometry node for indexed face sets, indexed line sets and point sets that keeps an axis-aligned
 * bounding box and, for face sets, normals for the applet's renderers. Index events are copied
 * into coordIndex and trigger bounds, face cleanup and normal computation; new coordinates trigger
 * bounds and normals. render computes bounds lazily, culls against them and hands the node to the
 * per-type render call. For face sets the order matters: removeDegenerateFaces guarantees that
 * each face ends in -1, which the face walk in computeNormals depends on.
 */
package com.prirafen.bx3d;

class ShapeNode extends SceneNode
{
    protected ShapeNode (String name, int type, prirafen3d applet)
    {
        super (name, type, applet);

        switch (type) {
        case ax_IndexedFaceSet:
            setCoordIndex = new FieldSlot (this, bx_set_coordIndex);
            setTexCoordIndex = new FieldSlot (this, bx_set_texCoordIndex);
            coord = new FieldSlot (this, bx_coord);
            texCoord = new FieldSlot (this, bx_texCoord);
            ccwField = new FieldSlot (this, bx_ccw);
            coordIndex = new FieldSlot (this, bx_coordIndex);
            creaseAngle = new FieldSlot (this, bx_creaseAngle);
            solidField = new FieldSlot (this, bx_solid);
            texCoordIndex = new FieldSlot (this, bx_texCoordIndex);

            // An IndexedFaceSet starts with empty index lists and index events, ccw and solid set,
            // and creaseAngle 0. Until a positive crease angle arrives, computeNormals yields one
            // flat normal per face.
            coordIndex.intArray = new int[0];
            texCoordIndex.intArray = new int[0];
            setCoordIndex.intArray = new int[0];
            setTexCoordIndex.intArray = new int[0];
            ccwField.boolValue = true;
            solidField.boolValue = true;
            creaseAngle.floatValue = 0f;
            break;

        case ax_IndexedLineSet:
            setCoordIndex = new FieldSlot (this, bx_set_coordIndex);
            coord = new FieldSlot (this, bx_coord);
            coordIndex = new FieldSlot (this, bx_coordIndex);
            setCoordIndex.intArray = new int[0];
            break;

        case ax_PointSet:
            coord = new FieldSlot (this, bx_coord);
            break;
        }
    }

    protected void handleEvent (FieldSlot event)
    {
        // Any event, including ones ignored below, marks the applet for a redraw.
        applet.needsRender = true;

        switch (event.fieldIndex) {
        case bx_set_coordIndex:
            // The incoming indices are copied into a new array. Bounds come first, then face
            // cleanup, so that computeNormals sees only terminated faces of three or more
            // vertices.
            coordIndex.intArray = new int[event.intArray.length];
            System.arraycopy (event.intArray, 0, coordIndex.intArray, 0,
                              event.intArray.length);
            computeBounds ();
            removeDegenerateFaces ();
            computeNormals ();
            return;

        case bx_set_texCoordIndex:
            texCoordIndex.intArray = new int[event.intArray.length];
            System.arraycopy (event.intArray, 0, texCoordIndex.intArray, 0,
                              event.intArray.length);
            return;

        case bx_texCoord:
            break;

        // New geometry changes both the bounds and the normals. coord and texCoord are then passed on,
        // while set_coordIndex and set_texCoordIndex are consumed here.
        case bx_coord:
            computeBounds ();
            computeNormals ();
            break;

        // Other field indices are dropped without propagation.
        default:
            return;
        }

        event.propagate ();
    }

    protected void render (boolean firstPass)
    {
        // If no event has computed the bounds yet, the first render does so, and it also cleans
        // indices that never went through set_coordIndex.
        if (!boundsComputed) {
            computeBounds ();
            removeDegenerateFaces ();
        }

        // Nodes whose box the applet's cull test rejects are not drawn.
        if (!applet.cullBox (boundsCenter, boundsSize)) return;
        switch (nodeType) {
        case ax_IndexedFaceSet:
            if (coordIndex.intArray == null) return;
            // Normals are built lazily if no event has produced them.
            if (faceNormals == null) computeNormals ();
            applet.renderTriangleSet (this, firstPass);
            break;

        case ax_IndexedLineSet:
            applet.renderIndexedLine (this, firstPass);
            break;

        case ax_PointSet:
            applet.renderPoints (this, firstPass);
            break;
        }
    }

    /**
     * Keeps only faces with at least three indices, after appending a terminating -1 if the list
     * lacks one. Example: {0,1,2,-1,3,4} becomes {0,1,2,-1,3,4,-1}; the second face has two
     * vertices, so the result is {0,1,2,-1}. Adjacent -1 entries count as a zero-vertex face and
     * are dropped too.
     */
    private void removeDegenerateFaces ()
    {
        if (nodeType != ax_IndexedFaceSet) return;

        if (coordIndex.intArray == null) return;
        if (coordIndex.intArray.length == 0) return;
        if (coordIndex.intArray[coordIndex.intArray.length - 1] != -1) {
            int[] c2 = new int[coordIndex.intArray.length + 1];
            System.arraycopy (coordIndex.intArray, 0, c2, 0, coordIndex.intArray.length);
            c2[coordIndex.intArray.length] = -1;
            coordIndex.intArray = c2;
        }

        int[] src = coordIndex.intArray;
        int verts = 0, errors = 0, l = src.length, k = 0;
        int[] f = new int[l];
        for (int i=0; i<l; i++) {
            if (src[i] == -1) {
                if (verts < 3) {
                    errors++;
                } else {
                    // i-verts is the face's first index, and verts+1 copies the face together with
                    // its -1.
                    System.arraycopy (src, i-verts, f, k, verts+1);
                    k += (verts+1);
                }
                verts = 0;
            } else {
                verts++;
            }
        }

        // The array is replaced only when a face was dropped; otherwise the terminated list from
        // above stays.
        if (errors > 0) {
            System.out.println ("faces with less than 3 vertices"
                                + " in object: " + getName ());
            coordIndex.intArray = new int[k];
            System.arraycopy (f, 0, coordIndex.intArray, 0, k);
        }
    }

    /**
     * Axis-aligned box over the points of the geometry node's pointField, 3 floats per point.
     * At least one point is required. bx1 holds the max and bx2 the min. Example: (0,0,0) and
     * (2,4,-2) give center (1,2,-1) and size (2,4,2).
     */
    protected void computeBounds ()
    {
        // Set first so render does not trigger this again.
        boundsComputed = true;
        float[] p = ((BindableNode)coord.nodeValue).pointField.floatArray;
        int i = 0, l = p.length;
        // Starting from the first point means the loop below only has to widen the box.
        float bx1=p[i], by1=p[i+1], bz1=p[i+2];
        float bx2=p[i], by2=p[i+1], bz2=p[i+2];
        i += 3;
        while (i<l) {
            float x, y, z;
            x = p[i++]; if (x > bx1) bx1 = x; if (x < bx2) bx2 = x;
            y = p[i++]; if (y > by1) by1 = y; if (y < by2) by2 = y;
            z = p[i++]; if (z > bz1) bz1 = z; if (z < bz2) bz2 = z;
        }

        boundsCenter[0] = (bx1 + bx2) / 2f;
        boundsCenter[1] = (by1 + by2) / 2f;
        boundsCenter[2] = (bz1 + bz2) / 2f;

        boundsSize[0] = Math.abs (bx1 - bx2);
        boundsSize[1] = Math.abs (by1 - by2);
        boundsSize[2] = Math.abs (bz1 - bz2);
    }

    /**
     * Flat mode gives each face the normal of its first three vertices; smooth mode (any positive
     * creaseAngle) averages face normals per vertex. normalIndex runs parallel to coordIndex and
     * names the faceNormals row that each entry uses.
     */
    protected void computeNormals ()
    {
        if (nodeType != ax_IndexedFaceSet) return;

        boolean smooth = creaseAngle.floatValue > 0;
        float[][] vertexNormals = null;
        float[] vertexRefCount = null;

        float[] p = ((BindableNode)coord.nodeValue).pointField.floatArray;
        int[] pi = coordIndex.intArray;
        int l = pi.length;
        if (l == 0) return;

        normalIndex = new int[l];
        faceCount = 0;

        int vc = p.length / 3;
        if (smooth) {
            vertexNormals = new float[vc][4];
            vertexRefCount = new float[vc];
        }

        // Counts faces as -1 terminators plus one for an unterminated tail.
        int fc = 0, k = 0;
        while (k < l) {
            if (pi[k++] == -1) fc++;
        }
        if (pi[l-1] != -1) fc++;
        faceNormals = new float[fc][4];

        // o is -1 when ccw is set and +1 otherwise; it multiplies the normalized cross product.
        float o = ccwField.boolValue ? -1 : 1;

        k = 0;
        while (k < l) {
            int v; float n1, n2, n3, r;

            v = pi[k];
            float x1 = p[v+v+v];
            float y1 = p[v+v+v+1];
            float z1 = p[v+v+v+2];
            v = pi[k+1];
            float x2 = p[v+v+v];
            float y2 = p[v+v+v+1];
            float z2 = p[v+v+v+2];
            v = pi[k+2];
            float x3 = p[v+v+v];
            float y3 = p[v+v+v+1];
            float z3 = p[v+v+v+2];

            // (v2-v1) x (v3-v1) uses only the first three vertices. Example: (0,0,0), (1,0,0),
            // (0,1,0) give (0,0,1), which becomes (0,0,-1) with ccw set.
            float ax = x2-x1, ay = y2-y1, az = z2-z1;
            float bx = x3-x1, by = y3-y1, bz = z3-z1;
            float cx = ay*bz - az*by;
            float cy = az*bx - ax*bz;
            float cz = ax*by - ay*bx;
            r = (float)Math.sqrt (cx*cx + cy*cy + cz*cz); n1 = cx; n2 = cy; n3 = cz;

            // A zero-length cross product (collinear first points) leaves the normal zero instead
            // of dividing by zero.
            if (r != 0) {
                r = o / r;
                n1 *= r; n2 *= r; n3 *= r;
            }

            faceNormals[faceCount][0] = n1;
            faceNormals[faceCount][1] = n2;
            faceNormals[faceCount][2] = n3;

            normalIndex[k] = faceCount;
            normalIndex[k+1] = faceCount;
            normalIndex[k+2] = faceCount;

            if (smooth) {
                vertexNormals[pi[k]][0] += n1; vertexNormals[pi[k]][1] += n2; vertexNormals[pi[k]][2] += n3;
                vertexRefCount[pi[k++]] += 1;
                vertexNormals[pi[k]][0] += n1; vertexNormals[pi[k]][1] += n2; vertexNormals[pi[k]][2] += n3;
                vertexRefCount[pi[k++]] += 1;
                vertexNormals[pi[k]][0] += n1; vertexNormals[pi[k]][1] += n2; vertexNormals[pi[k]][2] += n3;
                vertexRefCount[pi[k++]] += 1;
            }

            // Consumes the rest of the face including its -1. The -1 slot keeps normalIndex 0 in
            // flat mode, and the walk needs every face to end with -1.
            while (pi[k++] != -1) {
                normalIndex[k-1] = faceCount;
                if (smooth) {
                    vertexNormals[pi[k-1]][0] += n1;
                    vertexNormals[pi[k-1]][1] += n2;
                    vertexNormals[pi[k-1]][2] += n3;
                    vertexRefCount[pi[k-1]] += 1;
                }
            }

            faceCount++;
        }

        // Example: a vertex shared by faces with normals (0,0,1) and (1,0,0) sums to (1,0,1),
        // averages to (0.5,0,0.5) and normalizes to about (0.707,0,0.707). A vertex used by no
        // face stays (0,0,0).
        if (smooth) {
            for (int i=0; i<vc; i++) {
                float n1 = vertexNormals[i][0];
                float n2 = vertexNormals[i][1];
                float n3 = vertexNormals[i][2];

                if (vertexRefCount[i] != 0) {
                    float r = 1 / vertexRefCount[i];
                    n1 *= r;
                    n2 *= r;
                    n3 *= r;
                }

                float r = (float)Math.sqrt (n1*n1 + n2*n2 + n3*n3);
                if (r != 0) {
                    r = 1 / r;
                    n1 *= r;
                    n2 *= r;
                    n3 *= r;
                }

                vertexNormals[i][0] = n1;
                vertexNormals[i][1] = n2;
                vertexNormals[i][2] = n3;
            }

            // Smooth normals are indexed by point number, so normalIndex becomes a copy of
            // coordIndex, -1 entries included, and faceNormals becomes the per-point table while
            // faceCount still counts faces.
            System.arraycopy (pi, 0, normalIndex, 0, pi.length);
            faceNormals = vertexNormals;
        }
    }


    protected FieldSlot setCoordIndex;
    protected FieldSlot setTexCoordIndex;
    protected FieldSlot coord;
    protected FieldSlot texCoord;

    protected FieldSlot ccwField;
    protected FieldSlot coordIndex, creaseAngle, solidField;
    protected FieldSlot texCoordIndex;

    /**
     * One row per face in flat mode and one per point in smooth mode; only the first three of the
     * four floats are written.
     */
    protected float[][] faceNormals;
    protected int[] normalIndex;
    protected int faceCount;

    protected float[] boundsCenter = new float[3];
    /**
     * Stays at -1 on each axis until computeBounds runs.
     */
    protected float[] boundsSize = { -1, -1, -1 };
    private boolean boundsComputed = false;
}
