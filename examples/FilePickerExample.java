/*
 * A MIDlet whose single form holds a file name, the text to save and a result line. Its command
 * listener hands every command except exit to a new FilePicker on a worker thread. Save wraps the
 * typed text in a byte stream and uses what is left unread to tell whether the save happened. Pick
 * and play call chooseFile and show the returned path, or "Batal" for null. A failed save goes to
 * mIRC.showError, which shows an alert and then the form again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet for FilePicker. "Ambil" picks a file and shows its path, "Simpan" saves the typed
 * text under the typed file name, "Putar" plays the files chosen, "Keluar" exits. Each pick runs on
 * a thread of its own, because FilePicker blocks its caller until the pick ends.
 */
public class FilePickerExample extends MIDlet implements CommandListener {
    
    private Form form = new Form("FilePicker");
    private TextField nameField = new TextField("Nama file", "catatan.txt", 100, TextField.ANY);
    private TextField textField = new TextField("Isi", "", 5000, TextField.ANY);
    private StringItem resultItem = new StringItem("Hasil", "");
    
    private Command pickCommand = new Command("Ambil", Command.SCREEN, 1);
    private Command saveCommand = new Command("Simpan", Command.SCREEN, 2);
    private Command playCommand = new Command("Putar", Command.SCREEN, 3);
    private Command exitCommand = new Command("Keluar", Command.EXIT, 4);
    
    public FilePickerExample() {
        // The append order fixes item indices 0, 1 and 2, which the test reads as name, text and
        // result.
        form.append(nameField);
        form.append(textField);
        form.append(resultItem);
        form.addCommand(pickCommand);
        form.addCommand(saveCommand);
        form.addCommand(playCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
    }
    
    protected void startApp() {
        Display.getDisplay(this).setCurrent(form);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(final Command command, Displayable screen) {
        // Exit is handled at once on the listener's thread, and no picker is built for it.
        if (command == exitCommand) {
            notifyDestroyed();
            return;
        }
        final Display display = Display.getDisplay(this);
        new Thread() {
            public void run() {
                FilePicker picker = new FilePicker(display, form);
                if (command == saveCommand) {
                    // available() starts at the full byte count, so it doubles as the length
                    // passed to saveFile.
                    ByteArrayInputStream text = new ByteArrayInputStream(textField.getString().getBytes());
                    try {
                        picker.saveFile(text, text.available(), nameField.getString());
                        // a cancelled save reads nothing
                        resultItem.setText(text.available() == 0 ? "Tersimpan: " + nameField.getString() : "Batal");
                    } catch (Exception e) {
                        mIRC.showError(e, display, form);
                    }
                } else {
                    // Only Putar sets playOnSelect; Ambil runs the same chooseFile(false) pick
                    // without it.
                    picker.playOnSelect = (command == playCommand);
                    String path = picker.chooseFile(false);
                    resultItem.setText(path == null ? "Batal" : path);
                }
            }
        }.start();
    }
}
