/*
 * Stand-in for the Mobile Media API's GUIControl, which no served artifact holds: only the members
 * that FilePicker uses. The emulator's players have no controls, so nothing implements it here.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    
    /** Mode in which initDisplayMode returns an lcdui Item. */
    int USE_GUI_PRIMITIVE = 0;
    
    /** Sets up the control's display and returns the object that shows the media. */
    Object initDisplayMode(int mode, Object arg);
}
