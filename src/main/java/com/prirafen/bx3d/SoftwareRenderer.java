/*
 * Rasterizes a scene in software into an int RGB array that a MemoryImageSource turns into an
 * image. Each render call copies the background into pixels at the current scale, resets depth and
 * walks the scene; endFrame then downsamples supersampled output and publishes it. The public draw
 * methods scale vertices to the buffer, clip them against the near plane and the four screen edges
 * into pooled arrays, and split the result into a triangle fan. For each triangle, setupGradients
 * and the two edge setups fill shared fields that the span fillers and stepEdges read row by row,
 * using material state from loadSettings.
 */
package com.prirafen.bx3d;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Keeps all per-frame and per-triangle values in fields rather than locals, so one instance draws
 * one primitive at a time, and each setup method must run before the span methods that read what
 * it left.
 */
class SoftwareRenderer implements RenderBackend
{
	/**
	 * Bound in init to the array that pixels referred to then; endFrame re-sends the current
	 * pixels array with the current width.
	 */
	private MemoryImageSource pixelSource;

	private prirafen3d applet;
	/**
	 * Set at the start of each render from the antialias mode; when true, the frame is drawn at
	 * twice the view size on each axis.
	 */
	protected boolean supersampling = false;
	/**
	 * Cleared for good once allocating the doubled buffers fails.
	 */
	private boolean supersampleAllowed = true;
	/**
	 * Multiplier from view coordinates to buffer coordinates: 2 when supersampling, 0.5 when
	 * zoomed, otherwise 1. It is applied to screen positions, to invZ and to focalLength.
	 */
	private float scaleFactor = 1.0F;
	private boolean visible;
	/**
	 * Copied from the applet each frame; clipNear keeps vertices for which z + nearPlane <= 0.
	 */
	private float nearPlane;
	/**
	 * Set to 0.01 in updateBufferSize and multiplied into every invZ, including the ones clipNear
	 * creates.
	 */
	private float depthScale;
	private float focalLength;
	private float centerX;
	private float centerY;

	/**
	 * Size of the current buffer, which updateBufferSize can change each frame; spans and screen
	 * clipping use it rather than the applet size.
	 */
	protected int width;
	protected int height;
	protected int pixelCount;

	/**
	 * Colour buffer being drawn into. During a supersampled frame it is the doubled array, and
	 * sparePixels holds the one bound to pixelSource.
	 */
	private int[] pixels;
	/**
	 * Background at the applet's size as of init, copied into pixels at the start of each frame.
	 */
	private int[] sourcePixels;
	/**
	 * Per-pixel depth in units of 65536 / invZ; a smaller value is nearer and wins, and
	 * Integer.MAX_VALUE marks a pixel with nothing drawn yet.
	 */
	private int[] depthBuffer;

	/**
	 * Second pair of buffers for supersampling, allocated once at the doubled size and swapped
	 * with pixels and depthBuffer.
	 */
	private int[] sparePixels;
	private int[] spareDepth;
	private boolean hasTexture;
	private boolean hasIntensity;
	/**
	 * When false, spans blend with the existing pixel and leave depthBuffer unchanged.
	 */
	private boolean opaque = true;
	private boolean bilinear;

	/**
	 * Derived in loadSettings from the texture length. The mask keeps the integer texel bits of a
	 * 16.16 coordinate, the shift moves a row number down to row * size, and the scale maps u and
	 * v from 0..1 to 0..size-1.
	 */
	private int textureMask;
	private int textureShift;
	private float textureScale;

	private int colorMode;

	private int diffuseR;
	private int diffuseG;
	private int diffuseB;
	private int fillColor;
	private int addR;
	private int addG;
	private int addB;

	private int[] texture;
	/**
	 * Blend weights are stored as weight << 8, so adding a channel value forms a mulTable index;
	 * the top byte of srcWeightOffset also becomes the alpha byte that the spans write.
	 */
	private int destWeightOffset;
	private int srcWeightOffset;

	/**
	 * Scratch copies of the caller's vertices, scaled to the current buffer and reused by every
	 * drawTriangle and drawLine call.
	 */
	Vertex vertexA = new Vertex();
	Vertex vertexB = new Vertex();
	Vertex vertexC = new Vertex();

	/**
	 * reciprocals[n] holds 1/n for the 1 to 16 pixels of a span's last run, so that run's step
	 * needs no division.
	 */
	private float[] reciprocals;
	/**
	 * Weighted-blend table with 256 x 256 entries, filled in init.
	 */
	private int[] mulTable;

	/**
	 * Per-pixel derivatives in x and y of invZ, uOverZ (S), vOverZ (T) and intensity (D) for the
	 * current triangle, all set by setupGradients.
	 */
	private float gradientInvZx;
	private float gradientInvZy;
	private float gradientSx;
	private float gradientSy;
	private float gradientTx;
	private float gradientTy;
	private float gradientDx;
	private float gradientDy;
	/**
	 * Rounding added to a 16.16 texture coordinate before truncation: 0x8000 is half a texel and
	 * 0x7FFF just under half, picked by the direction the coordinate changes in.
	 */
	private long biasS;
	private long biasT;
	private long biasD;
	/**
	 * Change across 16 pixels in x, used to jump one perspective block at a time.
	 */
	private float stepInvZ;
	private float stepS;
	private float stepT;
	private float stepD;

	/**
	 * Stepping state of the forward-walking edge. scanlineStart is the first column of the current
	 * row and moves by edgeStepX each row, plus one more column whenever edgeError, after
	 * edgeRemainder is added, reaches edgeDenominator.
	 */
	private int scanlineStart;
	private int edgeStepX;
	private int edgeRemainder;
	private int edgeDenominator;
	private int edgeError;
	/**
	 * Buffer offset of the current row's first pixel. Only setupLeftEdge sets it, so both edges
	 * work on the forward edge's row.
	 */
	private int rowIndex;
	private int remainingLeftRows;

	/**
	 * Values at scanlineStart on the current row. Step is the change per row at the whole-column
	 * step, and Delta the extra change when the edge moves one more column.
	 */
	private float edgeInvZ;
	private float edgeInvZStep;
	private float edgeInvZDelta;
	private float edgeS;
	private float edgeSStep;
	private float edgeSDelta;
	private float edgeT;
	private float edgeTStep;
	private float edgeTDelta;
	private float edgeD;
	private float edgeDStep;
	private float edgeDDelta;

	/**
	 * The same stepping state for the backward-walking edge; rightScanX is the first column past
	 * the span.
	 */
	private int rightScanX;
	private int rightEdgeStep;
	private int rightRemainder;
	private int rightDenominator;
	private int rightError;
	private int remainingRightRows;

	/**
	 * Values at rightScanX, one pixel past the span's last pixel.
	 */
	private float rightEdgeInvZ;
	private float rightEdgeInvZStep;
	private float rightEdgeInvZDelta;
	private float rightEdgeS;
	private float rightEdgeSStep;
	private float rightEdgeSDelta;
	private float rightEdgeT;
	private float rightEdgeTStep;
	private float rightEdgeTDelta;
	private float rightEdgeD;
	private float rightEdgeDStep;
	private float rightEdgeDDelta;

	/**
	 * Holds one fan triangle at indexes 0..2. rasterizeTriangle copies it to 3..5, so the array
	 * needs at least six slots.
	 */
	private Vertex[] polyBuffer = new Vertex[10];
	private Vertex[] inputPoly;
	private Vertex[] outputPoly;
	/**
	 * Two arrays that the clip stages swap, one read and one written per stage, with 20 slots
	 * each.
	 */
	private Vertex[] clipPool0;
	private Vertex[] clipPool1;
	/**
	 * Preallocated vertices that the clip stages hand out as intersection points. poolIndex
	 * restarts at every clipped primitive, so a pooled vertex stays valid only until the next draw
	 * call.
	 */
	private Vertex[] vertexPool;
	private int poolIndex;

	/**
	 * Created once in init over pixelSource; it shows whatever endFrame last published.
	 */
	protected Image offscreenImage;

	public void refresh()
	{
	}

	public void setVisible(boolean pvisible)
	{
		visible = pvisible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void init(prirafen3d papplet, int pwidth, int pheight, Image picon)
	{
		applet = papplet;
		applet.renderMode = 1;

		// Seventeen entries because last runs are 1 to 16 pixels long. Entry 0 is infinite, and
		// the lookup is reached only after remainderSteps has been checked for zero.
		reciprocals = new float[17];
		for(int i = 0; i < 17; i++)
		{
			reciprocals[i] = 1.0F / i;
		}

		// mulTable[a + (b << 8)] = a * b / 255
		mulTable = new int[65536];
		// For example, mulTable[200 + (128 << 8)] is 200 * 128 / 255 = 100 after integer
		// truncation. The largest index, 255 + 255 * 256, is 65535, the last slot.
		for(int i = 0; i < 256; i++)
		{
			for(int j = 0; j < 256; j++)
			{
				mulTable[i + (j << 8)] = i * j / 255;
			}
		}

		clipPool0 = new Vertex[20];
		clipPool1 = new Vertex[20];
		vertexPool = new Vertex[20];
		for(int i = 0; i < 20; i++)
		{
			vertexPool[i] = new Vertex();
		}

		width = pwidth;
		height = pheight;
		pixelCount = width * height;
		pixels = new int[pixelCount];
		// Sized by the applet, not by pwidth and pheight, because prepareBuffers rescales the
		// background to the buffer size each frame.
		sourcePixels = new int[applet.width * applet.height];
		depthBuffer = new int[pixelCount];

		// The 24-bit model defines only red, green and blue masks, so the alpha byte that the span
		// fillers write does not reach the displayed image.
		pixelSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, width);
		pixelSource.setAnimated(true);
		pixelSource.setFullBufferUpdates(true);
		offscreenImage = applet.getToolkit().createImage(pixelSource);
		pixelSource.newPixels();
	}

	public Component getComponent()
	{
		return null;
	}

	public void dispose()
	{
	}

	/**
	 * Supersampling renders at twice the view size and zoomEnabled at half. If the doubled
	 * buffers cannot be allocated, supersampleAllowed turns supersampling off for good and the full
	 * view size is used.
	 */
	private void updateBufferSize()
	{
		// When supersampleAllowed is false, this branch is skipped and the zoom or plain branch
		// sizes the buffers.
		if(supersampling && supersampleAllowed)
		{
			// For example, a 320x240 view gives a 640x480 buffer with pixelCount 307200.
			width = applet.width << 1;
			height = applet.height << 1;
			pixelCount = width * height;
			scaleFactor = 2.0F;

			// Allocated only on the first supersampled frame; later frames reuse these arrays, so
			// they keep that frame's size.
			if(sparePixels == null)
			{
				try
				{
					sparePixels = new int[pixelCount];
					spareDepth = new int[pixelCount];
				}
				catch(Throwable ex)
				{
					// Any Throwable, including OutOfMemoryError, lands here: the view size is used
					// and supersampling is not tried again.
					supersampleAllowed = false;
					width = applet.width;
					height = applet.height;
					pixelCount = width * height;
					scaleFactor = 1.0F;
					supersampling = false;
				}
			}

			// The array bound to pixelSource in init sits in sparePixels while rendering.
			// endFrame swaps back and writes the final image into it, so both swaps must
			// stay paired.
			if(supersampleAllowed)
			{
				int[] swap = sparePixels;
				sparePixels = pixels;
				pixels = swap;

				int[] swapDepth = spareDepth;
				spareDepth = depthBuffer;
				depthBuffer = swapDepth;
			}
		}
		else if(applet.zoomEnabled)
		{
			// For example, a 640x480 view renders at 320x240, and focalLength is halved below so
			// the projection of clipped vertices shrinks the same way.
			width = applet.width >> 1;
			height = applet.height >> 1;
			pixelCount = width * height;
			scaleFactor = 0.5F;
		}
		else
		{
			width = applet.width;
			height = applet.height;
			pixelCount = width * height;
			scaleFactor = 1.0F;
			supersampling = false;
		}

		// Projection centre in buffer pixels, read only by clipNear when it projects new vertices;
		// for example, width 640 gives 320.
		centerX = width >> 1;
		centerY = height >> 1;
		nearPlane = applet.nearPlane;
		depthScale = 0.01F;
		// Scaled with the buffer because clipNear projects its new vertices directly into buffer
		// coordinates, while caller vertices get scaleFactor in drawTriangle.
		focalLength = applet.focalLength * scaleFactor;
	}

	/**
	 * Copies material and blend settings from the applet. Matching on array length, a texture is
	 * accepted only for square power-of-two sizes from 32 to 512 texels per side.
	 */
	public void loadSettings()
	{
		hasTexture = applet.hasTexCoords;
		hasIntensity = applet.shapeLit;
		opaque = applet.drawPass;

		destWeightOffset = applet.transparencyValue;
		srcWeightOffset = applet.transparencyMask;

		colorMode = applet.colorMode;
		diffuseR = applet.colorR;
		diffuseG = applet.colorG;
		diffuseB = applet.colorB;
		fillColor = applet.packedColor;

		addR = applet.emissiveR;
		addG = applet.emissiveG;
		addB = applet.emissiveB;

		if(hasTexture)
		{
			texture = applet.samples;

			// Worked case for 64x64 (length 4096): scale 63 maps u from 0..1 to 0..63 texels, mask
			// 0x3F0000 keeps six integer bits of a 16.16 coordinate, and shift 10 turns integer t
			// into t * 64, the row offset.
			switch(texture.length)
			{
				case 1024:
					textureScale = 31;
					textureMask = 0x1F0000;
					textureShift = 11;
					break;
				case 4096:
					textureScale = 63;
					textureMask = 0x3F0000;
					textureShift = 10;
					break;
				case 16384:
					textureScale = 127;
					textureMask = 0x7F0000;
					textureShift = 9;
					break;
				case 65536:
					textureScale = 255;
					textureMask = 0xFF0000;
					textureShift = 8;
					break;
				case 262144:
					textureScale = 511;
					textureMask = 0x1FF0000;
					textureShift = 7;
					break;
				// Any other length turns texturing off for this material, so rasterizeTriangle
				// uses drawSpansFlat.
				default:
					hasTexture = false;
			}
		}
	}

	public void endPrimitive() { }

	public int[] filterPixels(int[] pixels, int width, int height, boolean linear)
	{
		return pixels;
	}

	/**
	 * Order matters. supersampling is decided before updateBufferSize sizes the buffers, and
	 * prepareBuffers fills them before any node draws. endFrame must run last. Light
	 * counts reset every frame, so the headlight is always slot 0, four floats per directional
	 * light.
	 */
	public final void render(SceneRoot root, boolean refine)
	{
		// Mode 1 always applies and mode 2 only with refine. The same rule picks filtered
		// texturing from bilinearMode.
		supersampling = (applet.antialiasMode == 1) | ((applet.antialiasMode == 2) & refine);
		bilinear = (applet.bilinearMode == 1) | ((applet.bilinearMode == 2) & refine);

		// The applet's counters restart at zero each frame, before the scene traversal adds to
		// them.
		applet.pointCount = 0;
		applet.faceCount = 0;
		applet.normalCount = 0;
		applet.lightTotal = 0;
		applet.renderCount = 0;

		// light pointing along the view direction
		if(applet.boundNavigation.headlightField.boolValue)
		{
			applet.lightData[applet.lightTotal * 4 + 0] = 0.0F;
			applet.lightData[applet.lightTotal * 4 + 1] = 0.0F;
			applet.lightData[applet.lightTotal * 4 + 2] = -1.0F;
			applet.lightData[applet.lightTotal * 4 + 3] = 1.0F;

			applet.lightTotal++;
		}

		applet.prepareFrame();
		updateBufferSize();
		prepareBuffers();
		// The root is traversed with viewMatrix as both arguments, then renderNodes runs with true
		// and then with false before the frame is finished.
		root.renderNode(applet.viewMatrix, applet.viewMatrix);
		applet.renderNodes(true);
		applet.renderNodes(false);
		endFrame();
	}

	/**
	 * Copies the background into pixels at the current buffer scale, then sets every depth entry
	 * to Integer.MAX_VALUE so the first fragment at each pixel passes the strict less-than test.
	 */
	private final void prepareBuffers()
	{
		if(supersampling)
		{
			// Each source pixel fills a 2x2 block. For a 320-wide view (width 640), one source row
			// writes indexes 0..639 and 640..1279 in pairs, leaving bufferIndex at 640; the extra
			// += width then moves it past the second row to 1280.
			int bufferIndex = 0;
			int sourceIndex = 0;

			for(int y = height >> 1; --y >= 0;)
			{
				for(int x = width >> 1; --x >= 0;)
				{
					pixels[bufferIndex + 0] = pixels[bufferIndex + 1] = pixels[bufferIndex + 0 + width] = pixels[bufferIndex + 1 + width] = sourcePixels[sourceIndex++];
					bufferIndex += 2;
				}

				bufferIndex += width;
			}
		}
		else if(applet.zoomEnabled)
		{
			int bufferIndex = 0;
			int sourceIndex = 0;

			// Takes every other pixel of every other source row. The inner loop covers one source
			// row (2 * width), and the skip passes the next, e.g. applet.width 640 with width 320.
			for(int y = height; --y >= 0;)
			{
				for(int x = width; --x >= 0;)
				{
					pixels[bufferIndex++] = sourcePixels[sourceIndex];
					sourceIndex += 2;
				}

				sourceIndex += width << 1;
			}
		}
		else
		{
			// At scale 1 the buffer and the source have the same size, so one copy of pixelCount
			// entries covers the frame.
			System.arraycopy(sourcePixels, 0, pixels, 0, pixelCount);
		}

		for(int p = pixelCount; --p >= 0;)
		{
			depthBuffer[p] = Integer.MAX_VALUE;
		}
	}

	/**
	 * The input must hold at least applet.width * applet.height pixels as of init.
	 */
	public final void setSourcePixels(int[] pixels)
	{
		System.arraycopy(pixels, 0, sourcePixels, 0, sourcePixels.length);
	}

	/**
	 * Vertices need screenX, screenY, invZ and clipFlags set, and u and v when a texture is
	 * loaded. Each flag bit marks a plane the vertex lies outside, going by the clipper each bit
	 * triggers: 16 near, 1 left, 2 right, 4 top, 8 bottom.
	 */
	public final void drawTriangle(Vertex va, Vertex vb, Vertex vc)
	{
		int vertexCount = 3;

		vertexA.x = va.x;
		vertexA.y = va.y;
		vertexA.z = va.z;
		vertexA.intensity = va.intensity;
		vertexA.clipFlags = va.clipFlags;
		vertexA.screenX = va.screenX * scaleFactor;
		vertexA.screenY = va.screenY * scaleFactor;
		vertexA.invZ = va.invZ * scaleFactor * depthScale;

		vertexB.x = vb.x;
		vertexB.y = vb.y;
		vertexB.z = vb.z;
		vertexB.intensity = vb.intensity;
		vertexB.clipFlags = vb.clipFlags;
		vertexB.screenX = vb.screenX * scaleFactor;
		vertexB.screenY = vb.screenY * scaleFactor;
		vertexB.invZ = vb.invZ * scaleFactor * depthScale;

		vertexC.x = vc.x;
		vertexC.y = vc.y;
		vertexC.z = vc.z;
		vertexC.intensity = vc.intensity;
		vertexC.clipFlags = vc.clipFlags;
		vertexC.screenX = vc.screenX * scaleFactor;
		vertexC.screenY = vc.screenY * scaleFactor;
		vertexC.invZ = vc.invZ * scaleFactor * depthScale;

		if(hasTexture)
		{
			vertexA.u = va.u;
			vertexA.v = va.v;
			vertexB.u = vb.u;
			vertexB.v = vb.v;
			vertexC.u = vc.u;
			vertexC.v = vc.v;

			// uOverZ and vOverZ are u and v in texel units times invZ, which vary linearly across
			// the screen; for example, u = 0.5 with scale 63 and invZ 2 gives 63.
			vertexA.uOverZ = vertexA.u * vertexA.invZ * textureScale;
			vertexA.vOverZ = vertexA.v * vertexA.invZ * textureScale;
			vertexB.uOverZ = vertexB.u * vertexB.invZ * textureScale;
			vertexB.vOverZ = vertexB.v * vertexB.invZ * textureScale;
			vertexC.uOverZ = vertexC.u * vertexC.invZ * textureScale;
			vertexC.vOverZ = vertexC.v * vertexC.invZ * textureScale;
		}

		// The OR means a plane is clipped against only when at least one vertex lies outside it.
		int clipFlags = vertexA.clipFlags | vertexB.clipFlags | vertexC.clipFlags;

		if(clipFlags != 0)
		{
			// The triangle starts in outputPoly so that the swap before each stage makes the
			// previous result the next stage's input.
			inputPoly = clipPool0;
			outputPoly = clipPool1;
			poolIndex = 0;

			outputPoly[0] = vertexA;
			outputPoly[1] = vertexB;
			outputPoly[2] = vertexC;

			if((clipFlags & 16) != 0)
			{
				// clip against the near plane; afterwards all screen edges have to be checked
				Vertex[] temp = outputPoly;
				outputPoly = inputPoly;
				inputPoly = temp;

				// Fewer than three vertices means the polygon lies wholly outside this plane, and
				// nothing is drawn.
				if((vertexCount = clipNear(vertexCount)) < 3)
				{
					return;
				}

				// Near-plane intersections come from vertexPool with fresh screen positions but no
				// flags, so the flags can no longer tell which screen edges are crossed.
				clipFlags = 63;
			}

			if((clipFlags & 1) != 0)
			{
				Vertex[] temp = outputPoly;
				outputPoly = inputPoly;
				inputPoly = temp;

				if((vertexCount = clipXMin(vertexCount)) < 3)
				{
					return;
				}
			}

			if((clipFlags & 2) != 0)
			{
				Vertex[] temp = outputPoly;
				outputPoly = inputPoly;
				inputPoly = temp;

				if((vertexCount = clipXMax(vertexCount)) < 3)
				{
					return;
				}
			}

			if((clipFlags & 4) != 0)
			{
				Vertex[] temp = outputPoly;
				outputPoly = inputPoly;
				inputPoly = temp;

				if((vertexCount = clipYMin(vertexCount)) < 3)
				{
					return;
				}
			}

			if((clipFlags & 8) != 0)
			{
				Vertex[] temp = outputPoly;
				outputPoly = inputPoly;
				inputPoly = temp;

				if((vertexCount = clipYMax(vertexCount)) < 3)
				{
					return;
				}
			}
		}
		else
		{
			// The unclipped path reuses clipPool0 and leaves poolIndex alone, since no vertices
			// are created.
			outputPoly = clipPool0;
			outputPoly[0] = vertexA;
			outputPoly[1] = vertexB;
			outputPoly[2] = vertexC;
		}

		// For example, cutting one corner off leaves 4 vertices, drawn as triangles (0,1,2) and
		// (0,2,3); n vertices give n - 2 triangles.
		polyBuffer[0] = outputPoly[0];

		// draw the clipped polygon as a triangle fan
		for(int i = 1; i < vertexCount - 1; i++)
		{
			polyBuffer[1] = outputPoly[i];
			polyBuffer[2] = outputPoly[i + 1];

			// Gradients are recomputed for each fan triangle from its own snapped corners before
			// it is rasterized.
			setupGradients(polyBuffer[0], polyBuffer[1], polyBuffer[2]);
			rasterizeTriangle(polyBuffer, 3);
		}
	}

	/**
	 * Copies the vertices into scratch fields scaled to the current buffer, as drawTriangle does,
	 * so the caller's are unchanged. The line is clipped against all five planes in a fixed order.
	 */
	public void drawLine(Vertex va, Vertex vb)
	{
		vertexA.x = va.x;
		vertexA.y = va.y;
		vertexA.z = va.z;
		vertexA.clipFlags = va.clipFlags;
		vertexA.screenX = va.screenX * scaleFactor;
		vertexA.screenY = va.screenY * scaleFactor;
		vertexA.invZ = va.invZ * scaleFactor * depthScale;

		vertexB.x = vb.x;
		vertexB.y = vb.y;
		vertexB.z = vb.z;
		vertexB.clipFlags = vb.clipFlags;
		vertexB.screenX = vb.screenX * scaleFactor;
		vertexB.screenY = vb.screenY * scaleFactor;
		vertexB.invZ = vb.invZ * scaleFactor * depthScale;

		va = vertexA;
		vb = vertexB;

		// Each stage here swaps the two clip arrays explicitly, and once any flag is set, all five
		// stages run in the order near, left, top, right, bottom.
		if((va.clipFlags | vb.clipFlags) != 0)
		{
			int vertexCount = 3;

			// the line is clipped as a degenerate triangle
			inputPoly = clipPool0;
			outputPoly = clipPool1;
			poolIndex = 0;
			inputPoly[0] = va;
			inputPoly[1] = vb;
			inputPoly[2] = va;

			// A stage that leaves fewer than three vertices has discarded the line.
			if((vertexCount = clipNear(vertexCount)) < 3)
			{
				return;
			}

			inputPoly = clipPool1;
			outputPoly = clipPool0;

			if((vertexCount = clipXMin(vertexCount)) < 3)
			{
				return;
			}

			inputPoly = clipPool0;
			outputPoly = clipPool1;

			if((vertexCount = clipYMin(vertexCount)) < 3)
			{
				return;
			}

			inputPoly = clipPool1;
			outputPoly = clipPool0;

			if((vertexCount = clipXMax(vertexCount)) < 3)
			{
				return;
			}

			inputPoly = clipPool0;
			outputPoly = clipPool1;

			if((vertexCount = clipYMax(vertexCount)) < 3)
			{
				return;
			}
		}
		else
		{
			outputPoly = clipPool0;
			outputPoly[0] = va;
			outputPoly[1] = vb;
			outputPoly[2] = va;
		}

		// Only the first two vertices of the result are drawn, whatever count the clip stages
		// returned.
		drawLineFast(outputPoly[0], outputPoly[1]);
	}

	/**
	 * Steps one pixel at a time along the longer axis, using 24.8 fixed-point positions and a
	 * linearly stepped invZ / 65536, and writes fillColor wherever the depth test passes.
	 */
	private void drawLineFast(Vertex p0, Vertex p1)
	{
		int p0x, p0y;
		int p1x, p1y;
		float p0z;
		float p1z;

		p0x = (int)(p0.screenX * 256.0F);
		p0y = (int)(p0.screenY * 256.0F);
		p0z = p0.invZ / 65536.0F;
		p1x = (int)(p1.screenX * 256.0F);
		p1y = (int)(p1.screenY * 256.0F);
		p1z = p1.invZ / 65536.0F;

		int dx = p1x - p0x;
		int dy = p1y - p0y;
		float dz = p1z - p0z;

		int adx = (dx < 0 ? -dx : dx);
		int ady = (dy < 0 ? -dy : dy);

		// Once this test passes, at least one delta is 256 or more, so the longer one is too; d
		// below is then at least 1 and the divisions by d cannot be by zero.
		if((adx >> 8) == 0 && (ady >> 8) == 0)
		{
			return;
		}

		int mx, my;
		int d;

		// Example: from (10, 10) to (20, 15), dx is 2560 and dy 1280, so mx is 256, d is 10 and my
		// is 128, half a pixel per step. The loop plots x = 10 to 19, d points in all, and leaves
		// the end point unplotted.
		if(adx > ady)
		{
			mx = 256;

			if(dx < 0)
			{
				mx = -256;
				dx = -dx;
			}

			d = (dx >> 8);
			my = dy / d;
		}
		else
		{
			my = 256;

			if(dy < 0)
			{
				my = -256;
				dy = -dy;
			}

			d = (dy >> 8);
			mx = dx / d;
		}

		float dd = dz / d;

		int maxX = width << 8;
		int maxY = height << 8;

		do
		{
			if(p0x >= 0 && p0x < maxX && p0y >= 0 && p0y < maxY)
			{
				int bufferOffset = width * (p0y >> 8) + (p0x >> 8);
				// 1 / p0z equals 65536 / invZ, the depth scale the span fillers use; the <= test
				// lets a line win a tie with a surface already drawn at that depth.
				int z = (int)(1.0F / p0z);

				if(z <= depthBuffer[bufferOffset])
				{
					pixels[bufferOffset] = fillColor;
					depthBuffer[bufferOffset] = z;
				}
			}

			p0x += mx;
			p0y += my;
			p0z += dd;
		}
		while(--d > 0);
	}

	/**
	 * Plots one fillColor pixel without writing depth; pz is scaled by scaleFactor and depthScale
	 * the way drawTriangle scales invZ. bufferOffset may fall outside the buffer, but the
	 * short-circuit && reads depthBuffer only after all four bounds checks pass.
	 */
	public void drawPoint(float px, float py, float pz)
	{
		int sx = (int)(px * scaleFactor);
		int sy = (int)(py * scaleFactor);
		int depth = (int)(1.0F / ((pz * scaleFactor) * depthScale / 65535.0F));
		int bufferOffset = sy * width + sx;

		if(sx >= 0 && sx < width && sy >= 0 && sy < height && depth < depthBuffer[bufferOffset])
		{
			pixels[bufferOffset] = fillColor;
		}
	}

	/**
	 * One Sutherland-Hodgman pass from inputPoly to outputPoly, walking each edge from the
	 * previous vertex vs to ve. A crossing emits an intersection, and ve is kept when it lies
	 * inside, where z + nearPlane <= 0. The returned count can be 0.
	 */
	private int clipNear(int vertexCount)
	{
		Vertex vs = inputPoly[vertexCount - 1];
		float ds = vs.z + nearPlane;
		int si = ds <= 0 ? 1 : 0;
		int outPos = 0;

		for(int i = 0; i < vertexCount; i++)
		{
			Vertex ve = inputPoly[i];
			float de = ve.z + nearPlane;
			int ei = (de <= 0 ? 1 : 0);

			if((si ^ ei) != 0)
			{
				// t is the fraction of the way from vs to ve where the distance reaches zero.
				// Example: nearPlane 1, vs.z 0 (ds 1) and ve.z -3 (de -2) give t = 1/3, and 0 +
				// (-3) * 1/3 = -1, the value n.z takes.
				float t = ds / (ds - de);
				Vertex n = vertexPool[poolIndex++];

				n.z = -nearPlane;
				// Eye-space x, y, u and v are interpolated and then reprojected, because they vary
				// linearly in eye space rather than on the screen.
				n.x = vs.x + (ve.x - vs.x) * t;
				n.y = vs.y + (ve.y - vs.y) * t;

				// project the new vertex onto the screen
				float h = focalLength / -nearPlane;

				n.screenX = h * n.x + centerX;
				n.screenY = -h * n.y + centerY;
				n.invZ = h * depthScale;

				if(hasTexture)
				{
					// uOverZ and vOverZ are rebuilt from the new invZ and textureScale, the way
					// drawTriangle builds them.
					n.u = vs.u + (ve.u - vs.u) * t;
					n.v = vs.v + (ve.v - vs.v) * t;
					n.uOverZ = n.invZ * n.u * textureScale;
					n.vOverZ = n.invZ * n.v * textureScale;
				}

				if(hasIntensity)
				{
					n.intensity = vs.intensity + (ve.intensity - vs.intensity) * t;
				}

				outputPoly[outPos++] = n;
			}

			if(ei != 0)
			{
				outputPoly[outPos++] = ve;
			}

			vs = ve;
			ds = de;
			si = ei;
		}

		return outPos;
	}

	/**
	 * The same pass against screenX >= 0, interpolating only screen-linear values: screenY, invZ,
	 * uOverZ, vOverZ and intensity. New vertices keep stale x, y, z, u and v; in both callers,
	 * clipNear, the only reader of those fields, runs before any screen stage.
	 */
	private int clipXMin(int vertexCount)
	{
		Vertex vs = inputPoly[vertexCount - 1];
		float ds = vs.screenX;
		int si = ds >= 0 ? 1 : 0;
		int outPos = 0;

		for(int i = 0; i < vertexCount; i++)
		{
			Vertex ve = inputPoly[i];
			float de = ve.screenX;
			int ei = de >= 0 ? 1 : 0;

			if((si ^ ei) != 0)
			{
				Vertex n = vertexPool[poolIndex++];
				// Example: vs.screenX -4 and ve.screenX 12 give t = -4 / (-4 - 12) = 0.25, so the
				// new vertex sits a quarter of the way from vs.
				float t = ds / (ds - de);

				n.screenX = 0.0F;
				n.screenY = vs.screenY + (ve.screenY - vs.screenY) * t;
				n.invZ = vs.invZ + (ve.invZ - vs.invZ) * t;

				if(hasTexture)
				{
					n.uOverZ = vs.uOverZ + (ve.uOverZ - vs.uOverZ) * t;
					n.vOverZ = vs.vOverZ + (ve.vOverZ - vs.vOverZ) * t;
				}

				if(hasIntensity)
				{
					n.intensity = vs.intensity + (ve.intensity - vs.intensity) * t;
				}

				outputPoly[outPos++] = n;
			}

			if(ei != 0)
			{
				outputPoly[outPos++] = ve;
			}

			vs = ve;
			ds = de;
			si = ei;
		}

		return outPos;
	}

	/**
	 * Matches clipXMin against screenY >= 0; new vertices lie on row 0.
	 */
	private int clipYMin(int vertexCount)
	{
		Vertex vs = inputPoly[vertexCount - 1];
		float ds = vs.screenY;
		int si = ds >= 0 ? 1 : 0;
		int outPos = 0;

		for(int i = 0; i < vertexCount; i++)
		{
			Vertex ve = inputPoly[i];
			float de = ve.screenY;
			int ei = (de >= 0 ? 1 : 0);

			if((si ^ ei) != 0)
			{
				Vertex n = vertexPool[poolIndex++];
				float t = ds / (ds - de);

				n.screenX = vs.screenX + (ve.screenX - vs.screenX) * t;
				n.screenY = 0.0F;
				n.invZ = vs.invZ + (ve.invZ - vs.invZ) * t;

				if(hasTexture)
				{
					n.uOverZ = vs.uOverZ + (ve.uOverZ - vs.uOverZ) * t;
					n.vOverZ = vs.vOverZ + (ve.vOverZ - vs.vOverZ) * t;
				}

				if(hasIntensity)
				{
					n.intensity = vs.intensity + (ve.intensity - vs.intensity) * t;
				}

				outputPoly[outPos++] = n;
			}

			if(ei != 0)
			{
				outputPoly[outPos++] = ve;
			}

			vs = ve;
			ds = de;
			si = ei;
		}

		return outPos;
	}

	/**
	 * Inside means screenX <= width, so a vertex exactly on the right border is kept; spans stop
	 * before rightScanX, so the last column they reach is width - 1.
	 */
	private int clipXMax(int vertexCount)
	{
		Vertex vs = inputPoly[vertexCount - 1];
		float ds = width - vs.screenX;
		int si = ds >= 0 ? 1 : 0;
		int outPos = 0;

		for(int i = 0; i < vertexCount; i++)
		{
			Vertex ve = inputPoly[i];
			float de = width - ve.screenX;
			int ei = (de >= 0 ? 1 : 0);

			if((si ^ ei) != 0)
			{
				float t = ds / (ds - de);
				Vertex n = vertexPool[poolIndex++];

				n.screenX = width;
				n.screenY = vs.screenY + (ve.screenY - vs.screenY) * t;
				n.invZ = vs.invZ + (ve.invZ - vs.invZ) * t;

				if(hasTexture)
				{
					n.uOverZ = vs.uOverZ + (ve.uOverZ - vs.uOverZ) * t;
					n.vOverZ = vs.vOverZ + (ve.vOverZ - vs.vOverZ) * t;
				}

				if(hasIntensity)
				{
					n.intensity = vs.intensity + (ve.intensity - vs.intensity) * t;
				}

				outputPoly[outPos++] = n;
			}

			if(ei != 0)
			{
				outputPoly[outPos++] = ve;
			}

			vs = ve;
			ds = de;
			si = ei;
		}

		return outPos;
	}

	/**
	 * Inside means screenY <= height; new vertices sit on y = height.
	 */
	private int clipYMax(int vertexCount)
	{
		Vertex vs = inputPoly[vertexCount - 1];
		float ds = height - vs.screenY;
		int si = ds >= 0 ? 1 : 0;
		int outPos = 0;

		for(int i = 0; i < vertexCount; i++)
		{
			Vertex ve = inputPoly[i];
			float de = (height - ve.screenY);
			int ei = de >= 0 ? 1 : 0;

			if((si ^ ei) != 0)
			{
				Vertex n = vertexPool[poolIndex++];
				float t = ds / (ds - de);

				n.screenX = vs.screenX + (ve.screenX - vs.screenX) * t;
				n.screenY = height;
				n.invZ = vs.invZ + (ve.invZ - vs.invZ) * t;

				if(hasTexture)
				{
					n.uOverZ = vs.uOverZ + (ve.uOverZ - vs.uOverZ) * t;
					n.vOverZ = vs.vOverZ + (ve.vOverZ - vs.vOverZ) * t;
				}

				if(hasIntensity)
				{
					n.intensity = vs.intensity + (ve.intensity - vs.intensity) * t;
				}

				outputPoly[outPos++] = n;
			}

			if(ei != 0)
			{
				outputPoly[outPos++] = ve;
			}

			vs = ve;
			ds = de;
			si = ei;
		}

		return outPos;
	}

	/**
	 * Walks two edge chains down from the topmost vertex, the forward walker up through the
	 * indexes and the backward walker down. Each row it calls one span filler and then stepEdges.
	 */
	private void rasterizeTriangle(Vertex[] polygon, int vertexCount)
	{
		// duplicate the vertices so both edge walkers can index past the end
		System.arraycopy(polygon, 0, polygon, vertexCount, vertexCount);

		int topIndex = 0;

		// Ties keep the lower index; for example, screenY values 5, 2, 2 pick index 1.
		for(int i = 1; i < vertexCount; i++)
		{
			if(polygon[i].screenY < polygon[topIndex].screenY)
			{
				topIndex = i;
			}
		}

		// bottomIndex starts at the top vertex's copy in the second half, so stepping down reaches
		// the vertex before topIndex without wrapping. With the top at 0 of 3, the edges are 0 to
		// 1 and 3 to 2, the same as 0 to 2.
		int bottomIndex = topIndex + vertexCount;
		// For a triangle this is 2: when the first edge runs out, one replacement edge is set up,
		// and when a second edge runs out, the triangle is done.
		int remainingEdges = vertexCount - 1;

		setupLeftEdge(polygon[topIndex++], polygon[topIndex]);
		setupRightEdge(polygon[bottomIndex--], polygon[bottomIndex]);

		while(true)
		{
			if(remainingLeftRows > 0 && remainingRightRows > 0)
			{
				// Stops once the current row has moved past the buffer's last row.
				if(rowIndex >= pixelCount)
				{
					break;
				}

				if(hasTexture)
				{
					if(bilinear)
					{
						drawSpansFiltered();
					}
					else
					{
						drawSpansNearest();
					}
				}
				else
				{
					drawSpansFlat();
				}

				stepEdges();
			}
			else
			{
				// An edge with no rows, such as a horizontal one, lands here at once and is
				// replaced; if both edges end on the same row, both are handled in this pass.
				if(remainingLeftRows == 0)
				{
					if(--remainingEdges == 0)
					{
						break;
					}

					setupLeftEdge(polygon[topIndex++], polygon[topIndex]);
				}

				if(remainingRightRows == 0)
				{
					if(--remainingEdges == 0)
					{
						break;
					}

					setupRightEdge(polygon[bottomIndex--], polygon[bottomIndex]);
				}
			}
		}
	}

	/**
	 * Fills one row of a textured span with nearest-texel lookups. It divides by invZ only every
	 * 16 pixels and steps depth, s and t linearly in between. The last run of 1 to 16 pixels aims
	 * at values recomputed from the right edge, so stepping errors do not build up along the row.
	 */
	private void drawSpansNearest()
	{
		// Spans cover [scanlineStart, rightScanX). A triangle wound the other way has its forward
		// edge on the right, gets spanWidth <= 0 on every row, and draws nothing.
		int spanWidth = rightScanX - scanlineStart;

		if(spanWidth <= 0)
		{
			return;
		}

		int position = rowIndex + scanlineStart;
		float nextInvZ = edgeInvZ + stepInvZ;
		float eS = edgeS + stepS;
		float eT = edgeT + stepT;
		// reciprocal is 65536 / invZ. It is the depth in depth-buffer units and also the factor
		// that turns uOverZ into s in 16.16 texel units.
		float reciprocal = 65536.0F / edgeInvZ;
		float s = edgeS * reciprocal;
		float t = edgeT * reciprocal;
		// Example: spanWidth 20 gives one 16-pixel block and a 4-pixel last run. spanWidth 32
		// gives two blocks and remainder 0, which the check below turns into one block plus a
		// 16-pixel last run.
		int blockSteps = spanWidth >> 4;
		int remainderSteps = spanWidth & 0xf;
		// Moves the upper byte of srcWeightOffset into the alpha byte, e.g. 0x8000 gives
		// 0x80000000.
		int alpha = srcWeightOffset << 16 & 0xff000000;
		int shade = 0;
		int shadeStep = 0;

		if(hasIntensity)
		{
			// Intensity becomes 16.16 fixed point and steps linearly along the span, without
			// perspective correction; for example, 0.5 becomes 32768.
			shade = (int) (edgeD * 65536.0F);
			shadeStep = (int) (gradientDx * 65536.0F);
		}

		if(remainderSteps == 0)
		{
			blockSteps--;
			remainderSteps = 16;
		}

		int m = textureMask;
		int shift = textureShift;
		boolean moreSpans = true;

		do
		{
			int iz;
			int iS;
			int iT;
			int dz;
			int dsdx;
			int dtdx;
			int endIndex;

			// perspective correction every 16 pixels, linear interpolation in between
			if(blockSteps-- > 0)
			{
				float nextZ = 65536.0F / nextInvZ;
				float nextS = eS * nextZ;
				float nextT = eT * nextZ;
				iz = (int) reciprocal;
				// The & 0x1ffffff keeps nine integer bits and sixteen fraction bits after the long
				// conversion, so negative or large coordinates wrap into range and the texture
				// tiles. The >> 4 below splits the 16-pixel change into per-pixel steps.
				iS = (int) ((long) (s + biasS) & 0x1ffffffL);
				iT = (int) ((long) (t + biasT) & 0x1ffffffL);
				dz = (int) (nextZ - reciprocal) >> 4;
				dsdx = (int) (nextS - s) >> 4;
				dtdx = (int) (nextT - t) >> 4;
				reciprocal = nextZ;
				s = nextS;
				t = nextT;
				nextInvZ += stepInvZ;
				eS += stepS;
				eT += stepT;
				endIndex = position + 16;
			}
			else
			{
				if(remainderSteps == 0)
				{
					return;
				}

				// rightEdgeInvZ is 1/z one pixel past the span. Subtracting one x-gradient gives the
				// value at the last pixel.
				nextInvZ = rightEdgeInvZ - gradientInvZx;
				float nextZ = 65536.0F / nextInvZ;
				float nextS = nextZ * (rightEdgeS - gradientSx);
				float nextT = nextZ * (rightEdgeT - gradientTx);
				iz = (int) reciprocal;
				iS = (int) ((long) (s + biasS) & 0x1ffffffL);
				iT = (int) ((long) (t + biasT) & 0x1ffffffL);
				// The last run splits its change by its own length, through the reciprocals table.
				float invCount = reciprocals[remainderSteps];
				dz = (int) ((nextZ - reciprocal) * invCount);
				dsdx = (int) ((nextS - s) * invCount);
				dtdx = (int) ((nextT - t) * invCount);
				endIndex = position + remainderSteps;
				moreSpans = false;
			}

			if(!hasIntensity)
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							// Example for a 64x64 texture: iS 0x0A8000 (10.5 texels) and iT
							// 0x030000 (3) give (0x030000 >> 10) | (0x0A8000 & 0x3F0000) >> 16 =
							// 192 | 10 = 202, which is row 3, column 10.
							int color = texture[(iT & m) >> shift | (iS & m) >> 16];

							// texels without alpha are transparent
							if((color & 0xff000000) != 0)
							{
								// The high byte written is the OR of the srcWeightOffset alpha and
								// the texel's own alpha byte.
								pixels[position] = alpha | color;
								depthBuffer[position] = iz;
							}
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
					}
				}
				else
				{
					while(position < endIndex)
					{
						// This branch tests depth but does not write it, so depthBuffer keeps the
						// nearest opaque surface.
						if(iz < depthBuffer[position])
						{
							int color = pixels[position];
							int a0r = color >> 16 & 0xff;
							int a0g = color >> 8 & 0xff;
							int a0b = color & 0xff;

							int texel = texture[(iT & m) >> shift | (iS & m) >> 16];
							int a1r = texel >> 16 & 0xff;
							int a1g = texel >> 8 & 0xff;
							int a1b = texel & 0xff;

							// blend with the existing pixel
							int r = mulTable[a0r + destWeightOffset] + mulTable[a1r + srcWeightOffset];
							int g = mulTable[a0g + destWeightOffset] + mulTable[a1g + srcWeightOffset];
							int b = mulTable[a0b + destWeightOffset] + mulTable[a1b + srcWeightOffset];

							// Example with destWeightOffset 0x4000 (weight 64) and srcWeightOffset
							// 0xC000 (weight 192): existing red 100 gives 100 * 64 / 255 = 25 and
							// texel red 200 gives 200 * 192 / 255 = 150, a sum of 175. Sums above
							// 255 are clamped.
							if(r > 255)
							{
								r = 255;
							}

							if(g > 255)
							{
								g = 255;
							}

							if(b > 255)
							{
								b = 255;
							}

							pixels[position] = alpha | r << 16 | g << 8 | b;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
					}
				}
			}
			else
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int texel = texture[(iT & m) >> shift | (iS & m) >> 16];
							// Shade scales each channel before the emissive add and the clamp; for
							// example, red 200 with shade 32768 gives 100, and addR 80 makes it
							// 180.
							int r = (texel >> 16 & 0xff) * shade >>> 16;
							int g = (texel >> 8 & 0xff) * shade >>> 16;
							int b = (texel & 0xff) * shade >>> 16;
							int ir = r + addR;
							int ig = g + addG;
							int ib = b + addB;

							if(ir > 255)
							{
								ir = 255;
							}

							if(ig > 255)
							{
								ig = 255;
							}

							if(ib > 255)
							{
								ib = 255;
							}

							pixels[position] = alpha | ir << 16 | ig << 8 | ib;
							depthBuffer[position] = iz;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
						shade += shadeStep;
					}
				}
				else if(alpha != 0)
				{
					// With opaque off and a zero alpha byte from srcWeightOffset, the shaded
					// textured span draws nothing; the unshaded blend path above does not check
					// alpha.
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int color = pixels[position];
							int a0r = color >> 16 & 0xff;
							int a0g = color >> 8 & 0xff;
							int a0b = color & 0xff;

							int texel = texture[(iT & m) >> shift | (iS & m) >> 16];
							int a1r = ((texel >> 16 & 0xff) * shade >>> 16) + addR;
							int a1g = ((texel >> 8 & 0xff) * shade >>> 16) + addG;
							int a1b = ((texel & 0xff) * shade >>> 16) + addB;

							if(a1r > 255)
							{
								a1r = 255;
							}

							if(a1g > 255)
							{
								a1g = 255;
							}

							if(a1b > 255)
							{
								a1b = 255;
							}

							// blend with the existing pixel
							int r = mulTable[a0r + destWeightOffset] + mulTable[a1r + srcWeightOffset];
							int g = mulTable[a0g + destWeightOffset] + mulTable[a1g + srcWeightOffset];
							int b = mulTable[a0b + destWeightOffset] + mulTable[a1b + srcWeightOffset];

							if(r > 255)
							{
								r = 255;
							}

							if(g > 255)
							{
								g = 255;
							}

							if(b > 255)
							{
								b = 255;
							}

							pixels[position] = alpha | r << 16 | g << 8 | b;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
						shade += shadeStep;
					}
				}
			}
		}
		while(moreSpans);
	}

	/**
	 * Walks the span like drawSpansNearest, but each pixel mixes the 2x2 texels around the sample
	 * point, weighted by the top eight fraction bits of s and t.
	 */
	private void drawSpansFiltered()
	{
		int spanWidth = rightScanX - scanlineStart;

		if(spanWidth <= 0)
		{
			return;
		}

		int position = rowIndex + scanlineStart;
		float nextInvZ = edgeInvZ + stepInvZ;
		float eS = edgeS + stepS;
		float eT = edgeT + stepT;
		float reciprocal = 65536.0F / edgeInvZ;
		float s = edgeS * reciprocal;
		float t = edgeT * reciprocal;
		int blockSteps = spanWidth >> 4;
		int remainderSteps = spanWidth & 0xf;
		int alpha = srcWeightOffset << 16 & 0xff000000;
		int shade = 0;
		int shadeStep = 0;

		if(hasIntensity)
		{
			shade = (int) (edgeD * 65536.0F);
			shadeStep = (int) (gradientDx * 65536.0F);
		}

		if(remainderSteps == 0)
		{
			blockSteps--;
			remainderSteps = 16;
		}

		int m = textureMask;
		int shift = textureShift;
		// offsets of the texel in the next row and of the one diagonally below
		int rowStep = (m >> 16) + 1;
		// For a 64x64 texture, mask 0x3F0000 gives rowStep 64 and diagonalStep 65.
		int diagonalStep = rowStep + 1;
		// The mask equals the texture length minus one. For example, shift 10 gives (16 - 10) << 1
		// = 12 and a mask of 4095, so neighbour indexes past the last texel wrap to the start of
		// the array.
		int textureBoundsMask = (1 << (16 - shift << 1)) - 1;
		boolean moreSpans = true;

		do
		{
			int iz;
			int iS;
			int iT;
			int dz;
			int dsdx;
			int dtdx;
			int endIndex;

			if(blockSteps-- > 0)
			{
				float nextZ = 65536.0F / nextInvZ;
				float nextS = eS * nextZ;
				float nextT = eT * nextZ;
				iz = (int) reciprocal;
				iS = (int) ((long) (s + biasS) & 0x1ffffffL);
				iT = (int) ((long) (t + biasT) & 0x1ffffffL);
				dz = (int) (nextZ - reciprocal) >> 4;
				dsdx = (int) (nextS - s) >> 4;
				dtdx = (int) (nextT - t) >> 4;
				reciprocal = nextZ;
				s = nextS;
				t = nextT;
				nextInvZ += stepInvZ;
				eS += stepS;
				eT += stepT;
				endIndex = position + 16;
			}
			else
			{
				if(remainderSteps == 0)
				{
					return;
				}

				nextInvZ = rightEdgeInvZ - gradientInvZx;
				float nextZ = 65536.0F / nextInvZ;
				float nextS = nextZ * (rightEdgeS - gradientSx);
				float nextT = nextZ * (rightEdgeT - gradientTx);
				iz = (int) reciprocal;
				iS = (int) ((long) (s + biasS) & 0x1ffffffL);
				iT = (int) ((long) (t + biasT) & 0x1ffffffL);
				float invCount = reciprocals[remainderSteps];
				dz = (int) ((nextZ - reciprocal) * invCount);
				dsdx = (int) ((nextS - s) * invCount);
				dtdx = (int) ((nextT - t) * invCount);
				endIndex = position + remainderSteps;
				moreSpans = false;
			}

			if(!hasIntensity)
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int index = (iT & m) >> shift | (iS & m) >> 16;
							int texel = texture[index];

							// The alpha test looks only at the base texel, not at its three
							// neighbours.
							if((texel & 0xff000000) != 0)
							{
								// Bits 8 to 15 of s and t give a weight from 0 to 255 toward the
								// next texel.
								int iSubS = iS >> 8 & 0xff;
								int iSubT = iT >> 8 & 0xff;
								// Red and blue share one word (0xff00ff) and green has another, so
								// one multiply interpolates two channels, and the masks drop bits
								// that spill into a neighbouring channel. The left column is mixed
								// by iSubT, then the right column, then the two by iSubS. Example:
								// iSubT 128, texel red 0x40 and below red 0xC0 give 0x40 + (128 *
								// 0x80 >>> 8) = 0x80.
								int texelGreen = texel & 0xff00;
								int texelRedBlue = texel & 0xff00ff;
								int below = texture[index + rowStep & textureBoundsMask];
								int rbLeft = texelRedBlue + (iSubT * ((below & 0xff00ff) - texelRedBlue) >>> 8) & 0xff00ff;
								int gLeft = texelGreen + (iSubT * ((below & 0xff00) - texelGreen) >>> 8) & 0xff00;
								int right = texture[index + 1 & textureBoundsMask];
								int rightGreen = right & 0xff00;
								int rightRedBlue = right & 0xff00ff;
								int belowRight = texture[index + diagonalStep & textureBoundsMask];

								pixels[position] = alpha
									| rbLeft + (iSubS * ((rightRedBlue + (iSubT * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - rbLeft) >> 8) & 0xff00ff
									| gLeft + (iSubS * ((rightGreen + (iSubT * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - gLeft) >> 8) & 0xff00;
								depthBuffer[position] = iz;
							}
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
					}
				}
				else
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int color = pixels[position];
							int a0r = color >> 16 & 0xff;
							int a0g = color >> 8 & 0xff;
							int a0b = color & 0xff;

							// Unlike the opaque path, no texel alpha test is made before blending.
							int index = (iT & m) >> shift | (iS & m) >> 16;
							int iSubS = iS >> 8 & 0xff;
							int iSubT = iT >> 8 & 0xff;
							int texel = texture[index];
							int texelGreen = texel & 0xff00;
							int texelRedBlue = texel & 0xff00ff;
							int below = texture[index + rowStep & textureBoundsMask];
							int rbLeft = texelRedBlue + (iSubT * ((below & 0xff00ff) - texelRedBlue) >>> 8) & 0xff00ff;
							int gLeft = texelGreen + (iSubT * ((below & 0xff00) - texelGreen) >>> 8) & 0xff00;
							int right = texture[index + 1 & textureBoundsMask];
							int rightGreen = right & 0xff00;
							int rightRedBlue = right & 0xff00ff;
							int belowRight = texture[index + diagonalStep & textureBoundsMask];
							int filtered = rbLeft + (iSubS * ((rightRedBlue + (iSubT * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - rbLeft) >> 8)
									& 0xff00ff | gLeft
									+ (iSubS * ((rightGreen + (iSubT * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - gLeft) >> 8) & 0xff00;

							int a1r = filtered >> 16 & 0xff;
							int a1g = filtered >> 8 & 0xff;
							int a1b = filtered & 0xff;

							// blend with the existing pixel
							int r = mulTable[a0r + destWeightOffset] + mulTable[a1r + srcWeightOffset];
							int g = mulTable[a0g + destWeightOffset] + mulTable[a1g + srcWeightOffset];
							int b = mulTable[a0b + destWeightOffset] + mulTable[a1b + srcWeightOffset];

							if(r > 255)
							{
								r = 255;
							}

							if(g > 255)
							{
								g = 255;
							}

							if(b > 255)
							{
								b = 255;
							}

							pixels[position] = alpha | r << 16 | g << 8 | b;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
					}
				}
			}
			else
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int index = (iT & m) >> shift | (iS & m) >> 16;
							int iSubS = iS >> 8 & 0xff;
							int iSubT = iT >> 8 & 0xff;
							int texel = texture[index];
							int texelGreen = texel & 0xff00;
							int texelRedBlue = texel & 0xff00ff;
							int below = texture[index + rowStep & textureBoundsMask];
							int rbLeft = texelRedBlue + (iSubT * ((below & 0xff00ff) - texelRedBlue) >>> 8) & 0xff00ff;
							int gLeft = texelGreen + (iSubT * ((below & 0xff00) - texelGreen) >>> 8) & 0xff00;
							int right = texture[index + 1 & textureBoundsMask];
							int rightGreen = right & 0xff00;
							int rightRedBlue = right & 0xff00ff;
							int belowRight = texture[index + diagonalStep & textureBoundsMask];
							int filtered = rbLeft
									+ (iSubS * ((rightRedBlue + (iSubT * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - rbLeft) >> 8)
									& 0xff00ff | gLeft
									+ (iSubS * ((rightGreen + (iSubT * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - gLeft) >> 8) & 0xff00;

							// Shading and the emissive add come after filtering, as in the
							// nearest-texel path.
							int a1r = (filtered >> 16 & 0xff) * shade >>> 16;
							int a1g = (filtered >> 8 & 0xff) * shade >>> 16;
							int a1b = (filtered & 0xff) * shade >>> 16;
							int ir = a1r + addR;
							int ig = a1g + addG;
							int ib = a1b + addB;

							if(ir > 255)
							{
								ir = 255;
							}

							if(ig > 255)
							{
								ig = 255;
							}

							if(ib > 255)
							{
								ib = 255;
							}

							pixels[position] = alpha | ir << 16 | ig << 8 | ib;
							depthBuffer[position] = iz;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
						shade += shadeStep;
					}
				}
				else if(alpha != 0)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int color = pixels[position];
							int a0r = color >> 16 & 0xff;
							int a0g = color >> 8 & 0xff;
							int a0b = color & 0xff;

							int index = (iT & m) >> shift | (iS & m) >> 16;
							int iSubS = iS >> 8 & 0xff;
							int iSubT = iT >> 8 & 0xff;
							int texel = texture[index];
							int texelGreen = texel & 0xff00;
							int texelRedBlue = texel & 0xff00ff;
							int below = texture[index + rowStep & textureBoundsMask];
							int rbLeft = texelRedBlue + (iSubT * ((below & 0xff00ff) - texelRedBlue) >>> 8) & 0xff00ff;
							int gLeft = texelGreen + (iSubT * ((below & 0xff00) - texelGreen) >>> 8) & 0xff00;
							int right = texture[index + 1 & textureBoundsMask];
							int rightGreen = right & 0xff00;
							int rightRedBlue = right & 0xff00ff;
							int belowRight = texture[index + diagonalStep & textureBoundsMask];
							int filtered = rbLeft
									+ (iSubS * ((rightRedBlue + (iSubT * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - rbLeft) >> 8)
									& 0xff00ff | gLeft
									+ (iSubS * ((rightGreen + (iSubT * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - gLeft) >> 8) & 0xff00;

							int a1r = ((filtered >> 16 & 0xff) * shade >>> 16) + addR;
							int a1g = ((filtered >> 8 & 0xff) * shade >>> 16) + addG;
							int a1b = ((filtered & 0xff) * shade >>> 16) + addB;

							if(a1r > 255)
							{
								a1r = 255;
							}

							if(a1g > 255)
							{
								a1g = 255;
							}

							if(a1b > 255)
							{
								a1b = 255;
							}

							// blend with the existing pixel
							int a2r = mulTable[a0r + destWeightOffset] + mulTable[a1r + srcWeightOffset];
							int a2g = mulTable[a0g + destWeightOffset] + mulTable[a1g + srcWeightOffset];
							int a2b = mulTable[a0b + destWeightOffset] + mulTable[a1b + srcWeightOffset];

							// The colour is clamped twice: once after shading plus add, and again
							// after the blend sum.
							if(a2r > 255)
							{
								a2r = 255;
							}

							if(a2g > 255)
							{
								a2g = 255;
							}

							if(a2b > 255)
							{
								a2b = 255;
							}

							pixels[position] = alpha | a2r << 16 | a2g << 8 | a2b;
						}

						position++;
						iz += dz;
						iS += dsdx;
						iT += dtdx;
						shade += shadeStep;
					}
				}
			}
		}
		while(moreSpans);
	}

	/**
	 * Fills untextured spans: solid fillColor, a blend of the existing pixel with a fixed source
	 * colour, or the diffuse colour scaled by interpolated intensity plus the emissive add, either
	 * written or blended. Depth steps in the same 16-pixel blocks as the textured spans.
	 */
	private void drawSpansFlat()
	{
		int spanWidth = rightScanX - scanlineStart;

		if(spanWidth <= 0)
		{
			return;
		}

		int position = rowIndex + scanlineStart;
		float nextInvZ = edgeInvZ + stepInvZ;
		// Here reciprocal is plain 1 / invZ and is multiplied by 65536 when converted, which gives
		// the same depth scale as the textured spans.
		float reciprocal = 1.0F / edgeInvZ;
		int blockSteps = spanWidth >> 4;
		int remainderSteps = spanWidth & 0xf;
		int alpha = srcWeightOffset << 16 & 0xff000000;

		int ir = 0;
		int ig = 0;
		int ib = 0;

		// For blended untextured spans, the source color is addR/addG/addB weighted by
		// srcWeightOffset, unless hasIntensity replaces it below.
		if(!opaque)
		{
			// Example: addR 100 with srcWeightOffset 0x8000 (weight 128) gives 100 * 128 / 255 =
			// 50, added to every blended pixel.
			ir = mulTable[addR + srcWeightOffset];
			ig = mulTable[addG + srcWeightOffset];
			ib = mulTable[addB + srcWeightOffset];
		}

		int shade = 0;
		int shadeStep = 0;

		if(hasIntensity)
		{
			shade = (int) (edgeD * 65536.0F);
			shadeStep = (int) (gradientDx * 65536.0F);
			ir = diffuseR;
			ig = diffuseG;
			ib = diffuseB;
		}

		if(remainderSteps == 0)
		{
			blockSteps--;
			remainderSteps = 16;
		}

		boolean moreSpans = true;

		do
		{
			int iz;
			int dz;
			int endIndex;

			if(blockSteps-- > 0)
			{
				float nextZ = 1.0F / nextInvZ;
				iz = (int) (reciprocal * 65536.0F);
				// 4096 is 65536 / 16: the 16-pixel change in 16.16 depth, split into per-pixel
				// steps.
				dz = (int) ((nextZ - reciprocal) * 4096.0F);
				reciprocal = nextZ;
				nextInvZ += stepInvZ;
				endIndex = position + 16;
			}
			else
			{
				if(remainderSteps == 0)
				{
					return;
				}

				nextInvZ = rightEdgeInvZ - gradientInvZx;
				float nextZ = 1.0F / nextInvZ;
				iz = (int) (reciprocal * 65536.0F);
				// The last run divides by its count directly, not through reciprocals.
				dz = (int) ((nextZ - reciprocal) * 65536.0F / remainderSteps);
				endIndex = position + remainderSteps;
				moreSpans = false;
			}

			if(!hasIntensity)
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							// Writes the applet's packedColor unchanged, alpha byte included.
							pixels[position] = fillColor;
							depthBuffer[position] = iz;
						}

						position++;
						iz += dz;
					}
				}
				else
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int color = pixels[position];
							int cr = color >> 16 & 0xff;
							int cg = color >> 8 & 0xff;
							int cb = color & 0xff;

							// ir, ig and ib were weighted once before the loop, so only the
							// existing pixel needs a table lookup per pixel.
							cr = mulTable[cr + destWeightOffset] + ir;
							cg = mulTable[cg + destWeightOffset] + ig;
							cb = mulTable[cb + destWeightOffset] + ib;

							if(cr > 255)
							{
								cr = 255;
							}

							if(cg > 255)
							{
								cg = 255;
							}

							if(cb > 255)
							{
								cb = 255;
							}

							pixels[position] = alpha | cr << 16 | cg << 8 | cb;
						}

						position++;
						iz += dz;
					}
				}
			}
			else
			{
				if(opaque)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							// Example: diffuseR 200 with shade 32768 (0.5) gives 100, and addR is
							// added before the clamp.
							int cr = (ir * shade >>> 16) + addR;
							int cg = (ig * shade >>> 16) + addG;
							int cb = (ib * shade >>> 16) + addB;

							if(cr > 255)
							{
								cr = 255;
							}

							if(cg > 255)
							{
								cg = 255;
							}

							if(cb > 255)
							{
								cb = 255;
							}

							pixels[position] = alpha | (cr << 16) | (cg << 8) | cb;
							depthBuffer[position] = iz;
						}

						position++;
						iz += dz;
						shade += shadeStep;
					}
				}
				else if(alpha != 0)
				{
					while(position < endIndex)
					{
						if(iz < depthBuffer[position])
						{
							int cr1 = (ir * shade >>> 16) + addR;
							int cg1 = (ig * shade >>> 16) + addG;
							int cb1 = (ib * shade >>> 16) + addB;

							if(cr1 > 255)
							{
								cr1 = 255;
							}

							if(cg1 > 255)
							{
								cg1 = 255;
							}

							if(cb1 > 255)
							{
								cb1 = 255;
							}

							int color = pixels[position];
							int cr0 = color >> 16 & 0xff;
							int cg0 = color >> 8 & 0xff;
							int cb0 = color & 0xff;

							// blend with the existing pixel
							cr0 = mulTable[cr0 + destWeightOffset] + mulTable[cr1 + srcWeightOffset];
							cg0 = mulTable[cg0 + destWeightOffset] + mulTable[cg1 + srcWeightOffset];
							cb0 = mulTable[cb0 + destWeightOffset] + mulTable[cb1 + srcWeightOffset];

							if(cr0 > 255)
							{
								cr0 = 255;
							}

							if(cg0 > 255)
							{
								cg0 = 255;
							}

							if(cb0 > 255)
							{
								cb0 = 255;
							}

							pixels[position] = alpha | (cr0 << 16) | (cg0 << 8) | cb0;
						}

						position++;
						iz += dz;
						shade += shadeStep;
					}
				}
			}
		}
		while(moreSpans);
	}

	/**
	 * Works out how invZ, uOverZ, vOverZ and intensity change per pixel in x and y from the
	 * triangle's plane. The corners are snapped to 1/16 pixel exactly as the edge setups snap
	 * them, so edge start values and gradients agree.
	 */
	private void setupGradients(Vertex v0, Vertex v1, Vertex v2)
	{
		int p0x = (int)(v0.screenX * 16.0F);
		int p0y = (int)(v0.screenY * 16.0F);
		int p1x = (int)(v1.screenX * 16.0F);
		int p1y = (int)(v1.screenY * 16.0F);
		int p2x = (int)(v2.screenX * 16.0F);
		int p2y = (int)(v2.screenY * 16.0F);

		// areaScale works out to 1 / (twice the signed area in square pixels). Example: corners
		// (0,0), (10,0), (0,10) give ox 160, oy -160, b 0 and c -160, so areaScale = 16 / -1600 =
		// -0.01. With invZ 0, 1, 0, gradientInvZx = -0.01 * (1 * -10) = 0.1, a rise of 1 over 10
		// pixels, and gradientInvZy = 0.
		float ox = p1x - p2x;
		float oy = p0y - p2y;
		float b = p0x - p2x;
		float c = p1y - p2y;

		// coordinates are in 1/16 pixel units
		float areaScale = 16.0F / (ox * oy / 16.0F - b * c / 16.0F);
		float negAreaScale = -areaScale;
		float d0 = ox * 0.0625F;
		float d1 = oy * 0.0625F;
		float do0 = b * 0.0625F;
		float do1 = c * 0.0625F;

		gradientInvZx = areaScale * ((v1.invZ - v2.invZ) * d1 - (v0.invZ - v2.invZ) * do1);
		gradientInvZy = negAreaScale * ((v1.invZ - v2.invZ) * do0 - (v0.invZ - v2.invZ) * d0);
		stepInvZ = gradientInvZx * 16.0F;

		if(hasTexture)
		{
			gradientSx = areaScale * ((v1.uOverZ - v2.uOverZ) * d1 - (v0.uOverZ - v2.uOverZ) * do1);
			gradientSy = negAreaScale * ((v1.uOverZ - v2.uOverZ) * do0 - (v0.uOverZ - v2.uOverZ) * d0);
			gradientTx = areaScale * ((v1.vOverZ - v2.vOverZ) * d1 - (v0.vOverZ - v2.vOverZ) * do1);
			gradientTy = negAreaScale * ((v1.vOverZ - v2.vOverZ) * do0 - (v0.vOverZ - v2.vOverZ) * d0);

			// rounding bias depends on the direction the texture coordinate changes in
			float ds0 = gradientSx * v0.invZ - v0.uOverZ * gradientInvZx;

			// ds0 is the quotient-rule numerator of d(uOverZ / invZ)/dx, so it has the sign of u's
			// change along x. It picks 0x8000 when u grows and 0x7FFF when u shrinks, and uses the
			// y direction when the x change is zero.
			if(ds0 > 0.0F)
			{
				biasS = 0x8000L;
			}
			else if(ds0 < 0.0F)
			{
				biasS = 0x7FFFL;
			}
			else if(gradientSy * v0.invZ - v0.uOverZ * gradientInvZy >= 0.0F)
			{
				biasS = 0x8000L;
			}
			else
			{
				biasS = 0x7FFFL;
			}

			// The same choice, made for v.
			float dt0 = gradientTx * v0.invZ - v0.vOverZ * gradientInvZx;

			if(dt0 > 0.0F)
			{
				biasT = 0x8000L;
			}
			else if(dt0 < 0.0F)
			{
				biasT = 0x7FFFL;
			}
			else if(gradientTy * v0.invZ - v0.vOverZ * gradientInvZy >= 0.0F)
			{
				biasT = 0x8000L;
			}
			else
			{
				biasT = 0x7FFFL;
			}

			stepS = gradientSx * 16.0F;
			stepT = gradientTx * 16.0F;
		}

		if(hasIntensity)
		{
			gradientDx = areaScale * ((v1.intensity - v2.intensity) * d1 - (v0.intensity - v2.intensity) * do1);
			gradientDy = negAreaScale * ((v1.intensity - v2.intensity) * do0 - (v0.intensity - v2.intensity) * d0);

			// The same choice, made for intensity.
			float dd0 = gradientDx * v0.invZ - v0.intensity * gradientInvZx;

			if(dd0 > 0.0F)
			{
				biasD = 0x8000L;
			}
			else if(dd0 < 0.0F)
			{
				biasD = 0x7FFFL;
			}
			else if(gradientDy * v0.invZ - v0.intensity * gradientInvZy >= 0.0F)
			{
				biasD = 0x8000L;
			}
			else
			{
				biasD = 0x7FFFL;
			}

			stepD = gradientDx * 16.0F;
		}
	}

	/**
	 * Prepares the forward edge from a down to b on a 1/16-pixel grid. The first row is the first
	 * integer row at or after a.screenY, the start column is rounded up, and later columns advance
	 * by a whole step plus a carried remainder. It also sets rowIndex and each interpolated value
	 * at the first sample.
	 */
	private void setupLeftEdge(Vertex a, Vertex b)
	{
		int x0 = (int) (a.screenX * 16.0F);
		int y0 = (int) (a.screenY * 16.0F);
		int x1 = (int) (b.screenX * 16.0F);
		int y1 = (int) (b.screenY * 16.0F);
		// Ceiling in whole rows: for example, y0 35 (2.1875 pixels) gives (35 + 15) >> 4 = 3. An
		// edge whose end rounds to the same row, such as a horizontal one, gets zero rows and
		// skips the setup.
		int yStart = y0 + 15 >> 4;

		rowIndex = yStart * width;
		remainingLeftRows = (y1 + 15 >> 4) - yStart;

		if(remainingLeftRows != 0)
		{
			int dY = y1 - y0;
			int denominator = dY << 4;
			int dX = x1 - x0;
			int numeratorStep = dX << 4;
			// numerator / denominator is the ceiling of the edge's x at row yStart, x0 + dX * (16
			// * yStart - y0) / dY in 1/16 units; adding denominator - 1 before dividing turns the
			// floor into a ceiling.
			int numerator = numeratorStep * yStart - dX * y0 + dY * x0 - 1 + denominator;

			scanlineStart = numerator / denominator;
			edgeError = numerator % denominator;

			// Java division truncates toward zero, so a negative numerator is shifted to a floor
			// with a remainder in 0..denominator-1; for example, -5 / 16 gives 0 remainder -5,
			// corrected to -1 remainder 11.
			if(numerator < 0)
			{
				edgeError = -edgeError;
				if(edgeError != 0)
				{
					scanlineStart--;
					edgeError = denominator - edgeError;
				}
			}

			// Per row, the column moves by numeratorStep / denominator, which is dX / dY. For
			// example, dX 48 and dY 32 give step 1 and remainder 256 of 512, so every second row
			// moves one extra column.
			edgeStepX = numeratorStep / denominator;
			edgeRemainder = numeratorStep % denominator;

			if(numeratorStep < 0)
			{
				edgeRemainder = -edgeRemainder;
				if(edgeRemainder != 0)
				{
					edgeStepX--;
					edgeRemainder = denominator - edgeRemainder;
				}
			}

			edgeDenominator = denominator;

			// sa and ei are the pixel distances from a to the first sample point in y and in x;
			// the start values extend a's values along the gradients by those distances.
			float sa = ((yStart << 4) - y0) * 0.0625F;
			float ei = ((scanlineStart << 4) - x0) * 0.0625F;

			edgeInvZ = a.invZ + sa * gradientInvZy + ei * gradientInvZx;
			// Each row the sample moves edgeStepX columns and one row; the Delta fields add one
			// more column when the error carries over.
			edgeInvZStep = edgeStepX * gradientInvZx + gradientInvZy;
			edgeInvZDelta = gradientInvZx;

			if(hasTexture)
			{
				edgeS = a.uOverZ + sa * gradientSy + ei * gradientSx;
				edgeSStep = edgeStepX * gradientSx + gradientSy;
				edgeSDelta = gradientSx;
				edgeT = a.vOverZ + sa * gradientTy + ei * gradientTx;
				edgeTStep = edgeStepX * gradientTx + gradientTy;
				edgeTDelta = gradientTx;
			}

			if(hasIntensity)
			{
				edgeD = a.intensity + sa * gradientDy + ei * gradientDx;
				edgeDStep = edgeStepX * gradientDx + gradientDy;
				edgeDDelta = gradientDx;
			}
		}
	}

	/**
	 * Advances both edges by one row: the whole steps first, then each edge's error term, which
	 * adds one column and one x-gradient to that edge when it reaches the denominator. The two
	 * edges step together, so they must be on the same row.
	 */
	public void stepEdges()
	{
		scanlineStart += edgeStepX;
		rowIndex += width;
		remainingLeftRows--;
		edgeInvZ += edgeInvZStep;
		rightScanX += rightEdgeStep;
		remainingRightRows--;
		rightEdgeInvZ += rightEdgeInvZStep;

		if(hasTexture)
		{
			edgeS += edgeSStep;
			edgeT += edgeTStep;
			rightEdgeS += rightEdgeSStep;
			rightEdgeT += rightEdgeTStep;
		}

		if(hasIntensity)
		{
			edgeD += edgeDStep;
			rightEdgeD += rightEdgeDStep;
		}

		edgeError += edgeRemainder;

		if(edgeError >= edgeDenominator)
		{
			scanlineStart++;
			edgeError -= edgeDenominator;
			edgeInvZ += edgeInvZDelta;
			if(hasTexture)
			{
				edgeS += edgeSDelta;
				edgeT += edgeTDelta;
			}
			if(hasIntensity)
			{
				edgeD += edgeDDelta;
			}
		}

		rightError += rightRemainder;

		if(rightError >= rightDenominator)
		{
			rightScanX++;
			rightError -= rightDenominator;
			rightEdgeInvZ += rightEdgeInvZDelta;
			if(hasTexture)
			{
				rightEdgeS += rightEdgeSDelta;
				rightEdgeT += rightEdgeTDelta;
			}
			if(hasIntensity)
			{
				rightEdgeD += rightEdgeDDelta;
			}
		}
	}

	/**
	 * Uses the same arithmetic as setupLeftEdge for the backward edge, rounding x up to the first
	 * column outside the span. It leaves rowIndex alone; a replacement edge starts at the vertex
	 * where the previous right edge ended, which is on the row already in progress.
	 */
	private void setupRightEdge(Vertex a, Vertex b)
	{
		int x0 = (int) (a.screenX * 16.0F);
		int y0 = (int) (a.screenY * 16.0F);
		int x1 = (int) (b.screenX * 16.0F);
		int y1 = (int) (b.screenY * 16.0F);
		int yStart = y0 + 15 >> 4;

		remainingRightRows = (y1 + 15 >> 4) - yStart;

		if(remainingRightRows != 0)
		{
			int dY = y1 - y0;
			int denominator = dY << 4;
			int dX = x1 - x0;
			int numeratorStep = dX << 4;
			int numerator = numeratorStep * yStart - dX * y0 + dY * x0 - 1 + denominator;

			rightScanX = numerator / denominator;
			rightError = numerator % denominator;

			if(numerator < 0)
			{
				rightError = -rightError;
				if(rightError != 0)
				{
					rightScanX--;
					rightError = denominator - rightError;
				}
			}

			rightEdgeStep = numeratorStep / denominator;
			rightRemainder = numeratorStep % denominator;

			if(numeratorStep < 0)
			{
				rightRemainder = -rightRemainder;
				if(rightRemainder != 0)
				{
					rightEdgeStep--;
					rightRemainder = denominator - rightRemainder;
				}
			}

			rightDenominator = denominator;

			float sa = ((yStart << 4) - y0) * 0.0625F;
			// Right-edge values are sampled at rightScanX, one column past the span's last pixel,
			// which the last run of each span filler accounts for.
			float ei = ((rightScanX << 4) - x0) * 0.0625F;

			rightEdgeInvZ = a.invZ + sa * gradientInvZy + ei * gradientInvZx;
			rightEdgeInvZStep = rightEdgeStep * gradientInvZx + gradientInvZy;
			rightEdgeInvZDelta = gradientInvZx;

			if(hasTexture)
			{
				rightEdgeS = a.uOverZ + sa * gradientSy + ei * gradientSx;
				rightEdgeSStep = rightEdgeStep * gradientSx + gradientSy;
				rightEdgeSDelta = gradientSx;
				rightEdgeT = a.vOverZ + sa * gradientTy + ei * gradientTx;
				rightEdgeTStep = rightEdgeStep * gradientTx + gradientTy;
				rightEdgeTDelta = gradientTx;
			}

			if(hasIntensity)
			{
				rightEdgeD = a.intensity + sa * gradientDy + ei * gradientDx;
				rightEdgeDStep = rightEdgeStep * gradientDx + gradientDy;
				rightEdgeDDelta = gradientDx;
			}
		}
	}

	/**
	 * On supersampled frames, restores the view size, swaps the buffers back so pixels is again
	 * the array bound to pixelSource, and averages each 2x2 block of the doubled image into it.
	 * Every frame then publishes pixels and asks the applet to repaint.
	 */
	private void endFrame()
	{
		if(supersampling)
		{
			width = applet.width;
			height = applet.height;

			int[] swap = sparePixels;
			sparePixels = pixels;
			pixels = swap;

			int[] swapDepth = spareDepth;
			spareDepth = depthBuffer;
			depthBuffer = swapDepth;

			int sourceIndex = 0;
			int targetIndex = 0;

			int c;
			int c0;
			int c1;
			int c2;
			int c3;

			// Each target row reads two source rows. The inner loop advances sourceIndex by one
			// stride, and the += below skips the second row, which has already been read.
			int sourceStride = width << 1;

			// average each 2x2 block of the supersampled buffer
			for(int h = 0; h < height; h++)
			{
				for(int w = 0; w < width; w++)
				{
					c0 = sparePixels[sourceIndex + 0];
					c1 = sparePixels[sourceIndex + 1];
					c2 = sparePixels[sourceIndex + 0 + sourceStride];
					c3 = sparePixels[sourceIndex + 1 + sourceStride];

					// Channels are averaged separately so their sums cannot spill into each other;
					// for example, reds 0x10, 0x20, 0x30 and 0x40 sum to 0xA0 and average 0x28.
					// The result's alpha byte is zero.
					c = (((c0 & 0x00ff0000) + (c1 & 0x00ff0000) + (c2 & 0x00ff0000) + (c3 & 0x00ff0000)) >> 2) & 0x00ff0000;
					c += (((c0 & 0x0000ff00) + (c1 & 0x0000ff00) + (c2 & 0x0000ff00) + (c3 & 0x0000ff00)) >> 2) & 0x0000ff00;
					c += (((c0 & 0x000000ff) + (c1 & 0x000000ff) + (c2 & 0x000000ff) + (c3 & 0x000000ff)) >> 2) & 0x000000ff;

					pixels[targetIndex++] = c;
					sourceIndex += 2;
				}

				sourceIndex += sourceStride;
			}
		}

		// Runs every frame, supersampled or not; at half resolution the rows are half as long.
		pixelSource.newPixels(pixels, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), 0, width);
		applet.repaint();
	}
}
