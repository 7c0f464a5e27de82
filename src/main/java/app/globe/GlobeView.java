/*
 * Holds the camera state for an orbiting globe: two rotation angles, zoom as a field of view, and
 * fling velocities. Drag and fling calls clear the settling flag and change the angles or
 * velocities. Each update() first runs reset() if settle() was called, then decays both velocities
 * and adds them to the angles. Subclasses supply the clamping rules, the reset pose and the
 * contents of the public mesh arrays.
 */
package app.globe;

public abstract class GlobeView {

    protected float xAngle;
    protected float yAngle;
    protected float viewSize;
    protected float eyeZ;
    protected float halfViewSize;
    protected float fieldOfView;
    protected float nearPlane;
    protected boolean settling;
    protected float elevationAngle = 0;
    protected float velocityX;
    protected float velocityY;
    public float[] vertices;
    public abstract void updateBuffers(float coords[], int width, int height);
    public float[] overlayTexCoords;
    public short[] indices;
    public float[] texCoords;
    public int indexCount;
    protected float headingAngle = 0;
    public boolean inverted;
    protected float maxZoom = 120.0f;
    protected float minZoom = 60.0f;
    protected float defaultZoom = 60.0f;

    public GlobeView(float viewSize) {
        setViewSize(viewSize);
        // Subclass constructors set fieldOfView after this, so 110 is replaced.
        fieldOfView = 110;
    }

    private void stepX(){
        xAngle += velocityX;
        clampXAngle();
    }

    private void stepY(){
        yAngle += velocityY;
        clampYAngle();
    }

    /**
     * Velocities inside the open interval (-0.1, 0.1) snap to zero, and larger ones shrink by 2%
     * per call, so a speed of 1.0 drops below 0.1 after about 114 updates and then stops.
     */
    private void decayVelocityX(){
        float stopBound = 0.1f;
        if (-stopBound < velocityX && velocityX < stopBound)
            velocityX = 0;
        else
            velocityX *= 0.98f;
    }

    private void decayVelocityY(){
        float stopBound = 0.1f;
        if (-stopBound < velocityY && velocityY < stopBound)
            velocityY = 0;
        else
            velocityY *= 0.98f;
    }

    /**
     * reset() runs before the velocity steps so a settling view snaps back first. Decay comes
     * before the step, so a velocity of 1.0 moves the angle by 0.98 in the same call.
     */
    public void update(boolean mirrored){
        if (settling) reset();
        decayVelocityX();
        decayVelocityY();
        stepX();
        stepY();
    }

    protected abstract void clampXAngle();

    protected abstract void clampYAngle();

    public float getFieldOfView() {
        return fieldOfView;
    }

    public float getXAngle() {
        return xAngle;
    }

    public float getYAngle() {
        return yAngle;
    }

    public float getEyeZ() {
        return eyeZ;
    }

    public float getHeadingAngle(){
        return headingAngle;
    }

    public abstract float getElevationAngle();

    public float getNearPlane() {
        return nearPlane;
    }

    public boolean isSettling() {
        return settling;
    }

    public void settle(){
        settling = true;
        stopMotion();
    }

    public abstract boolean reset();

    public void setFieldOfView(float fieldOfView) {
        settling = false;
        this.fieldOfView = fieldOfView;
    }

    /**
     * Drag distance is scaled so that half the view size equals 60 degrees: with viewSize 1000,
     * dragging 500 units turns xAngle by 60. The angle is not clamped here but during the next
     * update().
     */
    public void dragX(float dx){
        settling = false;
        xAngle += dx * 60 / halfViewSize;
    }

    public void dragY(float dy){
        settling = false;
        yAngle += dy * 60 / halfViewSize;
    }

    /**
     * Fling speed is divided by the full viewSize and then added on each update(): velX 2000 with
     * viewSize 1000 gives 2 degrees per update before decay.
     */
    public void setVelocityX(float velX){
        settling = false;
        velocityX = velX / viewSize;
    }

    public void setVelocityY(float velY){
        settling = false;
        velocityY = velY / viewSize;
    }

    protected void setViewSize(float viewSize) {
        this.viewSize = viewSize;
        halfViewSize = viewSize / 2;
    }

    /**
     * Java's % keeps the sign, so a heading of -370 becomes -10 and 725 becomes 5.
     */
    public void setRotation(float heading, float elevation){
        headingAngle = heading % 360;
        elevationAngle = elevation % 360;
    }

    /**
     * fieldOfView is set straight to focal, without checking it against the new range.
     */
    public void setZoomRange(int minZoom, int maxZoom, int focal){
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        defaultZoom = focal;
        fieldOfView = defaultZoom;
    }

    public void stopMotion(){
        velocityX = 0;
        velocityY = 0;
    }
}
