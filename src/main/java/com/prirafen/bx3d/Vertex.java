package com.prirafen.bx3d;

/**
 * A transformed vertex: eye-space position, screen position, focal length over z, texture
 * coordinates (also divided by z for perspective mapping), light intensity and clip flags (1 left,
 * 2 right, 4 top, 8 bottom, 16 near, 32 far).
 */
class Vertex
{
	float x, y, z;
	float screenX, screenY;
	float invZ;
	float u, v;
	float uOverZ, vOverZ;
	float intensity;
	int clipFlags;
}
