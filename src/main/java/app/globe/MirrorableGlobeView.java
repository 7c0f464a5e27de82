/*
 * Builds a sphere mesh of 180 by 90 segments into the inherited buffers and enforces the rotation,
 * elevation and zoom limits, with a flipped mode that moves the pitch band by 180 degrees. build()
 * picks between a plain textured sphere and a mesh whose texture coordinates come from pixel
 * arrays, which are normalized by the polar width and height given to the constructor. Both paths
 * end by filling the shared triangle index list. The base update() calls back into clampXAngle and
 * clampYAngle, and settle() leads to reset() here.
 */
package app.globe;

public class MirrorableGlobeView extends GlobeView{

    private float widthPx;
    private float heightPx;

    public boolean pitchLimited;
    private boolean flipped;

    /**
     * The grid has 181 by 91 vertices, 16471 in all, so the largest index (16470) fits in a short.
     * 180*90 cells of two triangles each give 97200 indices.
     */
    public MirrorableGlobeView(float viewSize, int widthPolar, int heightPolar) {
        super(viewSize);

        int globeHSegments = 180;
        int globeVSegments = 90;
        indices = new short[globeHSegments * globeVSegments * 2 * 3];
        texCoords = new float[(globeHSegments + 1) * (globeVSegments + 1) * 2];
        overlayTexCoords = new float[(globeHSegments + 1) * (globeVSegments + 1) * 2];
        vertices = new float[(globeHSegments + 1) * (globeVSegments + 1) * 3];

        nearPlane = .5f;
        eyeZ = -1.3f;
        fieldOfView = defaultZoom;
        yAngle = 0;
        xAngle = 90;
        heightPx = heightPolar;
        widthPx = widthPolar;
    }

    /**
     * Vertex n of row j sits at j*181+n. For j=0 and i=0, the cell's triangles are (0,1,181) and
     * (181,1,182): top-left, top-right and bottom-left, then bottom-left, top-right and
     * bottom-right.
     */
    private void buildIndices(){
        int gridResX = 180;
        int gridResY = 90;
        int k = 0;

        for (int j = 0; j < gridResY; j++) {
            short v = (short) (j * (gridResX + 1));
            for (int i = 0; i < (gridResX); i++) {
                short v0 = (short) (v + i);
                short v1 = (short) (v + i + 1);
                short v2 = (short) (v + i + gridResX + 1);

                indices[k++] = v0;
                indices[k++] = v1;
                indices[k++] = v2;

                short v3 = (short) (v + i + gridResX + 1);
                short v4 = (short) (v + i + 1);
                short v5 = (short) (v + i + 1 + gridResX + 1);

                indices[k++] = v3;
                indices[k++] = v4;
                indices[k++] = v5;
            }
        }
        indexCount = k;
    }

    /**
     * Each call shifts yAngle by 180 in the matching direction, so a view at 0 moves to 180,
     * inside the 90..270 band that clampYAngle uses when flipped.
     */
    public void setFlipped(boolean flipped){
        this.flipped = flipped;
        if (flipped) yAngle += 180;
        else yAngle -= 180;
    }

    public void buildVertices(){
        int gridResX = 180;
        int gridResY = 90;

        int i = 0;
        int k = 0;
        int t = 0;
        for (i = 0; i <= gridResY; i++) {
            // phi runs from 0 at row 0 to pi at row 90, so row 0 is the point y=1, row 90 is y=-1,
            // and texture v grows with the row.
            double phi = Math.PI * ((double) i / gridResY);
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);
            double texY = ((double) i / gridResY);

            for (int j = 0; j <= gridResX; j++) {
                double theta = 2.0 * Math.PI * ((double) j / (gridResX));
                double texX = ((double) j / gridResX);

                // Subtracting pi/2 puts column 0 on the equator at z=-1. Column 180 repeats column
                // 0's position but gets u=1, so the texture seam has its own vertices.
                float x = (float) (sinPhi * Math.cos(theta - Math.PI / 2));
                float y = (float) (cosPhi);
                float z = (float) (sinPhi * Math.sin(theta - Math.PI / 2));

                vertices[k++] = x;
                vertices[k++] = y;
                vertices[k++] = z;

                texCoords[t] = (float) texX;
                texCoords[t + 1] = (float) texY;

                t += 2;
            }
        }
        buildIndices();
    }

    /**
     * Writes all 91 vertex rows with the pole axis along x instead of y. mCoords fills rows 0..51
     * of texCoords and oCoords fills rows 39..90 of overlayTexCoords, so each array needs at least
     * 18824 floats, and rows outside those ranges keep their previous contents. Each pixel pair is
     * divided by widthPx and heightPx: (512, 256) in a 1024-by-512 image becomes (0.5, 0.5).
     */
    public void buildOverlayVertices(float mCoords[], float oCoords[]){
        int gridResX = 180;
        int gridResY = 90;
        int divider = 2;
        int p = 0;
        int vr = 0;
        int k = 0;

        /* NORTH POLE */
        for (int i = 0; i <= (gridResY / divider); i++) {
            double phi = Math.PI * ((double) i / gridResY);
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);

            for (int j = (gridResX / 4);j <= (gridResX / 4) * 5; j++) {
                // j runs from 45 to 225, so theta spans 0 to 2pi across 181 columns, the same ring
                // as the plain sphere.
                double theta = 2.0 * Math.PI * ((double) j / (gridResX)) - (Math.PI / 2);

                float x = (float) (cosPhi);
                float y = (float) (sinPhi * Math.sin(theta));
                float z = (float) (sinPhi * Math.cos(theta));

                vertices[vr++] = x;
                vertices[vr++] = y;
                vertices[vr++] = z;

                texCoords[k++] = mCoords[p++] / widthPx;
                texCoords[k++] = mCoords[p++] / heightPx;
            }
        }
        /* NORTH POLE */

        /* MAP REMAINING MAIN ROWS */
        for (int i = 0; i < 6 * (gridResX + 1); i++) {
            // This loop continues texCoords through rows 46..51 without writing any vertices.
            // Those rows' vertices come from the south-pole loop.
            texCoords[k++] = mCoords[p++] / widthPx;
            texCoords[k++] = mCoords[p++] / heightPx;
        }

        /* OVERLAY ROWS, STARTING AT ROW 39 */
        int ok = 39 * (gridResX + 1) * 2;
        // ok starts at 14118, the first texture pair of row 39, and carries on into the south-pole
        // loop, which then fills overlay rows 46..90.
        int op = 0;
        for (int i = 0; i < 7 * (gridResX + 1); i++) {
            overlayTexCoords[ok++] = oCoords[op++] / widthPx;
            overlayTexCoords[ok++] = oCoords[op++] / heightPx;
        }

        /* SOUTH POLE */
        for (int i = (gridResY / 2) + 1; i <= (gridResY / 2) * 2; i++) {
            double phi = Math.PI * ((double) i / gridResY);
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);

            for (int j = (gridResX / 4); j <= (gridResX / 4) * 5; j++) {
                double theta = 2.0 * Math.PI * ((double) j / (gridResX)) - (Math.PI / 2);

                float x = (float) (cosPhi);
                float y = (float) (sinPhi * Math.sin(theta));
                float z = (float) (sinPhi * Math.cos(theta));

                vertices[vr++] = x;
                vertices[vr++] = y;
                vertices[vr++] = z;

                overlayTexCoords[ok++] = oCoords[op++] / widthPx;
                overlayTexCoords[ok++] = oCoords[op++] / heightPx;

            }
        }
        /* SOUTH POLE */

        buildIndices();
    }

    public void build(float mCoords[], float oCoords[]){
        if (mCoords == null || oCoords == null) buildVertices();
        else buildOverlayVertices(mCoords, oCoords);
    }

    @Override
    public void updateBuffers(float[] coords, int width, int height) {
    }

    @Override
    protected void clampXAngle() {
        // Wrapping snaps to the other end instead of carrying the excess, so -0.5 becomes 360 and
        // 361 becomes 0.
        if (xAngle < 0) xAngle = 360;
        else if(xAngle > 360) xAngle = 0;
    }

    @Override
    protected void clampYAngle() {
        // With the pitch limit on, yAngle is held to -90..90, or to 90..270 when flipped.
        // Otherwise it only wraps with %, which keeps its sign, so -400 becomes -40.
        if (pitchLimited){
            if (flipped){
                if (yAngle < 90) yAngle = 90;
                if (yAngle > 270) yAngle = 270;
            }
            else{
                if (yAngle < -90) yAngle = -90;
                if (yAngle > 90) yAngle = 90;
            }
        }
        else yAngle %= 360;
    }

    @Override
    public float getElevationAngle() {
        if (pitchLimited){
            if (!flipped){
                // Holds yAngle - elevationAngle inside the same band clampYAngle uses for yAngle, and
                // writes the clamped elevation back into elevationAngle.
                if (-elevationAngle + yAngle < -90) elevationAngle = yAngle + 90;
                if (-elevationAngle + yAngle > 90) elevationAngle = yAngle - 90;
            }
            else{
                // The flipped band is 90..270: with yAngle 180 and elevationAngle 100 the
                // difference is 80, which is too small, so elevationAngle becomes 90.
                if (-elevationAngle + yAngle < 90) elevationAngle = yAngle - 90;
                if (-elevationAngle + yAngle > 270) elevationAngle = yAngle - 270;
            }
        }
        else {
            if (elevationAngle < -90) elevationAngle = -90;
            if (elevationAngle > 90) elevationAngle = 90;
        }
        return elevationAngle;
    }

    @Override
    public boolean reset() {
        // Restores only the angles and the zoom, since settle() has already zeroed the velocities.
        // fieldOfView is set directly, so it is not held to minZoom..maxZoom, and the return value
        // is always false.
        settling = false;
        fieldOfView = defaultZoom;
        xAngle = 90;
        yAngle = flipped ? 180 : 0;
        return false;
    }

    @Override
    public void setFieldOfView(float degrees) {
        super.setFieldOfView(degrees);
        // Clamping runs after super clears settling. With the default range, 150 becomes 120 and
        // 30 becomes 60.
        if (fieldOfView < minZoom) fieldOfView = minZoom;
        if (fieldOfView > maxZoom) fieldOfView = maxZoom;
    }
}
