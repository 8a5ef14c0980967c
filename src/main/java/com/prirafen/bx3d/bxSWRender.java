/*
 * Software rasterizer that draws triangles, lines and points into an int RGB array with a depth
 * buffer. It can render at twice the view size and average 2x2 blocks, or at half the view size.
 * Texturing is perspective-corrected, per-vertex intensity is interpolated, and translucent pixels
 * are blended through a lookup table. render resets the applet's per-frame counters, sizes the
 * buffers and fills them from a background copy, runs the scene passes, then averages down if
 * supersampled and pushes the array through a MemoryImageSource. loadSettings copies the material
 * state that the span loops read, so it has to run before primitives whose material differs.
 * Triangles are clipped to the near plane and the screen edges, split into a fan and scanned row
 * by row; fixed-point edge walkers feed span loops that correct perspective every 16 pixels.
 */
package com.prirafen.bx3d;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Implements RenderBackend for the software path. All working state lives in fields reused across
 * frames and primitives: scratch vertices, clip buffers, edge walkers and gradients. Calls on one
 * instance must therefore not overlap.
 */
class bxSWRender
implements RenderBackend {
    /**
     * Wraps the pixels array given at init as 24-bit RGB; each newPixels call sends that array to
     * offscreenImage.
     */
    private MemoryImageSource imageSource;
    private boolean visibleFlag;
    /**
     * Source of the view size, render modes, material state and the per-frame counters that render
     * resets.
     */
    private prirafen3d applet;
    /**
     * Set from the applet by loadSettings, and cleared there when the texel count is not one of
     * the five accepted sizes. It chooses between textured and flat spans.
     */
    private boolean hasTexCoords;
    /**
     * When set, clipping and gradients carry per-vertex intensity and the span loops take their
     * lit branches.
     */
    private boolean hasIntensity;
    private int lightMode;
    /**
     * Base color channels for lit untextured spans; drawSpanFlat scales each one by the 16.16
     * intensity.
     */
    private int diffuseRed;
    private int diffuseGreen;
    private int diffuseBlue;
    /**
     * Added to the lit or weighted color before the clamp to 255. Unlit translucent flat spans use
     * them as the source color.
     */
    private int addRed;
    private int addGreen;
    private int addBlue;
    /**
     * Packed color written unchanged by lines, points and opaque unlit flat spans.
     */
    private int flatColor;
    /**
     * Square texture whose side is 32, 64, 128, 256 or 512 texels. loadSettings turns off texturing
     * for any other length.
     */
    private int[] textureData;
    /**
     * Texture side minus one. drawTriangle and clipNear use it to scale u and v from the 0 to 1
     * range to texel units.
     */
    private float maxTexelIndex;
    /**
     * Keeps the integer bits of a 16.16 coordinate that index this texture's side; for example,
     * 0xff0000 for a side of 256.
     */
    private int textureMask;
    /**
     * Right shift that turns masked t into row times side.
     */
    private int textureShift;
    /**
     * Row offset into multiplyTable for the destination channel when blending. With an offset of
     * weight << 8, a channel c maps to c * weight / 255.
     */
    private int destWeightOffset;
    /**
     * Same role for the source channel. The spans also move its bits 8 to 15 into the top byte of
     * the pixels they write.
     */
    private int srcWeightOffset;
    /**
     * When true, fragments that pass the depth test replace the pixel and store their depth. When
     * false, they blend with the pixel and leave the stored depth as it was.
     */
    private boolean opaque = true;
    /**
     * Chosen per frame in render; it picks drawSpanBilinear over drawSpanNearest.
     */
    private boolean bilinear;
    /**
     * True while a frame renders at twice the view size in each direction; endFrame then averages
     * 2x2 blocks.
     */
    protected boolean supersample = false;
    /**
     * Cleared for good when the spare buffers cannot be allocated.
     */
    private boolean supersampleAllowed = true;
    /**
     * Factor applied to incoming screen coordinates and invZ: 2 when supersampled, 0.5 when
     * zoomed, otherwise 1.
     */
    private float resolutionScale = 1.0f;
    /**
     * Size of the buffer being drawn this frame, which is not always the view size.
     */
    protected int renderWidth;
    protected int renderHeight;
    protected Image offscreenImage;
    /**
     * Current color target. During a supersampled frame it points to the double-size array while
     * sparePixels holds the view-size one.
     */
    private int[] pixels;
    /**
     * View-size copy of the source image; clearBuffers starts every frame from it.
     */
    private int[] background;
    /**
     * Per-pixel depth in the form 65536 / W used by the spans; smaller values win the span tests.
     * clearBuffers resets every entry to Integer.MAX_VALUE.
     */
    private int[] depthBuffer;
    private int[] multiplyTable;
    /**
     * Pixel total of the current render size. drawTriangleSpans stops at any row that starts at or
     * beyond it.
     */
    protected int pixelCount;
    /**
     * Second color and depth arrays, four times the view's pixel count, swapped with pixels and
     * depthBuffer around supersampled frames.
     */
    private int[] sparePixels;
    private int[] spareDepth;
    /**
     * Scratch copies of incoming vertices, scaled to the render size, so the caller's vertices are
     * left as they were.
     */
    Vertex vertex0 = new Vertex();
    Vertex vertex1 = new Vertex();
    Vertex vertex2 = new Vertex();
    /**
     * Holds 1 / n for n from 0 to 16; only the final run of a span reads it, with n from 1 to 16.
     */
    private float[] reciprocalTable;
    private float dWdx;
    private float dWdy;
    private float dUdx;
    private float dUdy;
    private float dVdx;
    private float dVdy;
    private float dIdx;
    private float dIdy;
    /**
     * Added to 16.16 texel coordinates before truncation; setupGradients sets each one per
     * triangle to 32768 or 32767.
     */
    private long uBias = 0L;
    private long vBias = 0L;
    private long iBias = 0L;
    /**
     * Change of W, u/z, v/z and intensity over 16 pixels, the length of one perspective block.
     */
    private float spanStepW;
    private float spanStepU;
    private float spanStepV;
    private float spanStepI;
    /**
     * Left edge walker. leftX is the first covered column. Each row it moves by leftXStep, plus
     * one more column when leftXRem, grown by leftXRemStep, reaches leftXDenom.
     */
    private int leftX;
    private int leftXStep;
    private int leftXRemStep;
    private int leftXDenom;
    private int leftXRem;
    /**
     * Index of the current row's first pixel; setupLeftEdge sets it and stepEdges advances it.
     */
    private int rowBase;
    /**
     * Rows left on the current left edge; 0 means the edge is finished.
     */
    private int leftRows;
    /**
     * Attribute values at (leftX, current row). Each Step field is the change for one row,
     * including the whole-pixel x step; each StepX field is the extra added for a carried column.
     */
    private float leftW;
    private float leftWStep;
    private float leftWStepX;
    private float leftU;
    private float leftUStep;
    private float leftUStepX;
    private float leftV;
    private float leftVStep;
    private float leftVStepX;
    private float leftI;
    private float leftIStep;
    private float leftIStepX;
    /**
     * Right edge walker with the same layout as the left one; rightX is the exclusive end of each
     * span.
     */
    private int rightX;
    private int rightXStep;
    private int rightXRemStep;
    private int rightXDenom;
    private int rightXRem;
    private int rightRows;
    private float rightW;
    private float rightWStep;
    private float rightWStepX;
    private float rightU;
    private float rightUStep;
    private float rightUStepX;
    private float rightV;
    private float rightVStep;
    private float rightVStepX;
    private float rightI;
    private float rightIStep;
    private float rightIStepX;
    /**
     * Equals focalLength times resolutionScale; clipNear is the only projection that uses it.
     */
    private float projectionScale;
    private float nearDistance;
    /**
     * Multiplies every invZ before rasterization, so spans and the depth buffer work on the scaled
     * value.
     */
    private float depthScale;
    /**
     * Screen center in render pixels, used by clipNear to place the vertices it projects.
     */
    private float halfWidth;
    private float halfHeight;
    /**
     * Holds one fan triangle in slots 0 to 2, plus the copy drawTriangleSpans makes of it in slots
     * 3 to 5.
     */
    private Vertex[] clipVertices = new Vertex[10];
    /**
     * Each clip pass reads clipIn and writes clipOut; both point at bufferA or bufferB.
     */
    private Vertex[] clipIn;
    private Vertex[] clipOut;
    private Vertex[] bufferA;
    private Vertex[] bufferB;
    /**
     * Intersection vertices made by the clip passes. poolIndex is reset for each clipped
     * primitive, so these objects are reused.
     */
    private Vertex[] vertexPool;
    private int poolIndex;

    /**
     * Builds the lookup tables, the vertex pool and the buffers sized width by height. It then
     * wraps pixels in a 24-bit MemoryImageSource whose image becomes offscreenImage. background is
     * sized from the applet's own width and height rather than the arguments, matching how
     * setSourcePixels and clearBuffers index it.
     */
    public void init(prirafen3d applet, int width, int height, Image image) {
        this.applet = applet;
        // Tells the applet the software path is active.
        this.applet.renderMode = 1;
        // reciprocalTable[n] is 1 / n; entry 0 comes out as infinity, and the spans only read
        // entries 1 to 16.
        this.reciprocalTable = new float[17];
        int step = 0;
        do {
            this.reciprocalTable[step] = 1.0f / step;
        } while (++step < 17);
        // multiplyTable[a + (b << 8)] = a * b / 255
        this.multiplyTable = new int[65536];
        int a = 0;
        do {
            int b = 0;
            do {
                // Example: a = 200 and b = 128 give 25600 / 255 = 100, so b acts as a weight out
                // of 255 on the channel a.
                this.multiplyTable[a + (b << 8)] = a * b / 255;
            } while (++b < 256);
        } while (++a < 256);
        // bufferA and bufferB take turns as clip input and output. Twenty slots cover a triangle
        // after all five planes, since each plane adds at most one vertex to a convex polygon.
        this.bufferA = new Vertex[20];
        this.bufferB = new Vertex[20];
        // Filled once here; the clip passes overwrite these vertices in place instead of
        // allocating.
        this.vertexPool = new Vertex[20];
        int slot = 0;
        do {
            this.vertexPool[slot] = new Vertex();
        } while (++slot < 20);
        this.renderWidth = width;
        this.renderHeight = height;
        this.pixelCount = this.renderWidth * this.renderHeight;
        this.pixels = new int[this.pixelCount];
        this.background = new int[this.applet.width * this.applet.height];
        this.depthBuffer = new int[this.pixelCount];
        // The color model has no alpha mask, so the weight byte the span loops put in the top byte
        // has no effect on the displayed image.
        this.imageSource = new MemoryImageSource(this.renderWidth, this.renderHeight, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), this.pixels, 0, this.renderWidth);
        // Animated, full-buffer mode lets each newPixels call resend the whole array to the image.
        this.imageSource.setAnimated(true);
        this.imageSource.setFullBufferUpdates(true);
        this.offscreenImage = this.applet.getToolkit().createImage(this.imageSource);
        this.imageSource.newPixels();
    }

    public int[] filterPixels(int[] texture, int width, int height, boolean linear) {
        // The software path uses the caller's texel array as is, so the array length must be one
        // of the sizes loadSettings accepts.
        return texture;
    }

    /**
     * Renders one frame. The mode tests rely on & binding tighter than |: antialiasMode 1
     * supersamples every frame, while mode 2 supersamples only when refine is true.
     */
    public final void render(SceneRoot root, boolean refine) {
        this.supersample = this.applet.antialiasMode == 1 | this.applet.antialiasMode == 2 & refine;
        // Same mode rule for bilinear spans versus nearest-texel spans.
        this.bilinear = this.applet.bilinearMode == 1 | this.applet.bilinearMode == 2 & refine;
        // Per-frame statistics and the light count start from zero. If the headlight is on, it
        // then takes the first four lightData entries and counts as one light.
        this.applet.faceCount = 0;
        this.applet.normalCount = 0;
        this.applet.pointCount = 0;
        this.applet.lightTotal = 0;
        this.applet.renderCount = 0;
        if (this.applet.boundNavigation.headlightField.boolValue) {
            // headlight shining along the view axis
            this.applet.lightData[0] = 0.0f;
            this.applet.lightData[1] = 0.0f;
            this.applet.lightData[2] = -1.0f;
            this.applet.lightData[3] = 1.0f;
            ++this.applet.lightTotal;
        }
        this.applet.prepareFrame();
        // resizeBuffers must come before clearBuffers, which fills pixels and depth at the size it
        // picks. Both must come before any drawing, since the draw calls scale by resolutionScale.
        this.resizeBuffers();
        this.clearBuffers();
        root.renderNode(this.applet.viewMatrix, this.applet.viewMatrix);
        this.applet.renderNodes(true);
        this.applet.renderNodes(false);
        // Averages a supersampled frame down, then publishes the pixels and asks the applet to
        // repaint.
        this.endFrame();
    }

    /**
     * Each render already ends with newPixels and repaint, so a refresh request needs no work
     * here.
     */
    @Override
    public void refresh() {
    }

    /**
     * Swapping back leaves the double-size frame in sparePixels and returns pixels to the array
     * the MemoryImageSource was built on in init. The averaged result therefore lands where
     * newPixels reads it.
     */
    private void endFrame() {
        if (this.supersample) {
            this.renderWidth = this.applet.width;
            this.renderHeight = this.applet.height;
            int[] swap = this.sparePixels;
            this.sparePixels = this.pixels;
            this.pixels = swap;
            swap = this.spareDepth;
            this.spareDepth = this.depthBuffer;
            this.depthBuffer = swap;
            // average each 2x2 block of the double-size image
            int target = 0;
            int source = 0;
            int sourceStride = this.renderWidth << 1;
            int row = 0;
            while (row < this.renderHeight) {
                int column = 0;
                while (column < this.renderWidth) {
                    int topLeft = this.sparePixels[source];
                    int topRight = this.sparePixels[source + 1];
                    int bottomLeft = this.sparePixels[source + sourceStride];
                    int bottomRight = this.sparePixels[source + sourceStride + 1];
                    // Each channel is summed in place under its mask; four bytes need at most 10
                    // bits, so no sum reaches the next channel. After >> 2 the mask keeps the
                    // mean. Example: red bytes 255, 255, 0 and 0 sum to 510, and >> 2 gives 127.
                    this.pixels[target++] = (((topLeft & 0xFF0000) + (topRight & 0xFF0000) + (bottomLeft & 0xFF0000) + (bottomRight & 0xFF0000) >> 2 & 0xFF0000) + ((topLeft & 0xFF00) + (topRight & 0xFF00) + (bottomLeft & 0xFF00) + (bottomRight & 0xFF00) >> 2 & 0xFF00) + ((topLeft & 0xFF) + (topRight & 0xFF) + (bottomLeft & 0xFF) + (bottomRight & 0xFF) >> 2 & 0xFF));
                    source += 2;
                    ++column;
                }
                source += sourceStride;
                ++row;
            }
        }
        // pixelCount keeps the double-size value until the next resizeBuffers resets it.
        this.imageSource.newPixels();
        this.applet.repaint();
    }

    /**
     * The copy kept in background becomes the starting image of every later frame through
     * clearBuffers.
     */
    @Override
    public final void setSourcePixels(int[] colors) {
        // Copies exactly one view's worth of colors, so colors must hold at least applet.width *
        // applet.height entries.
        System.arraycopy(colors, 0, this.background, 0, this.background.length);
    }

    /**
     * Picks this frame's render size from the antialias and zoom flags, then derives the values
     * clipNear projects with. Supersampling doubles each side, zoom halves each side, and
     * otherwise the view size is used. drawTriangle, drawLine and drawPoint multiply incoming
     * screen coordinates by the chosen resolutionScale.
     */
    private void resizeBuffers() {
        if (this.supersample && this.supersampleAllowed) {
            this.renderWidth = this.applet.width << 1;
            this.renderHeight = this.applet.height << 1;
            this.pixelCount = this.renderWidth * this.renderHeight;
            this.resolutionScale = 2.0f;
            // The spare arrays are allocated on the first supersampled frame and kept; each holds
            // four times the view's pixel count.
            if (this.sparePixels == null) {
                try {
                    this.sparePixels = new int[this.pixelCount];
                    this.spareDepth = new int[this.pixelCount];
                }
                catch (Throwable throwable) {
                    // Catching Throwable also covers an OutOfMemoryError from the large
                    // allocation. With supersampleAllowed false, later frames go straight to the
                    // zoom or plain branch.
                    this.supersampleAllowed = false;
                    this.renderWidth = this.applet.width;
                    this.renderHeight = this.applet.height;
                    this.pixelCount = this.renderWidth * this.renderHeight;
                    this.resolutionScale = 1.0f;
                    this.supersample = false;
                }
            }
            if (this.supersampleAllowed) {
                // The swap puts the double-size arrays in pixels and depthBuffer for drawing;
                // endFrame swaps them back.
                int[] swap = this.sparePixels;
                this.sparePixels = this.pixels;
                this.pixels = swap;
                swap = this.spareDepth;
                this.spareDepth = this.depthBuffer;
                this.depthBuffer = swap;
            }
        } else if (this.applet.zoomEnabled) {
            this.renderWidth = this.applet.width >> 1;
            this.renderHeight = this.applet.height >> 1;
            this.pixelCount = this.renderWidth * this.renderHeight;
            this.resolutionScale = 0.5f;
        } else {
            this.renderWidth = this.applet.width;
            this.renderHeight = this.applet.height;
            this.pixelCount = this.renderWidth * this.renderHeight;
            this.resolutionScale = 1.0f;
            this.supersample = false;
        }
        // halfWidth and halfHeight are the screen center, in render pixels, that clipNear projects
        // around.
        this.halfWidth = this.renderWidth >> 1;
        this.halfHeight = this.renderHeight >> 1;
        this.nearDistance = this.applet.nearPlane;
        // Every invZ is multiplied by depthScale, including those clipNear creates, so all depth
        // values share one scale.
        this.depthScale = 0.01f;
        this.projectionScale = this.applet.focalLength * this.resolutionScale;
    }

    /**
     * Starts the frame from the background copy at the current render size. It then resets every
     * depth entry so the first fragment at any pixel passes the strict less-than tests in the
     * spans.
     */
    private final void clearBuffers() {
        int counter;
        if (this.supersample) {
            // Supersampled: each background pixel fills a 2x2 block. Example: with a 640-wide
            // render, background index 0 goes to pixels 0, 1, 640 and 641. After each row, target
            // skips the odd row it already filled.
            int target = 0;
            int source = 0;
            counter = this.renderHeight >> 1;
            while (--counter >= 0) {
                int column = this.renderWidth >> 1;
                while (--column >= 0) {
                    this.pixels[target + this.renderWidth + 1] = this.pixels[target + this.renderWidth] = this.pixels[target + 1] = this.pixels[target] = this.background[source++];
                    target += 2;
                }
                target += this.renderWidth;
            }
        } else if (this.applet.zoomEnabled) {
            // Zoomed: keeps every second pixel of every second background row. source moves 2 per
            // column, then renderWidth << 1 more, which is one background row when the view width
            // is even.
            int target = 0;
            int source = 0;
            counter = this.renderHeight;
            while (--counter >= 0) {
                int column = this.renderWidth;
                while (--column >= 0) {
                    this.pixels[target++] = this.background[source];
                    source += 2;
                }
                source += this.renderWidth << 1;
            }
        } else {
            // At plain size, background and pixels have the same length, so one straight copy
            // does.
            System.arraycopy(this.background, 0, this.pixels, 0, this.pixelCount);
        }
        counter = this.pixelCount;
        while (--counter >= 0) {
            this.depthBuffer[counter] = Integer.MAX_VALUE;
        }
    }

    /**
     * Copies the current material from the applet into the fields the span loops read, then picks
     * the texture geometry from the texel count. Each accepted length is a square with a
     * power-of-two side. Example for side 256: a t with row 5 is 0x50000, and masking then
     * shifting right by 8 gives 1280 = 5 * 256. Any other length clears hasTexCoords, so those
     * triangles are drawn by the flat span.
     */
    public void loadSettings() {
        this.hasTexCoords = this.applet.hasTexCoords;
        this.hasIntensity = this.applet.shapeLit;
        // opaque decides whether spans write depth and replace pixels, or blend and leave depth as
        // it was.
        this.opaque = this.applet.drawPass;
        // Both weights are used as row offsets into multiplyTable, each added to a channel value
        // from 0 to 255.
        this.destWeightOffset = this.applet.transparencyValue;
        this.srcWeightOffset = this.applet.transparencyMask;
        this.lightMode = this.applet.colorMode;
        this.diffuseRed = this.applet.colorR;
        this.diffuseGreen = this.applet.colorG;
        this.diffuseBlue = this.applet.colorB;
        this.flatColor = this.applet.packedColor;
        this.addRed = this.applet.emissiveR;
        this.addGreen = this.applet.emissiveG;
        this.addBlue = this.applet.emissiveB;
        if (this.hasTexCoords) {
            this.textureData = this.applet.samples;
            switch (this.textureData.length) {
                case 65536: {
                    this.maxTexelIndex = 255.0f;
                    this.textureMask = 0xff0000;
                    this.textureShift = 8;
                    break;
                }
                case 16384: {
                    this.maxTexelIndex = 127.0f;
                    this.textureMask = 0x7f0000;
                    this.textureShift = 9;
                    break;
                }
                case 4096: {
                    this.maxTexelIndex = 63.0f;
                    this.textureMask = 0x3f0000;
                    this.textureShift = 10;
                    break;
                }
                case 1024: {
                    this.maxTexelIndex = 31.0f;
                    this.textureMask = 0x1f0000;
                    this.textureShift = 11;
                    break;
                }
                case 262144: {
                    this.maxTexelIndex = 511.0f;
                    this.textureMask = 0x1ff0000;
                    this.textureShift = 7;
                    break;
                }
                default: {
                    this.hasTexCoords = false;
                }
            }
        }
    }

    /**
     * Each primitive is drawn inside its own draw call, so there is nothing left to flush.
     */
    public void endPrimitive() {
    }

    /**
     * Copies the three vertices into scratch vertices scaled to the render size, and clips only
     * against the planes their combined outcodes mark. It then splits the result into a fan and
     * scans each triangle. invZ gets the same resolutionScale and depthScale factors that clipNear
     * gives the vertices it creates. A polygon cut below three vertices by any plane is dropped.
     */
    public final void drawTriangle(Vertex first, Vertex second, Vertex third) {
        int count = 3;
        this.vertex0.x = first.x;
        this.vertex0.y = first.y;
        this.vertex0.z = first.z;
        this.vertex0.intensity = first.intensity;
        this.vertex0.clipFlags = first.clipFlags;
        this.vertex0.screenX = first.screenX * this.resolutionScale;
        this.vertex0.screenY = first.screenY * this.resolutionScale;
        this.vertex0.invZ = first.invZ * this.resolutionScale * this.depthScale;
        this.vertex1.x = second.x;
        this.vertex1.y = second.y;
        this.vertex1.z = second.z;
        this.vertex1.intensity = second.intensity;
        this.vertex1.clipFlags = second.clipFlags;
        this.vertex1.screenX = second.screenX * this.resolutionScale;
        this.vertex1.screenY = second.screenY * this.resolutionScale;
        this.vertex1.invZ = second.invZ * this.resolutionScale * this.depthScale;
        this.vertex2.x = third.x;
        this.vertex2.y = third.y;
        this.vertex2.z = third.z;
        this.vertex2.intensity = third.intensity;
        this.vertex2.clipFlags = third.clipFlags;
        this.vertex2.screenX = third.screenX * this.resolutionScale;
        this.vertex2.screenY = third.screenY * this.resolutionScale;
        this.vertex2.invZ = third.invZ * this.resolutionScale * this.depthScale;
        if (this.hasTexCoords) {
            this.vertex0.u = first.u;
            this.vertex0.v = first.v;
            this.vertex1.u = second.u;
            this.vertex1.v = second.v;
            this.vertex2.u = third.u;
            this.vertex2.v = third.v;
            // u and v are stored multiplied by invZ and scaled to texels, since these products
            // vary linearly across the screen. The spans divide back by W to get
            // perspective-correct texels. Example: u = 0.5 with invZ 2 on a 256 texture gives
            // uOverZ = 255.
            this.vertex0.uOverZ = this.vertex0.u * this.vertex0.invZ * this.maxTexelIndex;
            this.vertex0.vOverZ = this.vertex0.v * this.vertex0.invZ * this.maxTexelIndex;
            this.vertex1.uOverZ = this.vertex1.u * this.vertex1.invZ * this.maxTexelIndex;
            this.vertex1.vOverZ = this.vertex1.v * this.vertex1.invZ * this.maxTexelIndex;
            this.vertex2.uOverZ = this.vertex2.u * this.vertex2.invZ * this.maxTexelIndex;
            this.vertex2.vOverZ = this.vertex2.v * this.vertex2.invZ * this.maxTexelIndex;
        }
        // Outcode bits as used here are 0x10 near, 1 left, 2 right, 4 top and 8 bottom. A triangle
        // with no bit set skips clipping.
        int outcodes = this.vertex0.clipFlags | this.vertex1.clipFlags | this.vertex2.clipFlags;
        if (outcodes != 0) {
            // clipOut is loaded with the triangle and swapped into clipIn before each plane, so
            // each plane reads the previous plane's output.
            this.clipIn = this.bufferA;
            this.clipOut = this.bufferB;
            this.poolIndex = 0;
            this.clipOut[0] = this.vertex0;
            this.clipOut[1] = this.vertex1;
            this.clipOut[2] = this.vertex2;
            // The near plane goes first. The screen planes interpolate screenX and screenY, which
            // the near pass computes for its new vertices.
            if ((outcodes & 0x10) != 0) {
                Vertex[] swap = this.clipOut;
                this.clipOut = this.clipIn;
                this.clipIn = swap;
                if ((count = this.clipNear(count)) < 3) {
                    return;
                }
                // vertices made by the near clip carry no outcode, so test every plane
                outcodes = 63;
            }
            if ((outcodes & 1) != 0) {
                Vertex[] swap = this.clipOut;
                this.clipOut = this.clipIn;
                this.clipIn = swap;
                if ((count = this.clipLeft(count)) < 3) {
                    return;
                }
            }
            if ((outcodes & 2) != 0) {
                Vertex[] swap = this.clipOut;
                this.clipOut = this.clipIn;
                this.clipIn = swap;
                if ((count = this.clipRight(count)) < 3) {
                    return;
                }
            }
            if ((outcodes & 4) != 0) {
                Vertex[] swap = this.clipOut;
                this.clipOut = this.clipIn;
                this.clipIn = swap;
                if ((count = this.clipTop(count)) < 3) {
                    return;
                }
            }
            if ((outcodes & 8) != 0) {
                Vertex[] swap = this.clipOut;
                this.clipOut = this.clipIn;
                this.clipIn = swap;
                if ((count = this.clipBottom(count)) < 3) {
                    return;
                }
            }
        } else {
            // Unclipped triangles are drawn straight from bufferA.
            this.clipOut = this.bufferA;
            this.clipOut[0] = this.vertex0;
            this.clipOut[1] = this.vertex1;
            this.clipOut[2] = this.vertex2;
        }
        // draw the clipped polygon as a triangle fan
        this.clipVertices[0] = this.clipOut[0];
        // A polygon of count vertices gives count - 2 triangles that share clipOut[0]. For
        // example, a pentagon yields (0,1,2), (0,2,3) and (0,3,4).
        int fan = 1;
        while (fan < count - 1) {
            this.clipVertices[1] = this.clipOut[fan];
            this.clipVertices[2] = this.clipOut[fan + 1];
            // Gradients must be set before the spans are scanned, since the edge setup and span
            // loops read them.
            this.setupGradients(this.clipVertices[0], this.clipVertices[1], this.clipVertices[2]);
            this.drawTriangleSpans(this.clipVertices, 3);
            ++fan;
        }
    }

    /**
     * Draws a depth-tested segment in flatColor. The segment is clipped as the degenerate polygon
     * start, end, start, so the polygon passes can be reused. A segment fully outside a plane
     * yields no vertices; otherwise at least three remain, and the first two are the ends of the
     * visible piece. All five planes run whenever any outcode bit is set, in the order near, left,
     * top, right, bottom.
     */
    public void drawLine(Vertex start, Vertex end) {
        // Copies the vertices scaled to the current buffer, as drawTriangle does, so the caller's
        // vertices are not modified.
        this.vertex0.x = start.x;
        this.vertex0.y = start.y;
        this.vertex0.z = start.z;
        this.vertex0.clipFlags = start.clipFlags;
        this.vertex0.screenX = start.screenX * this.resolutionScale;
        this.vertex0.screenY = start.screenY * this.resolutionScale;
        this.vertex0.invZ = start.invZ * this.resolutionScale * this.depthScale;
        this.vertex1.x = end.x;
        this.vertex1.y = end.y;
        this.vertex1.z = end.z;
        this.vertex1.clipFlags = end.clipFlags;
        this.vertex1.screenX = end.screenX * this.resolutionScale;
        this.vertex1.screenY = end.screenY * this.resolutionScale;
        this.vertex1.invZ = end.invZ * this.resolutionScale * this.depthScale;
        start = this.vertex0;
        end = this.vertex1;
        if ((start.clipFlags | end.clipFlags) != 0) {
            int count = 3;
            this.clipIn = this.bufferA;
            this.clipOut = this.bufferB;
            this.poolIndex = 0;
            this.clipIn[0] = start;
            this.clipIn[1] = end;
            this.clipIn[2] = start;
            // The near pass runs first because it also computes the screen position of any point
            // it creates.
            int remaining = this.clipNear(count);
            if (remaining < count) {
                return;
            }
            // Buffers alternate by direct assignment, so the final output sits in bufferB, which
            // clipOut points to at the end.
            this.clipIn = this.bufferB;
            this.clipOut = this.bufferA;
            remaining = this.clipLeft(remaining);
            if (remaining < count) {
                return;
            }
            this.clipIn = this.bufferA;
            this.clipOut = this.bufferB;
            remaining = this.clipTop(remaining);
            if (remaining < count) {
                return;
            }
            this.clipIn = this.bufferB;
            this.clipOut = this.bufferA;
            remaining = this.clipRight(remaining);
            if (remaining < count) {
                return;
            }
            this.clipIn = this.bufferA;
            this.clipOut = this.bufferB;
            remaining = this.clipBottom(remaining);
            if (remaining < count) {
                return;
            }
        } else {
            this.clipOut = this.bufferA;
            this.clipOut[0] = start;
            this.clipOut[1] = end;
            this.clipOut[2] = start;
        }
        // Only the first two entries are drawn; later ones repeat the same piece in the other
        // direction.
        this.drawEdge(this.clipOut[0], this.clipOut[1]);
    }

    /**
     * Plots one pixel in flatColor when it lies inside the render area and beats the stored depth;
     * the depth is compared but not written. depth is 65535 / (z * resolutionScale * depthScale),
     * the same form the spans use with a vertex invZ.
     */
    public void drawPoint(float x, float y, float z) {
        // The casts truncate toward zero, so coordinates between -1 and 0 land in column or row 0.
        int pixelX = (int)(x * this.resolutionScale);
        int pixelY = (int)(y * this.resolutionScale);
        int depth = (int)(1.0f / (z * this.resolutionScale * this.depthScale / 65535.0f));
        // This index is computed before the bounds test but read only after it.
        int index = pixelY * this.renderWidth + pixelX;
        if (pixelX >= 0 && pixelX < this.renderWidth && pixelY >= 0 && pixelY < this.renderHeight && depth < this.depthBuffer[index]) {
            this.pixels[index] = this.flatColor;
        }
    }

    // steps along the major axis in 8.8 fixed point
    private void drawEdge(Vertex start, Vertex end) {
        // Positions are 8.8 fixed point, 256 units per pixel. depth holds invZ / 65536, so 1 /
        // depth is 65536 / invZ, the scale the spans store in depthBuffer.
        int x = (int)(start.screenX * 256.0f);
        int y = (int)(start.screenY * 256.0f);
        int endX = (int)(end.screenX * 256.0f);
        int endY = (int)(end.screenY * 256.0f);
        float depth = start.invZ / 65536.0f;
        float endDepth = end.invZ / 65536.0f;
        int dx = endX - x;
        int dy = endY - y;
        float depthDelta = endDepth - depth;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        // A segment shorter than one pixel on both axes is skipped. This also keeps steps at 1 or
        // more for the divisions below.
        if (absDx >> 8 == 0 && absDy >> 8 == 0) {
            return;
        }
        int stepX = 256;
        int stepY = 256;
        int steps;
        // The longer axis moves one whole pixel per step (plus or minus 256), and the shorter axis
        // moves its delta divided by steps. Example: (10, 10) to (20, 13) gives dx 2560, dy 768,
        // steps 10 and stepY 76, about 0.3 pixel per column.
        if (absDx > absDy) {
            if (dx < 0) {
                dx = -dx;
                stepX = -256;
            }
            steps = dx >> 8;
            stepY = dy / steps;
        } else {
            if (dy < 0) {
                dy = -dy;
                stepY = -256;
            }
            steps = dy >> 8;
            stepX = dx / steps;
        }
        float depthStep = depthDelta / steps;
        int limitX = this.renderWidth << 8;
        int limitY = this.renderHeight << 8;
        int step = 0;
        // The loop draws steps pixels starting at start, so the pixel at end itself is not drawn.
        // Steps outside the buffer are skipped but still advance x, y and depth.
        while (step < steps) {
            if (x >= 0 && x < limitX && y >= 0 && y < limitY) {
                int index = this.renderWidth * (y >> 8) + (x >> 8);
                int z = (int)(1.0f / depth);
                // Unlike the spans, this test is <=, and the line stores its depth.
                if (z <= this.depthBuffer[index]) {
                    this.pixels[index] = this.flatColor;
                    this.depthBuffer[index] = z;
                }
            }
            x += stepX;
            y += stepY;
            depth += depthStep;
            ++step;
        }
    }

    /**
     * One Sutherland-Hodgman pass against x = 0. For each edge from previous to current, it emits
     * the crossing point if the edge crosses, then current if current is inside. t =
     * previousDistance / (previousDistance - distance) is where the signed distance reaches zero.
     * Example: x = -4 then x = 12 gives t = 0.25, so y, invZ, u/z, v/z and intensity move a
     * quarter of the way. The spans interpolate these values linearly on screen, so a screen-space
     * t keeps them consistent.
     */
    private int clipLeft(int count) {
        Vertex previous = this.clipIn[count - 1];
        float previousDistance = previous.screenX;
        // A vertex exactly on the line counts as inside and is kept.
        boolean previousInside = previousDistance >= 0.0f;
        int produced = 0;
        int index = 0;
        while (index < count) {
            Vertex current = this.clipIn[index];
            float distance = current.screenX;
            boolean inside = distance >= 0.0f;
            if (previousInside ^ inside) {
                float t = previousDistance / (previousDistance - distance);
                // The pool vertex gets only screen-space fields here; x, y, z and clipFlags are
                // not set by this pass.
                Vertex clipped = this.vertexPool[this.poolIndex++];
                clipped.screenX = 0.0f;
                clipped.screenY = previous.screenY + (current.screenY - previous.screenY) * t;
                clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
                if (this.hasTexCoords) {
                    clipped.uOverZ = previous.uOverZ + (current.uOverZ - previous.uOverZ) * t;
                    clipped.vOverZ = previous.vOverZ + (current.vOverZ - previous.vOverZ) * t;
                }
                if (this.hasIntensity) {
                    clipped.intensity = previous.intensity + (current.intensity - previous.intensity) * t;
                }
                this.clipOut[produced++] = clipped;
            }
            if (inside) {
                this.clipOut[produced++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
            ++index;
        }
        return produced;
    }

    /**
     * Same pass against x = renderWidth, using distance renderWidth - screenX. Vertices on that
     * edge count as inside, and rightX is an exclusive end, so spans stop before column
     * renderWidth.
     */
    private int clipRight(int count) {
        Vertex previous = this.clipIn[count - 1];
        float previousDistance = this.renderWidth - previous.screenX;
        boolean previousInside = previousDistance >= 0.0f;
        int produced = 0;
        int index = 0;
        while (index < count) {
            Vertex current = this.clipIn[index];
            float distance = this.renderWidth - current.screenX;
            boolean inside = distance >= 0.0f;
            if (previousInside ^ inside) {
                float t = previousDistance / (previousDistance - distance);
                Vertex clipped = this.vertexPool[this.poolIndex++];
                clipped.screenX = this.renderWidth;
                clipped.screenY = previous.screenY + (current.screenY - previous.screenY) * t;
                clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
                if (this.hasTexCoords) {
                    clipped.uOverZ = previous.uOverZ + (current.uOverZ - previous.uOverZ) * t;
                    clipped.vOverZ = previous.vOverZ + (current.vOverZ - previous.vOverZ) * t;
                }
                if (this.hasIntensity) {
                    clipped.intensity = previous.intensity + (current.intensity - previous.intensity) * t;
                }
                this.clipOut[produced++] = clipped;
            }
            if (inside) {
                this.clipOut[produced++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
            ++index;
        }
        return produced;
    }

    /**
     * Same pass against y = 0, interpolating screenX in place of screenY.
     */
    private int clipTop(int count) {
        Vertex previous = this.clipIn[count - 1];
        float previousDistance = previous.screenY;
        boolean previousInside = previousDistance >= 0.0f;
        int produced = 0;
        int index = 0;
        while (index < count) {
            Vertex current = this.clipIn[index];
            float distance = current.screenY;
            boolean inside = distance >= 0.0f;
            if (previousInside ^ inside) {
                float t = previousDistance / (previousDistance - distance);
                Vertex clipped = this.vertexPool[this.poolIndex++];
                clipped.screenX = previous.screenX + (current.screenX - previous.screenX) * t;
                clipped.screenY = 0.0f;
                clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
                if (this.hasTexCoords) {
                    clipped.uOverZ = previous.uOverZ + (current.uOverZ - previous.uOverZ) * t;
                    clipped.vOverZ = previous.vOverZ + (current.vOverZ - previous.vOverZ) * t;
                }
                if (this.hasIntensity) {
                    clipped.intensity = previous.intensity + (current.intensity - previous.intensity) * t;
                }
                this.clipOut[produced++] = clipped;
            }
            if (inside) {
                this.clipOut[produced++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
            ++index;
        }
        return produced;
    }

    /**
     * Same pass against y = renderHeight. Vertices may sit exactly on it, and drawTriangleSpans
     * stops once rowBase reaches pixelCount.
     */
    private int clipBottom(int count) {
        Vertex previous = this.clipIn[count - 1];
        float previousDistance = this.renderHeight - previous.screenY;
        boolean previousInside = previousDistance >= 0.0f;
        int produced = 0;
        int index = 0;
        while (index < count) {
            Vertex current = this.clipIn[index];
            float distance = this.renderHeight - current.screenY;
            boolean inside = distance >= 0.0f;
            if (previousInside ^ inside) {
                float t = previousDistance / (previousDistance - distance);
                Vertex clipped = this.vertexPool[this.poolIndex++];
                clipped.screenX = previous.screenX + (current.screenX - previous.screenX) * t;
                clipped.screenY = this.renderHeight;
                clipped.invZ = previous.invZ + (current.invZ - previous.invZ) * t;
                if (this.hasTexCoords) {
                    clipped.uOverZ = previous.uOverZ + (current.uOverZ - previous.uOverZ) * t;
                    clipped.vOverZ = previous.vOverZ + (current.vOverZ - previous.vOverZ) * t;
                }
                if (this.hasIntensity) {
                    clipped.intensity = previous.intensity + (current.intensity - previous.intensity) * t;
                }
                this.clipOut[produced++] = clipped;
            }
            if (inside) {
                this.clipOut[produced++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
            ++index;
        }
        return produced;
    }

    // clips against the near plane in eye space and projects the new vertices
    private int clipNear(int count) {
        Vertex previous = this.clipIn[count - 1];
        // A vertex is inside when z + nearDistance <= 0. Here t is measured along the eye-space
        // edge, so x, y, u, v and intensity are interpolated in eye space before the new vertex is
        // projected.
        float previousDistance = previous.z + this.nearDistance;
        boolean previousInside = previousDistance <= 0.0f;
        int produced = 0;
        int index = 0;
        while (index < count) {
            Vertex current = this.clipIn[index];
            float distance = current.z + this.nearDistance;
            boolean inside = distance <= 0.0f;
            if (previousInside ^ inside) {
                float t = previousDistance / (previousDistance - distance);
                Vertex clipped = this.vertexPool[this.poolIndex++];
                clipped.z = -this.nearDistance;
                clipped.x = previous.x + (current.x - previous.x) * t;
                clipped.y = previous.y + (current.y - previous.y) * t;
                // Every new vertex lies on the plane z = -nearDistance, so all share one
                // projection factor. invZ takes that factor times depthScale, and projectionScale
                // already carries resolutionScale, matching what drawTriangle applies. uOverZ and
                // vOverZ are then rebuilt from the new invZ.
                float scale = this.projectionScale / -this.nearDistance;
                clipped.screenX = clipped.x * scale + this.halfWidth;
                clipped.screenY = -clipped.y * scale + this.halfHeight;
                clipped.invZ = scale * this.depthScale;
                if (this.hasTexCoords) {
                    clipped.uOverZ = (clipped.u = previous.u + (current.u - previous.u) * t) * clipped.invZ * this.maxTexelIndex;
                    clipped.vOverZ = (clipped.v = previous.v + (current.v - previous.v) * t) * clipped.invZ * this.maxTexelIndex;
                }
                if (this.hasIntensity) {
                    clipped.intensity = previous.intensity + (current.intensity - previous.intensity) * t;
                }
                this.clipOut[produced++] = clipped;
            }
            if (inside) {
                this.clipOut[produced++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
            ++index;
        }
        return produced;
    }

    /**
     * Solves the plane equations of W, u/z, v/z and intensity over the triangle to get their
     * change per pixel in x and y. Positions are first truncated to 28.4 fixed point, the grid the
     * edge walkers use. scale is 1 over the cross product of two edges in square pixels: the
     * product comes out in 1/256 pixel units, is divided by 16 here and is then divided into 16.
     */
    private void setupGradients(Vertex first, Vertex second, Vertex third) {
        int x1 = (int)(first.screenX * 16.0f);
        int y1 = (int)(first.screenY * 16.0f);
        int x2 = (int)(second.screenX * 16.0f);
        int y2 = (int)(second.screenY * 16.0f);
        int x3 = (int)(third.screenX * 16.0f);
        int y3 = (int)(third.screenY * 16.0f);
        float dx23 = x2 - x3;
        float dy13 = y1 - y3;
        float dx13 = x1 - x3;
        float dy23 = y2 - y3;
        // Example: pixels (0,0), (16,0) and (0,16) give a cross product of -4096 in these units,
        // so scale is -1/256. After the deltas are rescaled, dWdx works out to (W2 - W1) / 16, the
        // change over the 16 pixels from the first vertex to the second.
        float scale = 16.0f / (dx23 * dy13 / 16.0f - dx13 * dy23 / 16.0f);
        float negScale = -scale;
        dx23 *= 0.0625f;
        dy13 *= 0.0625f;
        dx13 *= 0.0625f;
        dy23 *= 0.0625f;
        this.dWdx = scale * ((second.invZ - third.invZ) * dy13 - (first.invZ - third.invZ) * dy23);
        this.dWdy = negScale * ((second.invZ - third.invZ) * dx13 - (first.invZ - third.invZ) * dx23);
        // spanStepW is the change over one 16-pixel block, used when a span computes its next
        // division point.
        this.spanStepW = this.dWdx * 16.0f;
        if (this.hasTexCoords) {
            this.dUdx = scale * ((second.uOverZ - third.uOverZ) * dy13 - (first.uOverZ - third.uOverZ) * dy23);
            this.dUdy = negScale * ((second.uOverZ - third.uOverZ) * dx13 - (first.uOverZ - third.uOverZ) * dx23);
            this.dVdx = scale * ((second.vOverZ - third.vOverZ) * dy13 - (first.vOverZ - third.vOverZ) * dy23);
            this.dVdy = negScale * ((second.vOverZ - third.vOverZ) * dx13 - (first.vOverZ - third.vOverZ) * dx23);
            // rounding bias depends on the direction in which the coordinate grows
            float slope = this.dUdx * first.invZ - first.uOverZ * this.dWdx;
            if (slope > 0.0f) {
                this.uBias = 32768L;
            } else if (slope < 0.0f) {
                this.uBias = 32767L;
            } else {
                this.uBias = this.dUdy * first.invZ - first.uOverZ * this.dWdy >= 0.0f ? 32768L : 32767L;
            }
            slope = this.dVdx * first.invZ - first.vOverZ * this.dWdx;
            if (slope > 0.0f) {
                this.vBias = 32768L;
            } else if (slope < 0.0f) {
                this.vBias = 32767L;
            } else {
                this.vBias = this.dVdy * first.invZ - first.vOverZ * this.dWdy >= 0.0f ? 32768L : 32767L;
            }
            this.spanStepU = this.dUdx * 16.0f;
            this.spanStepV = this.dVdx * 16.0f;
        }
        if (this.hasIntensity) {
            this.dIdx = scale * ((second.intensity - third.intensity) * dy13 - (first.intensity - third.intensity) * dy23);
            this.dIdy = negScale * ((second.intensity - third.intensity) * dx13 - (first.intensity - third.intensity) * dx23);
            float slope = this.dIdx * first.invZ - first.intensity * this.dWdx;
            if (slope > 0.0f) {
                this.iBias = 32768L;
            } else if (slope < 0.0f) {
                this.iBias = 32767L;
            } else {
                this.iBias = this.dIdy * first.invZ - first.intensity * this.dWdy >= 0.0f ? 32768L : 32767L;
            }
            this.spanStepI = this.dIdx * 16.0f;
        }
    }

    // edge positions are 28.4 fixed point, walked with an exact remainder (DDA)
    private void setupLeftEdge(Vertex start, Vertex end) {
        // Vertices become 28.4 fixed point. Rows are sampled at whole-pixel y, so firstRow is the
        // ceiling of y1, and the edge covers rows up to but not including the ceiling of y2.
        // Example: y from 2.5 to 4.0 covers row 3 only. A zero count means no row falls on the
        // edge, and drawTriangleSpans moves past it.
        int x1 = (int)(start.screenX * 16.0f);
        int y1 = (int)(start.screenY * 16.0f);
        int x2 = (int)(end.screenX * 16.0f);
        int y2 = (int)(end.screenY * 16.0f);
        int firstRow = y1 + 15 >> 4;
        // A new right edge starts at the row where the old one ended, so it keeps the running
        // rowBase; only a new left edge resets it.
        this.rowBase = firstRow * this.renderWidth;
        this.leftRows = (y2 + 15 >> 4) - firstRow;
        if (this.leftRows != 0) {
            int dy = y2 - y1;
            int denominator = dy << 4;
            int dx = x2 - x1;
            int numeratorStep = dx << 4;
            // numerator / denominator is the edge's x at row firstRow in pixels; adding
            // denominator - 1 makes the division round up, so leftX is the first column at or
            // right of the edge. Example: from (0, 0) to (10, 20) pixels, numerator is 5119 and
            // denominator 5120, so leftX is 0 with remainder 5119.
            int numerator = numeratorStep * firstRow - dx * y1 + dy * x1 - 1 + denominator;
            this.leftX = numerator / denominator;
            this.leftXRem = numerator % denominator;
            // Java division rounds toward zero. For a negative numerator this turns it into floor
            // division, so the remainder stays in [0, denominator) and the DDA compare in
            // stepEdges still works.
            if (numerator < 0) {
                this.leftXRem = -this.leftXRem;
                if (this.leftXRem != 0) {
                    --this.leftX;
                    this.leftXRem = denominator - this.leftXRem;
                }
            }
            // The per-row move is split into whole pixels and a remainder below the denominator.
            // In the example, step 0 and remainder step 2560 make the next row's remainder 7679,
            // which carries leftX to 1, the ceiling of the exact 0.5.
            this.leftXStep = numeratorStep / denominator;
            this.leftXRemStep = numeratorStep % denominator;
            if (numeratorStep < 0) {
                this.leftXRemStep = -this.leftXRemStep;
                if (this.leftXRemStep != 0) {
                    --this.leftXStep;
                    this.leftXRemStep = denominator - this.leftXRemStep;
                }
            }
            this.leftXDenom = denominator;
            // Attribute values start at the vertex and are moved by the gradients to the pixel at
            // (leftX, firstRow), so sampling happens at the covered pixel rather than at the
            // vertex.
            float offsetY = ((firstRow << 4) - y1) * 0.0625f;
            float offsetX = ((this.leftX << 4) - x1) * 0.0625f;
            this.leftW = start.invZ + offsetY * this.dWdy + offsetX * this.dWdx;
            this.leftWStep = this.leftXStep * this.dWdx + this.dWdy;
            this.leftWStepX = this.dWdx;
            if (this.hasTexCoords) {
                this.leftU = start.uOverZ + offsetY * this.dUdy + offsetX * this.dUdx;
                this.leftUStep = this.leftXStep * this.dUdx + this.dUdy;
                this.leftUStepX = this.dUdx;
                this.leftV = start.vOverZ + offsetY * this.dVdy + offsetX * this.dVdx;
                this.leftVStep = this.leftXStep * this.dVdx + this.dVdy;
                this.leftVStepX = this.dVdx;
            }
            if (this.hasIntensity) {
                this.leftI = start.intensity + offsetY * this.dIdy + offsetX * this.dIdx;
                this.leftIStep = this.leftXStep * this.dIdx + this.dIdy;
                this.leftIStepX = this.dIdx;
            }
        }
    }

    /**
     * Same walker for the right side. rightX is rounded up the same way but used as the span's
     * exclusive end, so a pixel on an edge shared by two triangles is drawn by only one of them.
     */
    private void setupRightEdge(Vertex start, Vertex end) {
        int x1 = (int)(start.screenX * 16.0f);
        int y1 = (int)(start.screenY * 16.0f);
        int x2 = (int)(end.screenX * 16.0f);
        int y2 = (int)(end.screenY * 16.0f);
        int firstRow = y1 + 15 >> 4;
        this.rightRows = (y2 + 15 >> 4) - firstRow;
        if (this.rightRows != 0) {
            int dy = y2 - y1;
            int denominator = dy << 4;
            int dx = x2 - x1;
            int numeratorStep = dx << 4;
            int numerator = numeratorStep * firstRow - dx * y1 + dy * x1 - 1 + denominator;
            this.rightX = numerator / denominator;
            this.rightXRem = numerator % denominator;
            if (numerator < 0) {
                this.rightXRem = -this.rightXRem;
                if (this.rightXRem != 0) {
                    --this.rightX;
                    this.rightXRem = denominator - this.rightXRem;
                }
            }
            this.rightXStep = numeratorStep / denominator;
            this.rightXRemStep = numeratorStep % denominator;
            if (numeratorStep < 0) {
                this.rightXRemStep = -this.rightXRemStep;
                if (this.rightXRemStep != 0) {
                    --this.rightXStep;
                    this.rightXRemStep = denominator - this.rightXRemStep;
                }
            }
            this.rightXDenom = denominator;
            float offsetY = ((firstRow << 4) - y1) * 0.0625f;
            float offsetX = ((this.rightX << 4) - x1) * 0.0625f;
            this.rightW = start.invZ + offsetY * this.dWdy + offsetX * this.dWdx;
            this.rightWStep = this.rightXStep * this.dWdx + this.dWdy;
            this.rightWStepX = this.dWdx;
            if (this.hasTexCoords) {
                this.rightU = start.uOverZ + offsetY * this.dUdy + offsetX * this.dUdx;
                this.rightUStep = this.rightXStep * this.dUdx + this.dUdy;
                this.rightUStepX = this.dUdx;
                this.rightV = start.vOverZ + offsetY * this.dVdy + offsetX * this.dVdx;
                this.rightVStep = this.rightXStep * this.dVdx + this.dVdy;
                this.rightVStepX = this.dVdx;
            }
            if (this.hasIntensity) {
                this.rightI = start.intensity + offsetY * this.dIdy + offsetX * this.dIdx;
                this.rightIStep = this.rightXStep * this.dIdx + this.dIdy;
                this.rightIStepX = this.dIdx;
            }
        }
    }

    /**
     * Advances both edges one row. Whole-pixel steps and each attribute's row step come first;
     * then the remainder carry adds one column, and that column's gradient, when the fraction
     * reaches a full pixel. The remainder stays below the denominator because the remainder step
     * is itself below it.
     */
    public void stepEdges() {
        this.leftX += this.leftXStep;
        this.rowBase += this.renderWidth;
        --this.leftRows;
        this.leftW += this.leftWStep;
        this.rightX += this.rightXStep;
        --this.rightRows;
        this.rightW += this.rightWStep;
        if (this.hasTexCoords) {
            this.leftU += this.leftUStep;
            this.leftV += this.leftVStep;
            this.rightU += this.rightUStep;
            this.rightV += this.rightVStep;
        }
        if (this.hasIntensity) {
            this.leftI += this.leftIStep;
            this.rightI += this.rightIStep;
        }
        this.leftXRem += this.leftXRemStep;
        if (this.leftXRem >= this.leftXDenom) {
            ++this.leftX;
            this.leftXRem -= this.leftXDenom;
            this.leftW += this.leftWStepX;
            if (this.hasTexCoords) {
                this.leftU += this.leftUStepX;
                this.leftV += this.leftVStepX;
            }
            if (this.hasIntensity) {
                this.leftI += this.leftIStepX;
            }
        }
        this.rightXRem += this.rightXRemStep;
        if (this.rightXRem >= this.rightXDenom) {
            ++this.rightX;
            this.rightXRem -= this.rightXDenom;
            this.rightW += this.rightWStepX;
            if (this.hasTexCoords) {
                this.rightU += this.rightUStepX;
                this.rightV += this.rightVStepX;
            }
            if (this.hasIntensity) {
                this.rightI += this.rightIStepX;
            }
        }
    }

    /**
     * Scans one triangle. It finds the topmost vertex, walks a left chain forward and a right
     * chain backward through the doubled array, and draws one span per row. edgesLeft starts at
     * count - 1 and drops as each edge runs out; zero means the chains have met at the bottom
     * vertex. If the vertex order puts the walked left chain on the right, every span has rightX
     * <= leftX and is skipped.
     */
    private void drawTriangleSpans(Vertex[] vertices, int count) {
        // duplicate the vertices so edges can be walked in both directions without wrapping
        System.arraycopy(vertices, 0, vertices, count, count);
        int leftIndex = 0;
        for (int index = 1; index < count; index++) {
            // Strict < keeps the first of tied top vertices.
            if (vertices[index].screenY < vertices[leftIndex].screenY) {
                leftIndex = index;
            }
        }
        int rightIndex = leftIndex + count;
        // Arguments are evaluated left to right, so leftIndex++ passes the current vertex and then
        // leftIndex the next one. rightIndex starts at the top vertex's copy in the upper half and
        // walks down.
        this.setupLeftEdge(vertices[leftIndex++], vertices[leftIndex]);
        this.setupRightEdge(vertices[rightIndex--], vertices[rightIndex]);
        int edgesLeft = count - 1;
        while (true) {
            if (this.leftRows > 0 && this.rightRows > 0) {
                // A row starting at or past pixelCount lies below the buffer, and later rows only
                // go further down, so scanning stops.
                if (this.rowBase >= this.pixelCount) {
                    return;
                }
                if (this.hasTexCoords) {
                    if (this.bilinear) {
                        this.drawSpanBilinear();
                    } else {
                        this.drawSpanNearest();
                    }
                } else {
                    this.drawSpanFlat();
                }
                this.stepEdges();
                continue;
            }
            // A finished edge is replaced by the next one in its chain. Both sides can finish on
            // the same row, and a new edge with zero rows is replaced on the next pass through the
            // loop.
            if (this.leftRows == 0) {
                if (--edgesLeft == 0) {
                    return;
                }
                this.setupLeftEdge(vertices[leftIndex++], vertices[leftIndex]);
            }
            if (this.rightRows == 0) {
                if (--edgesLeft == 0) {
                    return;
                }
                this.setupRightEdge(vertices[rightIndex--], vertices[rightIndex]);
            }
        }
    }

    // textured span with bilinear filtering; texture coordinates are corrected every 16 pixels
    private void drawSpanBilinear() {
        // Draws pixels leftX through rightX - 1 of the current row. Texels come from u and v
        // computed with a true division at block ends, every 16 pixels, and stepped linearly in
        // between, along with depth. Example: width 40 gives two 16-pixel blocks and a final run
        // of 8; width 32 gives one block and a final 16, so the last run always ends at the right
        // edge.
        int width = this.rightX - this.leftX;
        if (width <= 0) {
            return;
        }
        int index = this.rowBase + this.leftX;
        // w, uw and vw are the interpolants 16 pixels ahead, where the next division happens.
        float w = this.leftW + this.spanStepW;
        float uw = this.leftU + this.spanStepU;
        float vw = this.leftV + this.spanStepV;
        // z = 65536 / W, so u = leftU * z is leftU / leftW in texels, scaled to 16.16. Example: W
        // 0.5 and U 40 give u = 80 texels.
        float z = 65536.0f / this.leftW;
        float u = this.leftU * z;
        float v = this.leftV * z;
        int blocks = width >> 4;
        int rest = width & 0xF;
        // If srcWeightOffset is a weight times 256, as its use as a multiplyTable offset implies,
        // this shift puts that weight in the top byte of each written pixel.
        int alpha = this.srcWeightOffset << 16 & 0xFF000000;
        int intensity = 0;
        int intensityStep = 0;
        if (this.hasIntensity) {
            // Intensity is 16.16, so 1.0 is 65536 and leaves a channel as it is.
            intensity = (int)(this.leftI * 65536.0f);
            intensityStep = (int)(this.dIdx * 65536.0f);
        }
        if (rest == 0) {
            --blocks;
            rest = 16;
        }
        int mask = this.textureMask;
        int shift = this.textureShift;
        // rowStep is the texture side, the offset to the texel below; diagonalStep also moves one
        // column right. wrap is the texel count minus one. Example for side 256: shift 8 gives (1
        // << 16) - 1 = 65535, so neighbor indices past the last texel wrap to the start of the
        // array.
        int rowStep = (mask >> 16) + 1;
        int diagonalStep = rowStep + 1;
        int wrap = (1 << (16 - shift << 1)) - 1;
        boolean more = true;
        do {
            int depth;
            int s;
            int t;
            int depthStep;
            int sStep;
            int tStep;
            int end;
            if (blocks-- > 0) {
                float nextZ = 65536.0f / w;
                float nextU = uw * nextZ;
                float nextV = vw * nextZ;
                depth = (int)z;
                // Masking to 25 bits wraps the coordinate into 0 to 512 texels in 16.16 and makes
                // it non-negative, so negative u still repeats the texture. textureMask then keeps
                // only the bits for this size.
                s = (int)((long)(u + this.uBias) & 0x1FFFFFFL);
                t = (int)((long)(v + this.vBias) & 0x1FFFFFFL);
                // (int)(delta) >> 4 divides the block's change by 16, rounding toward negative
                // infinity.
                depthStep = (int)(nextZ - z) >> 4;
                sStep = (int)(nextU - u) >> 4;
                tStep = (int)(nextV - v) >> 4;
                z = nextZ;
                u = nextU;
                v = nextV;
                w += this.spanStepW;
                uw += this.spanStepU;
                vw += this.spanStepV;
                end = index + 16;
            } else {
                if (rest == 0) {
                    return;
                }
                // The final run aims at the last pixel, rightX - 1, by stepping one dWdx back from
                // the right edge values. The change is then divided by rest through
                // reciprocalTable.
                w = this.rightW - this.dWdx;
                float nextZ = 65536.0f / w;
                float nextU = nextZ * (this.rightU - this.dUdx);
                float nextV = nextZ * (this.rightV - this.dVdx);
                depth = (int)z;
                s = (int)((long)(u + this.uBias) & 0x1FFFFFFL);
                t = (int)((long)(v + this.vBias) & 0x1FFFFFFL);
                float reciprocal = this.reciprocalTable[rest];
                depthStep = (int)((nextZ - z) * reciprocal);
                sStep = (int)((nextU - u) * reciprocal);
                tStep = (int)((nextV - v) * reciprocal);
                end = index + rest;
                more = false;
            }
            if (!this.hasIntensity) {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            // The index is row * side + column: (t & mask) >> shift gives row *
                            // side, and (s & mask) >> 16 gives the column.
                            int texelIndex = (t & mask) >> shift | (s & mask) >> 16;
                            int texel = this.textureData[texelIndex];
                            // In this opaque unlit path, a top-left texel with a zero top byte
                            // leaves both color and depth unchanged; the other three samples are
                            // not tested.
                            if ((texel & 0xFF000000) != 0) {
                                // The top 8 bits of each 16-bit fraction are the filter weights
                                // out of 256. Example: an s fraction of 0x8000 gives fracS 128, an
                                // even mix of a column and the one to its right.
                                int fracS = s >> 8 & 0xFF;
                                int fracT = t >> 8 & 0xFF;
                                int texelGreen = texel & 0xFF00;
                                int texelRedBlue = texel & 0xFF00FF;
                                int below = this.textureData[texelIndex + rowStep & wrap];
                                // Red and blue are interpolated together in one int and green on
                                // its own; the mask drops bits that spill between channels. The
                                // texel is mixed with the one below by fracT, the right texel with
                                // the one below-right, and then those two results by fracS.
                                int columnRedBlue = texelRedBlue + (fracT * ((below & 0xFF00FF) - texelRedBlue) >>> 8) & 0xFF00FF;
                                int columnGreen = texelGreen + (fracT * ((below & 0xFF00) - texelGreen) >>> 8) & 0xFF00;
                                int right = this.textureData[texelIndex + 1 & wrap];
                                int rightGreen = right & 0xFF00;
                                int rightRedBlue = right & 0xFF00FF;
                                int belowRight = this.textureData[texelIndex + diagonalStep & wrap];
                                this.pixels[index] = alpha | columnRedBlue
                                        + (fracS * ((rightRedBlue + (fracT * ((belowRight & 0xFF00FF) - rightRedBlue) >> 8) & 0xFF00FF) - columnRedBlue) >> 8)
                                        & 0xFF00FF | columnGreen
                                        + (fracS * ((rightGreen + (fracT * ((belowRight & 0xFF00) - rightGreen) >> 8) & 0xFF00) - columnGreen) >> 8)
                                        & 0xFF00;
                                // Opaque writes store the fragment's depth; the blended paths
                                // below only test it.
                                this.depthBuffer[index] = depth;
                            }
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                    }
                    continue;
                }
                // Translucent unlit path: each channel is dst * destWeight / 255 + src * srcWeight
                // / 255 through multiplyTable, clamped at 255. Depth is tested but not written.
                while (index < end) {
                    if (depth < this.depthBuffer[index]) {
                        int destination = this.pixels[index];
                        int destinationRed = destination >> 16 & 0xFF;
                        int destinationGreen = destination >> 8 & 0xFF;
                        int destinationBlue = destination & 0xFF;
                        int texelIndex = (t & mask) >> shift | (s & mask) >> 16;
                        int fracS = s >> 8 & 0xFF;
                        int fracT = t >> 8 & 0xFF;
                        int texel = this.textureData[texelIndex];
                        int texelGreen = texel & 0xFF00;
                        int texelRedBlue = texel & 0xFF00FF;
                        int below = this.textureData[texelIndex + rowStep & wrap];
                        int columnRedBlue = texelRedBlue + (fracT * ((below & 0xFF00FF) - texelRedBlue) >>> 8) & 0xFF00FF;
                        int columnGreen = texelGreen + (fracT * ((below & 0xFF00) - texelGreen) >>> 8) & 0xFF00;
                        int right = this.textureData[texelIndex + 1 & wrap];
                        int rightGreen = right & 0xFF00;
                        int rightRedBlue = right & 0xFF00FF;
                        int belowRight = this.textureData[texelIndex + diagonalStep & wrap];
                        int filtered = columnRedBlue + (fracS * ((rightRedBlue + (fracT * ((belowRight & 0xFF00FF) - rightRedBlue) >> 8) & 0xFF00FF) - columnRedBlue) >> 8)
                                & 0xFF00FF | columnGreen
                                + (fracS * ((rightGreen + (fracT * ((belowRight & 0xFF00) - rightGreen) >> 8) & 0xFF00) - columnGreen) >> 8) & 0xFF00;
                        int sourceRed = filtered >> 16 & 0xFF;
                        int sourceGreen = filtered >> 8 & 0xFF;
                        int sourceBlue = filtered & 0xFF;
                        int red = this.multiplyTable[destinationRed + this.destWeightOffset] + this.multiplyTable[sourceRed + this.srcWeightOffset];
                        int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + this.multiplyTable[sourceGreen + this.srcWeightOffset];
                        int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + this.multiplyTable[sourceBlue + this.srcWeightOffset];
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                    }
                    ++index;
                    depth += depthStep;
                    s += sStep;
                    t += tStep;
                }
            } else {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            int texelIndex = (t & mask) >> shift | (s & mask) >> 16;
                            int fracS = s >> 8 & 0xFF;
                            int fracT = t >> 8 & 0xFF;
                            int texel = this.textureData[texelIndex];
                            int texelGreen = texel & 0xFF00;
                            int texelRedBlue = texel & 0xFF00FF;
                            int below = this.textureData[texelIndex + rowStep & wrap];
                            int columnRedBlue = texelRedBlue + (fracT * ((below & 0xFF00FF) - texelRedBlue) >>> 8) & 0xFF00FF;
                            int columnGreen = texelGreen + (fracT * ((below & 0xFF00) - texelGreen) >>> 8) & 0xFF00;
                            int right = this.textureData[texelIndex + 1 & wrap];
                            int rightGreen = right & 0xFF00;
                            int rightRedBlue = right & 0xFF00FF;
                            int belowRight = this.textureData[texelIndex + diagonalStep & wrap];
                            int filtered = columnRedBlue
                                    + (fracS * ((rightRedBlue + (fracT * ((belowRight & 0xFF00FF) - rightRedBlue) >> 8) & 0xFF00FF) - columnRedBlue) >> 8)
                                    & 0xFF00FF | columnGreen
                                    + (fracS * ((rightGreen + (fracT * ((belowRight & 0xFF00) - rightGreen) >> 8) & 0xFF00) - columnGreen) >> 8) & 0xFF00;
                            // Lighting is channel * intensity >>> 16, then the emissive add and a
                            // clamp. Example: channel 200 at intensity 0.5 (32768) gives 100, and
                            // adding 180 clamps to 255.
                            int litRed = (filtered >> 16 & 0xFF) * intensity >>> 16;
                            int litGreen = (filtered >> 8 & 0xFF) * intensity >>> 16;
                            int litBlue = (filtered & 0xFF) * intensity >>> 16;
                            int red = litRed + this.addRed;
                            int green = litGreen + this.addGreen;
                            int blue = litBlue + this.addBlue;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                            this.depthBuffer[index] = depth;
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                        intensity += intensityStep;
                    }
                    continue;
                }
                // With lighting, translucent spans draw only when the weight byte taken from
                // srcWeightOffset is non-zero.
                if (alpha != 0) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            int destination = this.pixels[index];
                            int destinationRed = destination >> 16 & 0xFF;
                            int destinationGreen = destination >> 8 & 0xFF;
                            int destinationBlue = destination & 0xFF;
                            int texelIndex = (t & mask) >> shift | (s & mask) >> 16;
                            int fracS = s >> 8 & 0xFF;
                            int fracT = t >> 8 & 0xFF;
                            int texel = this.textureData[texelIndex];
                            int texelGreen = texel & 0xFF00;
                            int texelRedBlue = texel & 0xFF00FF;
                            int below = this.textureData[texelIndex + rowStep & wrap];
                            int columnRedBlue = texelRedBlue + (fracT * ((below & 0xFF00FF) - texelRedBlue) >>> 8) & 0xFF00FF;
                            int columnGreen = texelGreen + (fracT * ((below & 0xFF00) - texelGreen) >>> 8) & 0xFF00;
                            int right = this.textureData[texelIndex + 1 & wrap];
                            int rightGreen = right & 0xFF00;
                            int rightRedBlue = right & 0xFF00FF;
                            int belowRight = this.textureData[texelIndex + diagonalStep & wrap];
                            int filtered = columnRedBlue
                                    + (fracS * ((rightRedBlue + (fracT * ((belowRight & 0xFF00FF) - rightRedBlue) >> 8) & 0xFF00FF) - columnRedBlue) >> 8)
                                    & 0xFF00FF | columnGreen
                                    + (fracS * ((rightGreen + (fracT * ((belowRight & 0xFF00) - rightGreen) >> 8) & 0xFF00) - columnGreen) >> 8) & 0xFF00;
                            int litRed = (filtered >> 16 & 0xFF) * intensity >>> 16;
                            int litGreen = (filtered >> 8 & 0xFF) * intensity >>> 16;
                            int litBlue = (filtered & 0xFF) * intensity >>> 16;
                            int sourceRed = litRed + this.addRed;
                            int sourceGreen = litGreen + this.addGreen;
                            int sourceBlue = litBlue + this.addBlue;
                            if (sourceRed > 255) {
                                sourceRed = 255;
                            }
                            if (sourceGreen > 255) {
                                sourceGreen = 255;
                            }
                            if (sourceBlue > 255) {
                                sourceBlue = 255;
                            }
                            int red = this.multiplyTable[destinationRed + this.destWeightOffset] + this.multiplyTable[sourceRed + this.srcWeightOffset];
                            int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + this.multiplyTable[sourceGreen + this.srcWeightOffset];
                            int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + this.multiplyTable[sourceBlue + this.srcWeightOffset];
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                        intensity += intensityStep;
                    }
                }
            }
        } while (more);
    }

    // textured span with nearest texel lookup; texture coordinates are corrected every 16 pixels
    private void drawSpanNearest() {
        // Same block structure and depth stepping as drawSpanBilinear, but reads one texel per
        // pixel, the one the truncated biased coordinates index.
        int width = this.rightX - this.leftX;
        if (width <= 0) {
            return;
        }
        int index = this.rowBase + this.leftX;
        float w = this.leftW + this.spanStepW;
        float uw = this.leftU + this.spanStepU;
        float vw = this.leftV + this.spanStepV;
        float z = 65536.0f / this.leftW;
        float u = this.leftU * z;
        float v = this.leftV * z;
        int blocks = width >> 4;
        int rest = width & 0xF;
        int alpha = this.srcWeightOffset << 16 & 0xFF000000;
        int intensity = 0;
        int intensityStep = 0;
        if (this.hasIntensity) {
            intensity = (int)(this.leftI * 65536.0f);
            intensityStep = (int)(this.dIdx * 65536.0f);
        }
        if (rest == 0) {
            --blocks;
            rest = 16;
        }
        int mask = this.textureMask;
        int shift = this.textureShift;
        boolean more = true;
        do {
            int depth;
            int s;
            int t;
            int depthStep;
            int sStep;
            int tStep;
            int end;
            if (blocks-- > 0) {
                float nextZ = 65536.0f / w;
                float nextU = uw * nextZ;
                float nextV = vw * nextZ;
                depth = (int)z;
                s = (int)((long)(u + this.uBias) & 0x1FFFFFFL);
                t = (int)((long)(v + this.vBias) & 0x1FFFFFFL);
                depthStep = (int)(nextZ - z) >> 4;
                sStep = (int)(nextU - u) >> 4;
                tStep = (int)(nextV - v) >> 4;
                z = nextZ;
                u = nextU;
                v = nextV;
                w += this.spanStepW;
                uw += this.spanStepU;
                vw += this.spanStepV;
                end = index + 16;
            } else {
                if (rest == 0) {
                    return;
                }
                w = this.rightW - this.dWdx;
                float nextZ = 65536.0f / w;
                float nextU = nextZ * (this.rightU - this.dUdx);
                float nextV = nextZ * (this.rightV - this.dVdx);
                depth = (int)z;
                s = (int)((long)(u + this.uBias) & 0x1FFFFFFL);
                t = (int)((long)(v + this.vBias) & 0x1FFFFFFL);
                float reciprocal = this.reciprocalTable[rest];
                depthStep = (int)((nextZ - z) * reciprocal);
                sStep = (int)((nextU - u) * reciprocal);
                tStep = (int)((nextV - v) * reciprocal);
                end = index + rest;
                more = false;
            }
            if (!this.hasIntensity) {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            // In the opaque unlit path, a texel with a zero top byte leaves both
                            // color and depth unchanged.
                            int texel = this.textureData[(t & mask) >> shift | (s & mask) >> 16];
                            if ((texel & 0xFF000000) != 0) {
                                this.pixels[index] = alpha | texel;
                                this.depthBuffer[index] = depth;
                            }
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                    }
                    continue;
                }
                while (index < end) {
                    if (depth < this.depthBuffer[index]) {
                        int destination = this.pixels[index];
                        int destinationRed = destination >> 16 & 0xFF;
                        int destinationGreen = destination >> 8 & 0xFF;
                        int destinationBlue = destination & 0xFF;
                        // Translucent unlit texels are blended without the top-byte test.
                        int texel = this.textureData[(t & mask) >> shift | (s & mask) >> 16];
                        int sourceRed = texel >> 16 & 0xFF;
                        int sourceGreen = texel >> 8 & 0xFF;
                        int sourceBlue = texel & 0xFF;
                        int red = this.multiplyTable[destinationRed + this.destWeightOffset] + this.multiplyTable[sourceRed + this.srcWeightOffset];
                        int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + this.multiplyTable[sourceGreen + this.srcWeightOffset];
                        int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + this.multiplyTable[sourceBlue + this.srcWeightOffset];
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                    }
                    ++index;
                    depth += depthStep;
                    s += sStep;
                    t += tStep;
                }
            } else {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            int texel = this.textureData[(t & mask) >> shift | (s & mask) >> 16];
                            // Same lighting as the bilinear spans, applied to the single texel
                            // before the emissive add and clamp.
                            int litRed = (texel >> 16 & 0xFF) * intensity >>> 16;
                            int litGreen = (texel >> 8 & 0xFF) * intensity >>> 16;
                            int litBlue = (texel & 0xFF) * intensity >>> 16;
                            int red = litRed + this.addRed;
                            int green = litGreen + this.addGreen;
                            int blue = litBlue + this.addBlue;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                            this.depthBuffer[index] = depth;
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                        intensity += intensityStep;
                    }
                    continue;
                }
                // As in the bilinear spans, lit translucent pixels are drawn only with a non-zero
                // weight byte.
                if (alpha != 0) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            int destination = this.pixels[index];
                            int destinationRed = destination >> 16 & 0xFF;
                            int destinationGreen = destination >> 8 & 0xFF;
                            int destinationBlue = destination & 0xFF;
                            int texel = this.textureData[(t & mask) >> shift | (s & mask) >> 16];
                            int litRed = (texel >> 16 & 0xFF) * intensity >>> 16;
                            int litGreen = (texel >> 8 & 0xFF) * intensity >>> 16;
                            int litBlue = (texel & 0xFF) * intensity >>> 16;
                            int sourceRed = litRed + this.addRed;
                            int sourceGreen = litGreen + this.addGreen;
                            int sourceBlue = litBlue + this.addBlue;
                            if (sourceRed > 255) {
                                sourceRed = 255;
                            }
                            if (sourceGreen > 255) {
                                sourceGreen = 255;
                            }
                            if (sourceBlue > 255) {
                                sourceBlue = 255;
                            }
                            int red = this.multiplyTable[destinationRed + this.destWeightOffset] + this.multiplyTable[sourceRed + this.srcWeightOffset];
                            int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + this.multiplyTable[sourceGreen + this.srcWeightOffset];
                            int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + this.multiplyTable[sourceBlue + this.srcWeightOffset];
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                        }
                        ++index;
                        depth += depthStep;
                        s += sStep;
                        t += tStep;
                        intensity += intensityStep;
                    }
                }
            }
        } while (more);
    }

    /**
     * Untextured span. Depth is stepped per 16-pixel block from 1 / W scaled by 65536, the same
     * scale the textured spans store. The color comes from flatColor when unlit and opaque, from
     * the emissive color times the source weight when unlit and translucent, and from diffuse
     * times intensity plus emissive when lit.
     */
    private void drawSpanFlat() {
        int width = this.rightX - this.leftX;
        if (width <= 0) {
            return;
        }
        int index = this.rowBase + this.leftX;
        float w = this.leftW + this.spanStepW;
        float z = 1.0f / this.leftW;
        int blocks = width >> 4;
        int rest = width & 0xF;
        int alpha = this.srcWeightOffset << 16 & 0xFF000000;
        int baseRed = 0;
        int baseGreen = 0;
        int baseBlue = 0;
        // Precomputes the source term once, since an unlit color does not change along the span.
        if (!this.opaque) {
            baseRed = this.multiplyTable[this.addRed + this.srcWeightOffset];
            baseGreen = this.multiplyTable[this.addGreen + this.srcWeightOffset];
            baseBlue = this.multiplyTable[this.addBlue + this.srcWeightOffset];
        }
        int intensity = 0;
        int intensityStep = 0;
        // Lighting replaces the precomputed term with the diffuse base, which each pixel then
        // scales by intensity.
        if (this.hasIntensity) {
            intensity = (int)(this.leftI * 65536.0f);
            intensityStep = (int)(this.dIdx * 65536.0f);
            baseRed = this.diffuseRed;
            baseGreen = this.diffuseGreen;
            baseBlue = this.diffuseBlue;
        }
        if (rest == 0) {
            --blocks;
            rest = 16;
        }
        boolean more = true;
        do {
            int depth;
            int depthStep;
            int end;
            if (blocks-- > 0) {
                float nextZ = 1.0f / w;
                depth = (int)(z * 65536.0f);
                // 4096 is 65536 / 16, so the block's depth change is spread evenly over its 16
                // pixels.
                depthStep = (int)((nextZ - z) * 4096.0f);
                z = nextZ;
                w += this.spanStepW;
                end = index + 16;
            } else {
                if (rest == 0) {
                    return;
                }
                w = this.rightW - this.dWdx;
                float nextZ = 1.0f / w;
                depth = (int)(z * 65536.0f);
                // The final run spreads its depth change over rest pixels rather than 16.
                depthStep = (int)((nextZ - z) * 65536.0f / rest);
                end = index + rest;
                more = false;
            }
            if (!this.hasIntensity) {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            this.pixels[index] = this.flatColor;
                            this.depthBuffer[index] = depth;
                        }
                        ++index;
                        depth += depthStep;
                    }
                    continue;
                }
                while (index < end) {
                    if (depth < this.depthBuffer[index]) {
                        int destination = this.pixels[index];
                        int destinationRed = destination >> 16 & 0xFF;
                        int destinationGreen = destination >> 8 & 0xFF;
                        int destinationBlue = destination & 0xFF;
                        // baseRed already holds emissive * srcWeight / 255, so only the
                        // destination term is looked up per pixel.
                        int red = this.multiplyTable[destinationRed + this.destWeightOffset] + baseRed;
                        int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + baseGreen;
                        int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + baseBlue;
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                    }
                    ++index;
                    depth += depthStep;
                }
            } else {
                if (this.opaque) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            // Example: diffuse 128 at intensity 1.5 (98304) gives 128 * 98304 >>>
                            // 16 = 192, before the emissive add and the clamp.
                            int litRed = baseRed * intensity >>> 16;
                            int litGreen = baseGreen * intensity >>> 16;
                            int litBlue = baseBlue * intensity >>> 16;
                            int red = litRed + this.addRed;
                            int green = litGreen + this.addGreen;
                            int blue = litBlue + this.addBlue;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                            this.depthBuffer[index] = depth;
                        }
                        ++index;
                        depth += depthStep;
                        intensity += intensityStep;
                    }
                    continue;
                }
                if (alpha != 0) {
                    while (index < end) {
                        if (depth < this.depthBuffer[index]) {
                            int litRed = baseRed * intensity >>> 16;
                            int litGreen = baseGreen * intensity >>> 16;
                            int litBlue = baseBlue * intensity >>> 16;
                            int sourceRed = litRed + this.addRed;
                            int sourceGreen = litGreen + this.addGreen;
                            int sourceBlue = litBlue + this.addBlue;
                            if (sourceRed > 255) {
                                sourceRed = 255;
                            }
                            if (sourceGreen > 255) {
                                sourceGreen = 255;
                            }
                            if (sourceBlue > 255) {
                                sourceBlue = 255;
                            }
                            // The lit color is finished and clamped first, then blended with the
                            // destination as in the textured paths.
                            int destination = this.pixels[index];
                            int destinationRed = destination >> 16 & 0xFF;
                            int destinationGreen = destination >> 8 & 0xFF;
                            int destinationBlue = destination & 0xFF;
                            int red = this.multiplyTable[destinationRed + this.destWeightOffset] + this.multiplyTable[sourceRed + this.srcWeightOffset];
                            int green = this.multiplyTable[destinationGreen + this.destWeightOffset] + this.multiplyTable[sourceGreen + this.srcWeightOffset];
                            int blue = this.multiplyTable[destinationBlue + this.destWeightOffset] + this.multiplyTable[sourceBlue + this.srcWeightOffset];
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            this.pixels[index] = alpha | red << 16 | green << 8 | blue;
                        }
                        ++index;
                        depth += depthStep;
                        intensity += intensityStep;
                    }
                }
            }
        } while (more);
    }

    public void dispose() {
    }

    /**
     * Only records the flag for isVisible; the drawing code here does not read it.
     */
    public void setVisible(boolean visible) {
        this.visibleFlag = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visibleFlag;
    }

    @Override
    public Component getComponent() {
        // Draws through the applet's own image and has no separate component.
        return null;
    }
}
