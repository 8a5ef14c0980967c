// Plain stand-in for gl4java (which no registry serves) that draws nothing: the OpenGL constants
// the hardware renderer uses, with their standard OpenGL values.
package gl4java;

public interface GLEnum
{
	int GL_TRIANGLES = 0x0004;
	int GL_POLYGON = 0x0009;
	int GL_DEPTH_BUFFER_BIT = 0x0100;
	int GL_LESS = 0x0201;
	int GL_GREATER = 0x0204;
	int GL_SRC_ALPHA = 0x0302;
	int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
	int GL_FRONT_AND_BACK = 0x0408;
	int GL_DEPTH_TEST = 0x0B71;
	int GL_ALPHA_TEST = 0x0BC0;
	int GL_BLEND = 0x0BE2;
	int GL_UNPACK_ALIGNMENT = 0x0CF5;
	int GL_TEXTURE_2D = 0x0DE1;
	int GL_UNSIGNED_BYTE = 0x1401;
	int GL_EMISSION = 0x1600;
	int GL_MODELVIEW = 0x1700;
	int GL_PROJECTION = 0x1701;
	int GL_RGBA = 0x1908;
	int GL_SMOOTH = 0x1D01;
	int GL_NEAREST = 0x2600;
	int GL_LINEAR = 0x2601;
	int GL_TEXTURE_MAG_FILTER = 0x2800;
	int GL_TEXTURE_MIN_FILTER = 0x2801;
	int GL_COLOR_BUFFER_BIT = 0x4000;
}
