/*
 * Compiles a vertex shader and a fragment shader, links them into one GLES 2.0 program and keeps
 * attribute and uniform locations in a map keyed by name. After construction, callers register
 * each name with addAttribute or addUniform. They then call use before the setters, which read the
 * stored location and pass it to GLES20. If a compile or link fails, the failed shader or program
 * is deleted and ShaderException is thrown with the GL info log.
 */
package panorama.render;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A linked GLES 2.0 program with the locations of its attributes and uniforms looked up by name.
 */
public class ShaderProgram {

    /**
     * Handle from glCreateProgram; every later GL call on this object targets it.
     */
    private int program;
    /**
     * Attributes and uniforms share this map, so adding the same name twice keeps only the last
     * location. A name the program does not use is stored as the -1 that GL returns for it.
     */
    private Map<String, Integer> locations = new HashMap<>();

    public ShaderProgram(String vertexSource, String fragmentSource) throws ShaderException {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The program is deleted before the throw, so no handle to a failed link reaches the
        // caller.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new ShaderException("link: " + log);
        }
    }

    /**
     * Returns the compiled shader handle, or deletes the shader and throws with its info log, so a
     * caller never holds a shader that failed to compile.
     */
    private static int compile(int type, String source) throws ShaderException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new ShaderException("compile: " + log);
        }
        return shader;
    }

    /**
     * Must be called after construction and before setAttribute for the same name, because it
     * reads from the linked program.
     */
    public void addAttribute(String name) {
        locations.put(name, GLES20.glGetAttribLocation(program, name));
    }

    public void addUniform(String name) {
        locations.put(name, GLES20.glGetUniformLocation(program, name));
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void setAttribute(String name, int size, FloatBuffer buffer) {
        // The name must have been added first; otherwise get returns null, and unboxing it into an
        // int throws NullPointerException.
        int location = locations.get(name);
        // Stride 0 means the floats are tightly packed. For example, size 3 reads x, y, z from
        // each run of three floats in the buffer.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Uploads one 4x4 matrix, not transposed, taken from index 0 of the array.
     */
    public void setUniformMatrix(String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(locations.get(name), 1, false, matrix, 0);
    }

    public void setUniform(String name, float value) {
        GLES20.glUniform1f(locations.get(name), value);
    }
}
