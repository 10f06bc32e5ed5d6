/*
 * Keeps one screen quad and its texture coordinates as float arrays, copied into direct,
 * native-order FloatBuffers that are allocated once and rewritten in place. Both list the corners
 * as left-top, right-top, left-bottom, right-bottom. The clip methods read the current quad from
 * the array and return a new buffer for a smaller rectangle, given as fractions trimmed from each
 * edge.
 */
package com.lanvolio.unixbased.view.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferData {
    private FloatBuffer vertex = null;
    private FloatBuffer uv = null;

    private final float uvSet[] = new float[8];
    /**
     * Three floats per corner; indices 2, 5, 8 and 11 are never written, so z stays 0.
     */
    private final float vertices[] = new float[12];

    public BufferData() {
        updateVertex(0, 0, 1, 1);
        updateUv();
    }

    public void updateUv() {
        updateUv(0, 0, 1, 1);
    }

    public void updateUv(float l, float t, float r, float b) {
        uvSet[0] = uvSet[4] = l;
        uvSet[2] = uvSet[6] = r;
        uvSet[1] = uvSet[3] = t;
        uvSet[5] = uvSet[7] = b;

        if (uv == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(uvSet.length * 4);
            bb.order(ByteOrder.nativeOrder());
            uv = bb.asFloatBuffer();
        }

        // Rewinding before and after put lets the buffer be rewritten on every update and leaves
        // position 0 for the next reader.
        uv.position(0);
        uv.put(uvSet);
        uv.position(0);
    }

    public void updateVertex(float l, float t, float r, float b) {
        vertices[0] = vertices[6] = l;
        vertices[1] = vertices[4] = t;
        vertices[3] = vertices[9] = r;
        vertices[7] = vertices[10] = b;

        if (vertex == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertex = bb.asFloatBuffer();
        }

        vertex.position(0);
        vertex.put(vertices);
        vertex.position(0);
    }

    private FloatBuffer clipVertex(float clipLeft, float clipTop, float clipRight, float clipBottom) {
        float l = vertices[0], t = vertices[1], r = vertices[3], b = vertices[7];
        float width = r - l, height = b - t;

        // Each clip value is the fraction of the quad trimmed from that side: for a quad 0 to 100
        // wide, clipLeft 0.04 and clipRight 0.90 give l = 4 and r = 10.
        l = l + width * clipLeft;
        r = r - width * clipRight;
        t = t + height * clipTop;
        b = b - height * clipBottom;

        float[] buf = {l, t, 0f, r, t, 0f, l, b, 0f, r, b, 0f};

        ByteBuffer bb = ByteBuffer.allocateDirect(buf.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.position(0);
        fb.put(buf);
        fb.position(0);

        return fb;
    }

    /**
     * Reads the array, which holds the values last written to the vertex buffer.
     */
    public float vertex(int i) {
        return vertices[i];
    }

    public FloatBuffer vertex() {
        return this.vertex;
    }

    public FloatBuffer checkboxVertex() {
        float left = 0.04f;
        float top = 0.05f;
        float right = 0.90f;
        float bottom = 0.85f;

        return clipVertex(left, top, right, bottom);
    }

    public FloatBuffer playIconVertex() {
        float left = 0.04f;
        float top = 0.85f;
        float right = 0.90f;
        float bottom = 0.05f;

        return clipVertex(left, top, right, bottom);
    }

    /**
     * Each cell is 3% of the width and shifts right by 3% per index. Index 0 spans 72% to 75% and
     * index 2 spans 78% to 81%, within the band from 84% to 96% of the height.
     */
    public FloatBuffer playtimeVertex(int index) {
        float left = 0.72f + 0.03f * index;
        float top = 0.84f;
        float right = 1 - left - 0.03f;
        float bottom = 0.04f;

        return clipVertex(left, top, right, bottom);
    }

    public FloatBuffer uv() {
        return this.uv;
    }
}
