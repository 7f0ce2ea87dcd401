/*
 * Holds a growable list of textured, coloured vertices that are drawn as plain triangles, three
 * consecutive entries per triangle. Geometry arrives in three ways: added quads and triangles, raw
 * vertex runs, or a parsed text model whose triangles are sorted by distance from the current
 * camera. Transform methods change the entries in place and set verticesChanged. draw then calls
 * populateBuffers, which repacks every entry into a direct float buffer of nine floats per vertex
 * only when that flag is set. Growing the array also reallocates that buffer.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.microedition.khronos.opengles.GL10;

public class Model3D
{
	private static final int DEFAULT_CAPACITY = 10000;
    /**
     * Only indices 0 to vertexCount - 1 are in use. Entries are object references, so callers that
     * hand in vertex objects share them with this model.
     */
    public InterleavedVertex [] vertices;
    /**
     * Scratch array filled by parseWithFileContent, three entries per face, then copied into
     * vertices in distance order by sortVertices.
     */
    private InterleavedVertex [] tmpVertices;
    public int vertexCount;

    /**
     * Always equal to vertices.length, and it sets the size of vertexBuffer in allocBuffers.
     */
    private int capacity;
    /**
     * Set by every change to the vertices and by allocBuffers, and cleared by populateBuffers, so
     * the float buffer is only rebuilt after something changed.
     */
    private boolean verticesChanged;

    private FloatBuffer vertexBuffer;

    /**
     * Parsed model coordinates are multiplied by this, so a file coordinate of 250 becomes 2.5.
     */
    public static final float DEFAULT_MODEL_SCALE = 0.01f;

    /**
     * A single quad shared by every instance, filled by billboardQuad and read back at once in
     * addQuadFromBillboard.
     */
    static final Quad cachedBillboardQuad = new Quad();

    /**
     * Maps a triangle's center-to-camera distance to the indices of the parsed faces at that
     * distance. Because of the reverse comparator, iteration runs from the largest distance to the
     * smallest.
     */
    private TreeMap<Float, List<Integer>> sortedMap = new TreeMap<Float, List<Integer>>(Collections.<Float>reverseOrder());

    /**
     * Scratch vectors reused by scaleFromVertex, so its loop allocates nothing per vertex.
     */
    private Vertex currentVertex = Vertex.make();
    private Vertex cachedResult = Vertex.make();

    public Model3D (int capacity_)
    {
        capacity = capacity_;
        vertices = new InterleavedVertex [capacity];
        vertexCount = 0;
        allocBuffers();
    }

    public Model3D()
    {
        this (100);
    }

    /**
     * The copy holds the same InterleavedVertex objects as src, so rotating or scaling one model
     * also moves the other. An empty src gives capacity 0, which the first add then grows.
     */
    public Model3D (Model3D src)
    {
        this (src.vertexCount);
        vertexCount = src.vertexCount;
        for (int i = 0; i < vertexCount; i ++)
        {
            vertices[i] = src.vertices[i];
        }
    }

    /**
     * Each rotation copies the position into a fresh Vertex, rotates it there and writes x, y and
     * z back, leaving texture coordinates and colour untouched.
     */
    public void rotateX (float a)
    {
        for (int i = 0; i < vertexCount; i ++)
        {
            Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
            v.rotateX(a);
            vertices[i].x = v.x;
            vertices[i].y = v.y;
            vertices[i].z = v.z;
        }
        verticesChanged = true;
    }

    public void rotateY (float a)
    {
        for (int i = 0; i < vertexCount; i ++)
        {
            Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
            v.rotateY(a);
            vertices[i].x = v.x;
            vertices[i].y = v.y;
            vertices[i].z = v.z;
        }
        verticesChanged = true;
    }

    public void rotateZ (float a)
    {
        for (int i = 0; i < vertexCount; i ++)
        {
            Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
            v.rotateZ(a);
            vertices[i].x = v.x;
            vertices[i].y = v.y;
            vertices[i].z = v.z;
        }
        verticesChanged = true;
    }

    /**
     * Moves each vertex along its offset from the given point: new = vertex + (old - vertex) *
     * scaleAmount. For example, point (1,0,0), old (3,0,0) and scale 2 give (5,0,0).
     */
    public void scaleFromVertex(Vertex vertex, float scaleAmount)
    {
        for (int i = 0; i < vertexCount; i ++)
        {
            currentVertex.set(vertices[i].x, vertices[i].y, vertices[i].z);
            currentVertex.subtract(vertex, cachedResult);
            cachedResult.multiply(scaleAmount, cachedResult);
            vertex.add(cachedResult, currentVertex);
            vertices[i].x = currentVertex.x;
            vertices[i].y = currentVertex.y;
            vertices[i].z = currentVertex.z;
        }
        verticesChanged = true;
    }


    /**
     * Entries past the new count stay referenced in the array until later adds overwrite them.
     */
    public void resetVertexCount()
    {
        vertexCount = 0;
    }

    /**
     * Stores the four corners as two triangles, 0-1-2 and 0-2-3, sharing the 0-2 diagonal, so six
     * entries are used. The array must hold at least four vertices.
     */
    public void addQuad(InterleavedVertex [] quadVertices)
    {
        if (quadVertices != null)
        {
            int requestedSize = vertexCount + 6;
            if (requestedSize > capacity)
                growCapacityToAtLeast(requestedSize);

            vertices[vertexCount++] = quadVertices[0];
            vertices[vertexCount++] = quadVertices[1];
            vertices[vertexCount++] = quadVertices[2];

            vertices[vertexCount++] = quadVertices[0];
            vertices[vertexCount++] = quadVertices[2];
            vertices[vertexCount++] = quadVertices[3];
 
            verticesChanged = true;
        }
    }

    /**
     * Only position and texture coordinates are copied from the billboard quad. Colour fields keep
     * the values a new InterleavedVertex is created with.
     */
    public void addQuadFromBillboard(BillboardPrimitive billboardPrimitive)
    {
        billboardPrimitive.billboardQuad(cachedBillboardQuad);

        InterleavedVertex [] verts = new InterleavedVertex[4];
        for (int ii = 0; ii < verts.length; ++ii)
        {
            verts[ii] = new InterleavedVertex();
        }

        verts[0].x = cachedBillboardQuad.vertex[0].x;
        verts[0].y = cachedBillboardQuad.vertex[0].y;
        verts[0].z = cachedBillboardQuad.vertex[0].z;
        verts[0].u = cachedBillboardQuad.u[0];
        verts[0].v = cachedBillboardQuad.v[0];

        verts[1].x = cachedBillboardQuad.vertex[1].x;
        verts[1].y = cachedBillboardQuad.vertex[1].y;
        verts[1].z = cachedBillboardQuad.vertex[1].z;
        verts[1].u = cachedBillboardQuad.u[1];
        verts[1].v = cachedBillboardQuad.v[1];

        verts[2].x = cachedBillboardQuad.vertex[2].x;
        verts[2].y = cachedBillboardQuad.vertex[2].y;
        verts[2].z = cachedBillboardQuad.vertex[2].z;
        verts[2].u = cachedBillboardQuad.u[2];
        verts[2].v = cachedBillboardQuad.v[2];

        verts[3].x = cachedBillboardQuad.vertex[3].x;
        verts[3].y = cachedBillboardQuad.vertex[3].y;
        verts[3].z = cachedBillboardQuad.vertex[3].z;
        verts[3].u = cachedBillboardQuad.u[3];
        verts[3].v = cachedBillboardQuad.v[3];

        addQuad (verts);
    }


    static int counter = 0;
    /**
     * Copies only the used entries into the larger array. allocBuffers then replaces the float
     * buffer and marks the vertices changed, so the next draw refills it.
     */
    private void growCapacityToSize(int requestedSize)
    {
        counter ++;
        if (requestedSize > capacity)
        {
            int newCapacity = requestedSize;

            int i;
            InterleavedVertex [] newVertices = new InterleavedVertex [newCapacity];
            for (i = 0; i < vertexCount; i ++)
            {
                newVertices[i] = vertices[i];
            }
            vertices = newVertices;
            capacity = newCapacity;
            // the vertex buffer is sized by capacity
            allocBuffers();
         }
    }

    /**
     * Growth at least doubles the capacity. For example, capacity 100 with 98 vertices and an
     * added quad requests 104, and max(200, 104) gives 200.
     */
    private void growCapacityToAtLeast (int newSize)
    {
        int realRequestedSize = Math.max(capacity * 2, newSize);
        growCapacityToSize (realRequestedSize);
    }

    public void addTriangle(InterleavedVertex [] triangleVertices)
    {
        if (triangleVertices != null)
        {
            int requestedSize = vertexCount + 3;
            if (requestedSize > capacity)
                growCapacityToAtLeast(requestedSize);

            for (int i = 0; i < 3; i ++)
            {
                vertices[vertexCount++] = triangleVertices[i];
            }
            verticesChanged = true;
        }
    }

    /**
     * Reads vertices three at a time, so vertexCount must be a multiple of three. Each triangle is
     * shifted by position into world space, and the loop stops at the first triangle the line
     * hits.
     */
    public boolean intersectedLine(Line line, Vertex position, Vertex intersectionPoint)
    {
        if (line == null)
        {
            return false;
        }

        for (int v = 0; v < vertexCount; v = v + 3)
        {
            Triangle t = new Triangle();

            // change vertices from vertices that use origin to use world coordinates
            t.vertex[0].set(vertices[v + 0].x + position.x, vertices[v + 0].y + position.y, vertices[v + 0].z + position.z);
            t.vertex[1].set(vertices[v + 1].x + position.x, vertices[v + 1].y + position.y, vertices[v + 1].z + position.z);
            t.vertex[2].set(vertices[v + 2].x + position.x, vertices[v + 2].y + position.y, vertices[v + 2].z + position.z);

            if (line.intersectsTriangle(t, intersectionPoint) == true)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Splitting on single spaces leaves empty tokens where spaces repeat, and this drops them: "v
     * 1 2 3" gives v, 1, 2, 3.
     */
    public static List<String> nonemptyStringArray(String[] s)
    {
        List<String> output = new ArrayList<String>();
        if (s != null && s.length > 0)
        {
            for (String string : s)
            {
                if (string != null && string.length() > 0)
                {
                    output.add(string);
                }
            }
        }
        return output;
    }

    /**
     * Turns a negative, relative index into an absolute one by adding s, the next free slot. With
     * four vertices in slots 1 to 4, vertexPos is 5, so -1 resolves to 4, the last vertex.
     */
    private int getPos (int p, int s)
    {
        return p < 0 ? p + s : p;
    }

    /**
     * Replaces the whole vertex list with the triangles read from the text. Each face becomes
     * three vertices ordered by the camera position at parse time, so the scene's camera must
     * exist before this runs. Malformed numbers throw NumberFormatException out of the method.
     */
    public boolean parseWithFileContent(String content)
    {
        if (content != null)
        {
            final int MAX_VERTEX_LIST_RECOMMENDED_SIZE= 10000;
            // Sized from the line count: each line adds at most one vertex, one texture
            // coordinate or one face of three entries.
            String [] lines = content.split("\n");
            // With 5000 lines this gives max(10000, 15001) = 15001 slots for each array.
            int listSize = Math.max(MAX_VERTEX_LIST_RECOMMENDED_SIZE, lines.length * 3 + 1);
            Vertex [] vertexArray = new Vertex [listSize];
            float [] uArray = new float [listSize];
            float [] vArray = new float [listSize];

            // Both counters start at 1 because face indices in the file are one-based, so slot 0
            // is never filled.
            int vertexPos = 1;
            int texturePos = 1;
            vertexCount = 0;
            sortedMap.clear();

            tmpVertices = new InterleavedVertex [listSize];

            int tempVertexCount = 0;

            Vertex center = Vertex.make (0, 0, 0);

            Vertex cameraPos = DriveEngine.currentScene.cameraPosition();

            for (String line : lines)
            {
                // The vt test must come before the v test, because texture lines also start with
                // v.
                if (line.startsWith("vt"))
                {
                    //textures
                    List<String> nonemptyStrings = nonemptyStringArray(line.split(" "));

                    if (nonemptyStrings.size() >= 3)
                    {
                        float tU = Float.parseFloat(nonemptyStrings.get(1));
                        float tV = Float.parseFloat(nonemptyStrings.get(2));
                        uArray[texturePos] = tU;
                        vArray[texturePos] = tV;
                        ++texturePos;
                    }
                }
                else if (line.startsWith("v"))
                {
                    //vertices
                    List<String> nonemptyStrings = nonemptyStringArray(line.split(" "));

                    if (nonemptyStrings.size() >= 4)
                    {
                        float xPos = Float.parseFloat(nonemptyStrings.get(1));
                        float yPos = Float.parseFloat(nonemptyStrings.get(2));
                        float zPos = Float.parseFloat(nonemptyStrings.get(3));

                        Vertex curVertex = Vertex.make();

                        curVertex.x = xPos * DEFAULT_MODEL_SCALE;
                        curVertex.y = yPos * DEFAULT_MODEL_SCALE;
                        curVertex.z = zPos * DEFAULT_MODEL_SCALE;

                        vertexArray[vertexPos] = curVertex;
                        ++vertexPos;
                    }
                }
                else if (line.startsWith("f"))
                {
                    //faces
                    List<String> nonemptyStrings = nonemptyStringArray(line.split("[ /]"));

                    // Splitting on spaces and slashes turns "f 1/1 2/2 3/3" into f plus six
                    // numbers, read as vertex/texture pairs. Only the first three pairs are used.
                    if (nonemptyStrings.size() >= 7)
                    {
                        int p1v = getPos (Integer.parseInt(nonemptyStrings.get (1)), vertexPos);
                        int p1t = getPos (Integer.parseInt(nonemptyStrings.get (2)), texturePos);
                        int p2v = getPos (Integer.parseInt(nonemptyStrings.get (3)), vertexPos);
                        int p2t = getPos (Integer.parseInt(nonemptyStrings.get (4)), texturePos);
                        int p3v = getPos (Integer.parseInt(nonemptyStrings.get (5)), vertexPos);
                        int p3t = getPos (Integer.parseInt(nonemptyStrings.get (6)), texturePos);

                        center.set (0,0,0);

                        {
                            InterleavedVertex iV = new InterleavedVertex();
                            Vertex v = vertexArray[p1v];
                            float u = uArray[p1t];
                            float vect = vArray[p1t];
                            iV.x = v.x;
                            iV.y = v.y;
                            iV.z = v.z;
                            iV.a = 0;
                            iV.b = 0;
                            iV.g = 0;
                            iV.r = 0;
                            iV.u = u;
                            iV.v = vect;
                            tmpVertices[tempVertexCount * 3] = iV;

                            center.add(v, center);
                        }

                        {
                            InterleavedVertex iV = new InterleavedVertex();
                            Vertex v = vertexArray[p2v];
                            float u = uArray[p2t];
                            float vect = vArray[p2t];
                            iV.x = v.x;
                            iV.y = v.y;
                            iV.z = v.z;
                            iV.a = 0;
                            iV.b = 0;
                            iV.g = 0;
                            iV.r = 0;
                            iV.u = u;
                            iV.v = vect;
                            tmpVertices[tempVertexCount * 3 + 1] = iV;
                            center.add(v, center);
                        }

                        {
                            InterleavedVertex iV = new InterleavedVertex();
                            Vertex v = vertexArray[p3v];
                            float u = uArray[p3t];
                            float vect = vArray[p3t];
                            iV.x = v.x;
                            iV.y = v.y;
                            iV.z = v.z;
                            iV.a = 0;
                            iV.b = 0;
                            iV.g = 0;
                            iV.r = 0;
                            iV.u = u;
                            iV.v = vect;
                            tmpVertices[tempVertexCount * 3 + 2] = iV;
                            center.add(v, center);
                        }

                        // triangles are ordered by distance of their center from the camera
                        center.multiply(0.33333333f, center);
                        // Triangles at exactly the same distance share one list, so none of them
                        // is lost from the map.
                        float distance = center.distance (cameraPos);
                        Float f = distance;
                        List<Integer> ii = sortedMap.get(f);
                        if (ii == null)
                        {
                            ii = new ArrayList<Integer>();
                            sortedMap.put (f, ii);
                        }
                        ii.add(tempVertexCount);
                        ++tempVertexCount;
                    }
                }
            }
            // sortVertices writes without bounds checks, so the array is grown to hold every
            // parsed triangle first.
            int requestedSize = vertexCount + tempVertexCount * 3;
            if (requestedSize > capacity)
                growCapacityToAtLeast(requestedSize);
            
            sortVertices();
            return true;
         }
        else
        {
            // Null content falls through to the return false below.
            System.out.println ("crap");
        }
        return false;
    }

    /**
     * Walks the map farthest first, so the farthest triangle is drawn first and nearer ones are
     * drawn over it.
     */
    private void sortVertices()
    {
        for (Map.Entry<Float, List<Integer>> entry : sortedMap.entrySet()) {
            List<Integer> ii = entry.getValue();

            for (int i = 0; i < ii.size(); ++i)
            {
                int pos = ii.get(i) * 3;
                vertices[vertexCount ++] = tmpVertices[pos];
                vertices[vertexCount ++] = tmpVertices[pos + 1];
                vertices[vertexCount ++] = tmpVertices[pos + 2];
            }
        }
    }

    /**
     * Tries the bundled asset first and the cached download second. The content is read one byte
     * per char.
     */
    public boolean loadWithFileName(String filename_)
    {
        if (filename_ != null)
        {
            JFile theFile = new JFile();
            if (theFile.openFromResource(filename_) == true ||
                theFile.openFromCachedDownload(filename_) == true)
            {
                String content = theFile.readObj();
                theFile.close();
                return parseWithFileContent(content);
            }
        }
        return false;
    }


    /**
     * Packs each vertex as x, y, z, u, v, then r, g, b and a scaled from 0–255 to 0–1, so r = 255
     * becomes 1.0. The flag is cleared before the early return, so an empty model is not repacked
     * until it changes again.
     */
    public void populateBuffers()
    {
        if (verticesChanged == true)
        {
            verticesChanged = false;
            if (vertexBuffer == null || vertexCount == 0)
            {
                return;
            }

            float [] verts = new float[vertexCount * 9];

            int vpos = 0;
            for (int i = 0; i < vertexCount; i ++)
            {
                InterleavedVertex v = vertices[i];
                if (v != null)
                {
                    verts [vpos++] = v.x;
                    verts [vpos++] = v.y;
                    verts [vpos++] = v.z;
                    verts [vpos++] = v.u;
                    verts [vpos++] = v.v;
                    verts [vpos++] = (float)v.r / 255.0f;
                    verts [vpos++] = (float)v.g / 255.0f;
                    verts [vpos++] = (float)v.b / 255.0f;
                    verts [vpos++] = (float)v.a / 255.0f;
                }
             }

            // The buffer is rewound before the put and again after it, so drawing reads from the
            // first float.
            vertexBuffer.position(0);
            vertexBuffer.put(verts).position(0);
         }
    }

    /**
     * A direct buffer in native byte order is needed for passing vertex data to OpenGL. Capacity
     * 100 gives 3600 bytes.
     */
    private void allocBuffers()
    {
        ByteBuffer vbb = ByteBuffer.allocateDirect(capacity * 9 * 4);  // 9 floats per vertex, 4 bytes per float
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        verticesChanged = true;
    }

    /**
     * Draws only the first vertexCount vertices, as independent triangles.
     */
    public void draw(boolean enableBlending)
    {
        populateBuffers();
        if (vertexBuffer == null || vertexCount == 0)
        {
            return;
        }

        GLWrapper.glDrawArraysWithVertexArray(vertexBuffer, GL10.GL_TRIANGLES, 0, vertexCount, enableBlending);
    }

    /**
     * Unlike addQuad and addTriangle, any count is accepted here. Triangle-based methods need the
     * total to stay a multiple of three.
     */
    public void addVertices(InterleavedVertex [] vertices_, int verticesCount_)
    {
        if (vertices_ != null)
        {
            int requestedSize = vertexCount + verticesCount_;
            if (requestedSize > capacity)
                growCapacityToAtLeast(requestedSize);

            for (int i = 0; i < verticesCount_; i ++)
            {
                vertices[vertexCount++] = vertices_[i];
            }
            verticesChanged = true;
        }
    }

    /**
     * Returns the center of the axis-aligned bounding box, not the average of the vertices. An x
     * range from -2 to 4 gives 1.
     */
    public Vertex origin()
    {
        if (vertexCount != 0)
        {
            Vertex min = Vertex.make (vertices[0].x, vertices[0].y, vertices[0].z);
            Vertex max = Vertex.make (vertices[0].x, vertices[0].y, vertices[0].z);

            for (int i = 0; i < vertexCount; i ++)
            {
                min.x = Math.min (min.x, vertices[i].x);
                min.y = Math.min (min.y, vertices[i].y);
                min.z = Math.min (min.z, vertices[i].z);
                max.x = Math.max (max.x, vertices[i].x);
                max.y = Math.max (max.y, vertices[i].y);
                max.z = Math.max (max.z, vertices[i].z);
            }

            return Vertex.make ((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
        }
        else
        {
            return Vertex.make (0, 0, 0);
        }
    }

    /**
     * Shifts the model so its bounding-box center sits at the origin. For example, x from -2 to 4
     * becomes -3 to 3.
     */
    public void centerVertices()
    {
        Vertex o = origin();
        for (int i = 0; i < vertexCount; i ++)
        {
            vertices[i].x -= o.x;
            vertices[i].y -= o.y;
            vertices[i].z -= o.z;
        }
    }
}
