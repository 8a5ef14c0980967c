/*
 * Holds indexed IndexedFaceSet, IndexedLineSet and PointSet geometry. Its points come from the
 * pointField of the AnimationNode held in coordField. handleEvent copies new index lists and
 * reruns the bounds, degenerate-face and normal steps in that order. render computes bounds
 * lazily, skips the node when cullBox rejects its box, and hands itself to the applet's triangle,
 * line or point renderer. computeNormals needs the index list already terminated and free of short
 * faces, so removeDegenerateFaces must run before it.
 */
package com.prirafen.bx3d;

/**
 * Indexed geometry node; index lists use -1 to end each face, and the coordinates are read through
 * coordField's geometry array.
 */
class GeometryNode extends SceneNode
{
	protected Field2 setCoordIndexField;
	protected Field2 setTexCoordIndexField;
	protected Field2 coordField;
	protected Field2 texCoordField;
	protected Field2 ccwField;
	protected Field2 coordIndexField;
	protected Field2 creaseAngleField;
	protected Field2 solidField;
	protected Field2 texCoordIndexField;

	/**
	 * One row per face, of which only the first three floats are used; in smooth mode it is
	 * replaced by one row per coordinate.
	 */
	protected float[][] faceNormals;
	/**
	 * For each coordIndex entry, the faceNormals row to use. It stays null until computeNormals
	 * runs, and render uses that to trigger the first computation.
	 */
	protected int[] normalIndex = null;
	protected int normalCount;

	protected float[] center = new float[3];
	/**
	 * Axis-aligned box handed to cullBox; extent holds -1 until computeBounds fills it.
	 */
	protected float[] extent = new float[]{-1, -1, -1};
	private boolean boundsReady = false;

	/**
	 * Only for an IndexedFaceSet: makes sure the index list ends with -1 and drops faces with fewer than 3
	 * vertices. Example: {0,1,-1,2,3,4,-1} becomes {2,3,4,-1}.
	 */
	private void removeDegenerateFaces ()
	{	if (nodeType != ax_IndexedFaceSet)
			return;

		if (coordIndexField.intArray == null)
			return;

		int count = coordIndexField.intArray.length;
		if (count == 0)
			return;

		// A list without a final -1 gets one appended, so every face, including the last, ends
		// with a terminator.
		if (coordIndexField.intArray[count - 1] != -1)
		{	int[] tmp = new int[count + 1];
			System.arraycopy (coordIndexField.intArray, 0, tmp, 0, count);
			tmp[count] = -1;
			coordIndexField.intArray = tmp;
		}

		// remove faces with less than 3 vertices
		int coords = 0;
		int skipped = 0;
		int length = coordIndexField.intArray.length;
		int kept = 0;

		int[] tmp2 = new int[length];

		for (int i = 0; i < length; i++)
		{	if (coordIndexField.intArray[i] == -1)
			{	if (coords < 3)
				{	skipped++;
				}
				else
				{	System.arraycopy (coordIndexField.intArray, i - coords, tmp2, kept, coords + 1);
					kept += coords + 1;
				}
				coords = 0;
			}
			else
				coords++;
		}

		// setup index list ....
		if (skipped > 0)
		{	System.out.println ("faces with less than 3 vertices in object: " + getName ());

			// The list is replaced only when a face was dropped; otherwise the terminated list
			// stays as it is.
			coordIndexField.intArray = new int[kept];
			System.arraycopy (tmp2, 0, coordIndexField.intArray, 0, kept);
		}
	}

	protected GeometryNode (String name, int type, prirafen3d applet)
	{	super (name, type, applet);

		switch (type)
		{
			case ax_IndexedFaceSet:
			{	setCoordIndexField = new Field2 (this, bx_set_coordIndex);
				setTexCoordIndexField = new Field2 (this, bx_set_texCoordIndex);
				coordField = new Field2 (this, bx_coord);
				texCoordField = new Field2 (this, bx_texCoord);
				ccwField = new Field2 (this, bx_ccw);
				coordIndexField = new Field2 (this, bx_coordIndex);
				creaseAngleField = new Field2 (this, bx_creaseAngle);
				solidField = new Field2 (this, bx_solid);
				texCoordIndexField = new Field2 (this, bx_texCoordIndex);

				coordIndexField.intArray = new int[0];
				texCoordIndexField.intArray = new int[0];
				setCoordIndexField.intArray = new int[0];
				setTexCoordIndexField.intArray = new int[0];
				ccwField.boolValue = true;
				solidField.boolValue = true;
				creaseAngleField.floatValue = 0;
			}
			break;

			case ax_IndexedLineSet:
			{	setCoordIndexField = new Field2 (this, bx_set_coordIndex);
				coordField = new Field2 (this, bx_coord);
				coordIndexField = new Field2 (this, bx_coordIndex);
				// Unlike a face set, the line set leaves coordIndexField.intArray unset here.
				setCoordIndexField.intArray = new int[0];
			}
			break;

			case ax_PointSet:
			{	coordField = new Field2 (this, bx_coord);
			}
			break;
		}
	}

	protected void handleEvent (Field2 field)
	{	applet.needsRender = true;
		switch (field.fieldIndex)
		{
			case bx_set_coordIndex:
			{	coordIndexField.intArray = new int[field.intArray.length];
				System.arraycopy (field.intArray, 0, coordIndexField.intArray, 0, field.intArray.length);
				// Order matters: bounds first, then the list is terminated and cleaned, and only
				// then are normals built, since computeNormals reads three entries at the start of
				// every face.
				computeBounds ();
				removeDegenerateFaces ();
				computeNormals ();
			}
			break;

			case bx_set_texCoordIndex:
			{	texCoordIndexField.intArray = new int[field.intArray.length];
				System.arraycopy (field.intArray, 0, texCoordIndexField.intArray, 0, field.intArray.length);
			}
			break;

			case bx_coord:
			{	computeBounds ();
				computeNormals ();
			}
			case bx_texCoord:
				field.propagate ();
				break;

			default:
				break;
		}
	}

	protected void render (boolean firstPass)
	{	if (!boundsReady)
		{	computeBounds ();
			removeDegenerateFaces ();
		}

		if (!applet.cullBox (center, extent))
			return;

		switch (nodeType)
		{
			case ax_IndexedFaceSet:
				if (coordIndexField.intArray == null)
					return;

				if (normalIndex == null)
					computeNormals ();

				// Cast through SceneNode so the node can be passed as a ShapeNode to the applet
				// renderer.
				applet.renderTriangleSet ((ShapeNode)(SceneNode)this, firstPass);
				break;

			case ax_IndexedLineSet:
				applet.renderIndexedLine ((ShapeNode)(SceneNode)this, firstPass);
				break;

			case ax_PointSet:
				applet.renderPoints ((ShapeNode)(SceneNode)this, firstPass);
				break;
		}
	}

	protected void computeBounds ()
	{	boundsReady = true;

		float maxX, maxY, maxZ, minX, minY, minZ;

		// Flat x, y, z triples. The first point seeds the min and max values, so at least one
		// point must be present, and each pass reads one more point.
		float[] geometry = ((AnimationNode)coordField.nodeValue).pointField.floatArray;
		int limit = geometry.length;
		float x = maxX = minX = geometry[0];
		float y = maxY = minY = geometry[1];
		float z = maxZ = minZ = geometry[2];

		int pos = 3;
		while (pos < limit)
		{	x = geometry[pos++];

			if (x > maxX)
				maxX = x;
			if (x < minX)
				minX = x;

			y = geometry[pos++];
			if (y > maxY)
				maxY = y;
			if (y < minY)
				minY = y;

			z = geometry[pos++];
			if (z > maxZ)
				maxZ = z;
			if (z < minZ)
				minZ = z;
		}

		// Example: x values from -1 to 3 give center 1 and extent 4.
		center[0] = (maxX + minX) / 2;
		center[1] = (maxY + minY) / 2;
		center[2] = (maxZ + minZ) / 2;

		extent[0] = Math.abs (maxX - minX);
		extent[1] = Math.abs (maxY - minY);
		extent[2] = Math.abs (maxZ - minZ);
	}

	/**
	 * IndexedFaceSet: one face normal from the first three vertices of each face, reused for the face's
	 * remaining vertices. In smooth mode these are summed per coordinate, averaged and normalised.
	 */
	protected void computeNormals ()
	{	if (nodeType != ax_IndexedFaceSet)
			return;

		// Any crease angle above 0 turns on smooth normals; the angle is not used as a threshold.
		boolean smooth = creaseAngleField.floatValue > 0;
		float[][] normalList = null;
		float[] count = null;

		float[] geomData = ((AnimationNode)coordField.nodeValue).pointField.floatArray;
		int[] indices = coordIndexField.intArray;
		int limit = indices.length;

		if (limit == 0)
			return;

		normalIndex = new int[limit];

		normalCount = 0;

		int maxCount = geomData.length / 3;

		if (smooth)
		{	normalList = new float[maxCount][4];
			count = new float[maxCount];
		}

		int coords = 0;
		int faces = 0;

		int i = 0;
		while (i < limit)
		{	if (indices[i++] == -1)
				faces++;
		}

		// Counts one more face when the list has no final -1.
		if (indices[limit - 1] != -1)
			faces++;

		faceNormals = new float[faces][4];

		float direction = 1;
		// ccwField true reverses the normal direction, flipping the winding.
		if (ccwField.boolValue)
			direction = -1;

		int index = 0;
		while (index < limit)
		{	int offset = indices[index] << 1;
			offset += indices[index];

			float originX = geomData[offset];
			float originY = geomData[offset + 1];
			float originZ = geomData[offset + 2];

			offset = indices[index + 1] << 1;
			offset += indices[index + 1];

			float xVectorX = geomData[offset] - originX;
			float yVectorX = geomData[offset + 1] - originY;
			float zVectorX = geomData[offset + 2] - originZ;

			offset = indices[index + 2] << 1;
			offset += indices[index + 2];

			float xVectorY = geomData[offset] - originX;
			float yVectorY = geomData[offset + 1] - originY;
			float zVectorY = geomData[offset + 2] - originZ;

			// Cross product of the edges from the first vertex to the second and to the third.
			float xNorm = yVectorX * zVectorY - zVectorX * yVectorY;
			float yNorm = zVectorX * xVectorY - xVectorX * zVectorY;
			float zNorm = xVectorX * yVectorY - yVectorX * xVectorY;

			float magnitude = (float)Math.sqrt (xNorm * xNorm + yNorm * yNorm + zNorm * zNorm);
			// Collinear first vertices give a zero vector, which is stored unnormalised as zero.
			if (magnitude != 0)
			{	magnitude = direction / magnitude;
				xNorm *= magnitude;
				yNorm *= magnitude;
				zNorm *= magnitude;
			}

			faceNormals[normalCount][0] = xNorm;
			faceNormals[normalCount][1] = yNorm;
			faceNormals[normalCount][2] = zNorm;
			normalIndex[index] = normalCount;
			normalIndex[index + 1] = normalCount;
			normalIndex[index + 2] = normalCount;

			if (smooth)
			{	normalList[indices[index]][0] += xNorm;
				normalList[indices[index]][1] += yNorm;
				normalList[indices[index]][2] += zNorm;
				count[indices[index]]++;

				normalList[indices[index + 1]][0] += xNorm;
				normalList[indices[index + 1]][1] += yNorm;
				normalList[indices[index + 1]][2] += zNorm;
				count[indices[index + 1]]++;

				normalList[indices[index + 2]][0] += xNorm;
				normalList[indices[index + 2]][1] += yNorm;
				normalList[indices[index + 2]][2] += zNorm;
				count[indices[index + 2]]++;
			}

			// Scans from the fourth entry up to the face's -1; coords ends one past the
			// terminator, so index moves to the next face. Example: {2,3,4,-1} gives coords 4.
			coords = 3;

			while (indices[index + coords++] != -1)
			{	normalIndex[index + coords - 1] = normalCount;
				if (smooth)
				{	int pos = indices[index + coords - 1];
					normalList[pos][0] += xNorm;
					normalList[pos][1] += yNorm;
					normalList[pos][2] += zNorm;
					count[pos]++;
				}
			}

			index += coords;
			normalCount++;
		}

		if (smooth)
		{	float vertexCount;

			// average normals per coordinate
			for (i = 0; i < maxCount; i++)
			{	float xNorm = normalList[i][0];
				float yNorm = normalList[i][1];
				float zNorm = normalList[i][2];
				vertexCount = count[i];

				// Each coordinate's sum is averaged, then scaled to unit length; coordinates no
				// face used stay zero.
				if (vertexCount != 0)
				{	vertexCount = 1 / vertexCount;
					xNorm *= vertexCount;
					yNorm *= vertexCount;
					zNorm *= vertexCount;
				}

				vertexCount = (float)Math.sqrt (xNorm * xNorm + yNorm * yNorm + zNorm * zNorm);

				if (vertexCount != 0)
				{	vertexCount = 1 / vertexCount;
					xNorm *= vertexCount;
					yNorm *= vertexCount;
					zNorm *= vertexCount;
				}
				normalList[i][0] = xNorm;
				normalList[i][1] = yNorm;
				normalList[i][2] = zNorm;
			}

			// In smooth mode every entry, including each -1, points at its own coordinate's row,
			// and faceNormals becomes the per-coordinate list.
			System.arraycopy (coordIndexField.intArray, 0, normalIndex, 0, coordIndexField.intArray.length);
			faceNormals = normalList;
		}
	}
}
