import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Reports errors to the user.
 */
public final class mIRC {
    
    private mIRC() {
    }
    
    /**
     * Shows an error alert with the exception's message, then the given screen.
     */
    public static void showError(Exception e, Display display, Displayable nextScreen) {
        Alert errorAlert = new Alert("Gagal", e.getMessage(), null, AlertType.ERROR);
        display.setCurrent(errorAlert, nextScreen);
    }
}
