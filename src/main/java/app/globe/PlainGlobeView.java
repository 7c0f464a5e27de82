/*
 * Camera limits and a sphere mesh on a 181-by-91 vertex grid. The two build paths (plain sphere,
 * or pixel-mapped main and overlay coordinates) share cursor-driven writes into the inherited
 * arrays, and each ends by rebuilding the index list. The base class's update() loop uses
 * clampXAngle and clampYAngle, and its settle() triggers reset().
 */
package app.globe;

/**
 * Same grid and mesh as MirrorableGlobeView; it starts and resets with yAngle 90 degrees lower and uses a
 * nearer near plane and eye.
 */
public class PlainGlobeView extends GlobeView{

    private float widthPx;
    private float heightPx;

    public boolean pitchLimited;
    private boolean flipped;

    /**
     * fieldOfView is set to the literal 60 rather than defaultZoom, and the two agree while the
     * base defaults hold. A yAngle of -90 sits on the lower edge of the unflipped pitch band.
     */
    public PlainGlobeView(float viewSize, int widthPolar, int heightPolar) {
        super(viewSize);

        int globeHSegments = 180;
        int globeVSegments = 90;
        indices = new short[globeHSegments * globeVSegments * 2 * 3];
        texCoords = new float[(globeHSegments + 1) * (globeVSegments + 1) * 2];
        overlayTexCoords = new float[(globeHSegments + 1) * (globeVSegments + 1) * 2];
        vertices = new float[(globeHSegments + 1) * (globeVSegments + 1) * 3];

        nearPlane = .1f;
        eyeZ = -1.f;
        fieldOfView = 60;
        yAngle = -90;
        xAngle = 90;
        heightPx = heightPolar;
        widthPx = widthPolar;
    }

    /**
     * For row j=1 and i=179, the triangles are (360,361,541) and (541,361,542), and every index
     * stays below 16471.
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

    public void buildVertices(){
        int gridResX = 180;
        int gridResY = 90;

        int i = 0;
        int k = 0;
        int t = 0;
        for (i = 0; i <= gridResY; i++) {
            // Row i maps to phi = i*pi/90 and column j to theta = j*2pi/180, while u=j/180 and
            // v=i/90 give a direct equirectangular texture mapping.
            double phi = Math.PI * ((double) i / gridResY);
            double sinPhi = Math.sin(phi);
            double cosPhi = Math.cos(phi);
            double texY = ((double) i / gridResY);

            for (int j = 0; j <= gridResX; j++) {
                double theta = 2.0 * Math.PI * ((double) j / (gridResX));
                double texX = ((double) j / gridResX);

                // At row 45, column 45 (theta pi/2), this gives roughly (1, 0, 0): column 0 faces
                // -z, and a quarter turn reaches +x.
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
     * The north loop writes rows 0..45 of vertices and texCoords, and the middle loop adds
     * texCoord rows 46..51. The overlay loop writes overlay rows 39..45, then the south loop
     * writes vertex and overlay rows 46..90. p, op, vr, k and ok are running cursors shared across
     * the loops, so the loop order decides which row each pair lands in.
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
                double theta = 2.0 * Math.PI * ((double) j / (gridResX)) - (Math.PI / 2);

                // cosPhi goes into x here, so the poles lie on the x axis rather than on y as in
                // buildVertices.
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

        /*MIDDLE PART*/
        for (int i = 0; i < 6 * (gridResX + 1); i++) {
            texCoords[k++] = mCoords[p++] / widthPx;
            texCoords[k++] = mCoords[p++] / heightPx;
        }

        /* overlay rows, starting at row 39 */
        int ok = 39 * (gridResX + 1) * 2;
        int op = 0;
        // 7*181 pairs cover overlay rows 39..45 and use the first 2534 floats of oCoords before
        // the south loop starts.
        for (int i = 0; i < 7 * (gridResX + 1); i++) {
            overlayTexCoords[ok++] = oCoords[op++] / widthPx;
            overlayTexCoords[ok++] = oCoords[op++] / heightPx;
        }
        /*MIDDLE PART*/

        /* SOUTH POLE */
        for (int i = (gridResY / 2) + 1; i <= (gridResY / 2) * 2; i++) {
            // i runs from 46 to 90, which is 45 rows. Together with the north loop's 46 rows, that
            // fills all 91 vertex rows.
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

    /**
     * A null in either array falls back to the plain sphere and ignores the other array.
     */
    public void build(float mCoords[], float oCoords[]){
        if (mCoords == null || oCoords == null) buildVertices();
        else buildOverlayVertices(mCoords, oCoords);
    }

    @Override
    public void updateBuffers(float[] coords, int width, int height) {
    }

    @Override
    protected void clampXAngle() {
        // Snaps rather than wraps: -1 becomes 360 and 365 becomes 0.
        if (xAngle < 0) xAngle = 360;
        else if(xAngle > 360) xAngle = 0;
    }

    @Override
    protected void clampYAngle() {
        // Pitch-limited mode clamps. The other mode wraps with %, which can leave yAngle negative:
        // -450 becomes -90.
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
                // Keeps yAngle - elevationAngle in the same band, changing elevationAngle itself.
                if (-elevationAngle + yAngle < -90) elevationAngle = yAngle + 90;
                if (-elevationAngle + yAngle > 90) elevationAngle = yAngle - 90;
            }
            else{
                // With yAngle 100 and elevationAngle -200, the difference is 300, above 270, so
                // elevationAngle becomes -170 and the difference becomes exactly 270.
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
        // Puts yAngle on the lower edge of the active pitch band, -90 or 90. Zoom returns to
        // defaultZoom without the minZoom..maxZoom check, and the result is always false.
        settling = false;
        fieldOfView = defaultZoom;
        xAngle = 90;
        yAngle = flipped ? 90 : -90;
        return false;
    }

    @Override
    public void setFieldOfView(float degrees) {
        super.setFieldOfView(degrees);
        // If minZoom is above maxZoom, the later max check wins: with min 100, max 80 and a
        // request of 90, the result is 80.
        if (fieldOfView < minZoom) fieldOfView = minZoom;
        if (fieldOfView > maxZoom) fieldOfView = maxZoom;
    }
}
