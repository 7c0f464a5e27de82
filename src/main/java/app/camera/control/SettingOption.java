/*
 * One setting choice: lookup label, shown text and camera value.
 */
package app.camera.control;

public class SettingOption {

    public String label;
    public String displayText;
    public int value;
}
