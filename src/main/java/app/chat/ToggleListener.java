/*
 * A single-method callback that receives a boolean on or off state.
 */
package app.chat;

public interface ToggleListener {
    void onToggle(boolean isOn);
}
