/*
 * Builds a small tree in a temporary home folder and starts the example MIDlet in the emulator
 * once for all tests. Each test then drives the screens through DisplayAccess, firing commands as
 * key presses would. Because one MIDlet and one form are shared, each test must leave the form
 * current again. The helpers poll the current screen every 10 ms for up to 1000 tries, because
 * FilePicker works on other threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the example MIDlet in the emulator, headless, on a small file tree in a temporary folder,
 * and drives FilePicker's screens through their commands as a user would.
 */
public class FilePickerTest {
    
    private static File fileSystem;
    private static DisplayAccess displayAccess;
    private static Form form;
    
    @BeforeClass
    public static void startExample() throws Exception {
        File home = Files.createTempDirectory("filepicker").toFile();
        // Set before the emulator starts, so its file system lives under the temporary home; the
        // folders made below are the roots c/ and e/ that the tests expect.
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        fileSystem = new File(home, ".microemulator/filesystem");
        new File(fileSystem, "c/musik").mkdirs();
        new File(fileSystem, "e").mkdirs();
        new File(fileSystem, "c/surat.txt").createNewFile();
        new File(fileSystem, "c/musik/Lagu.wav").createNewFile();
        // 3200 zero bytes of 16-bit mono are 1600 frames of 2 bytes, a fifth of a second at 8000
        // Hz, written as a valid WAVE with an upper-case extension.
        AudioInputStream silence = new AudioInputStream(new ByteArrayInputStream(new byte[3200]),
                new AudioFormat(8000f, 16, 1, true, false), 1600);
        AudioSystem.write(silence, AudioFileFormat.Type.WAVE, new File(fileSystem, "c/musik/Nada.WAV"));
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "FilePickerExample"});
        // Gives the tests the running MIDlet's current screen and a way to fire its commands.
        displayAccess = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        form = (Form) await("FilePicker");
    }
    
    @Before
    public void clearResult() {
        // A leftover result from an earlier test would let awaitResult pass too early.
        result().setText("");
    }
    
    @Test
    public void pickFileReturnsItsFullPathAndDotDotGoesUp() throws Exception {
        fire("Ambil");
        // Folders carry a trailing slash, and the root list has no "..".
        await("Ambil", "c/", "e/");
        choose("c/", "Lihat");
        await("Ambil", "..", "musik/", "surat.txt");
        choose("..", "Lihat");
        await("Ambil", "c/", "e/");
        // choose polls for its item, so no await is needed between these steps.
        choose("c/", "Lihat");
        choose("musik/", "Lihat");
        await("Ambil", "..", "Lagu.wav", "Nada.WAV");
        choose("Lagu.wav", "Lihat");
        // The picked path is absolute and begins with "/".
        awaitResult("/c/musik/Lagu.wav");
    }
    
    @Test
    public void cancelReturnsNull() throws Exception {
        fire("Ambil");
        await("Ambil", "c/", "e/");
        fire("Gak jadi");
        awaitResult("Batal");
    }
    
    @Test
    public void saveModeListsFoldersOnlyAndReturnsTheFolder() throws Exception {
        // Called directly on its own thread so the returned folder can be checked.
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final String[] folder = new String[1];
        new Thread() {
            public void run() {
                folder[0] = new FilePicker(display, form).chooseFile(true);
            }
        }.start();
        await("Simpan", "c/", "e/");
        choose("c/", "Lihat");
        await("Simpan", "..", "musik/");
        choose("musik/", "Lihat");
        // Save mode hides the two wave files, leaving only "..".
        await("Simpan", "..");
        // Accepts the folder now shown, which comes back with its trailing slash.
        fire("Simpan lagi");
        await("FilePicker");
        // Gives the picking thread up to a second to store its result.
        for (int i = 0; i < 100 && folder[0] == null; i++) Thread.sleep(10);
        assertEquals("/c/musik/", folder[0]);
    }
    
    @Test
    public void saveFileWritesAllBytesUnderTheLastSegmentOfTheName() throws Exception {
        // Letters cycle through the alphabet, so index 0 is 'a', 25 is 'z' and 26 is 'a' again.
        final byte[] text = new byte[2500];
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + i % 26);
        ((TextField) form.get(0)).setString("x/catatan.txt");
        ((TextField) form.get(1)).setString(new String(text, "US-ASCII"));
        fire("Simpan");
        await("Simpan", "c/", "e/");
        fire("Gak jadi");
        // After a cancel the text stream is still unread, so the example reports Batal.
        awaitResult("Batal");
        fire("Simpan");
        await("Simpan", "c/", "e/");
        choose("e/", "Lihat");
        await("Simpan", "..");
        fire("Simpan lagi");
        // The label keeps the typed name, but the file lands in e/ under its last segment,
        // catatan.txt.
        awaitResult("Tersimpan: x/catatan.txt");
        assertArrayEquals(text, Files.readAllBytes(new File(fileSystem, "e/catatan.txt").toPath()));
        // a stream that gives fewer bytes than asked: 1000, then the rest
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // SequenceInputStream serves the first 1000 bytes before moving on, so saveFile must keep
        // reading until all 2500 bytes are written.
        Thread save = new Thread() {
            public void run() {
                new FilePicker(display, form).saveFile(new SequenceInputStream(new ByteArrayInputStream(text, 0, 1000),
                        new ByteArrayInputStream(text, 1000, 1500)), text.length, "pendek.txt");
            }
        };
        save.start();
        await("Simpan", "c/", "e/");
        choose("e/", "Lihat");
        await("Simpan", "..");
        fire("Simpan lagi");
        // The join is capped at 10 seconds so a stuck save cannot hang the run; the content check
        // follows.
        save.join(10000);
        assertArrayEquals(text, Files.readAllBytes(new File(fileSystem, "e/pendek.txt").toPath()));
    }
    
    @Test
    public void playShowsThePlayerAndTutupOrKembaliShowTheList() throws Exception {
        fire("Putar");
        await("Ambil", "c/", "e/");
        choose("c/", "Lihat");
        // A text file cannot be played, so an alert titled "Gak bisa lihat file" appears.
        choose("surat.txt", "Tampilan");
        // Dismissing the alert must bring back the same folder list.
        displayAccess.commandAction(Alert.DISMISS_COMMAND, await("Gak bisa lihat file"));
        await("Ambil", "..", "musik/", "surat.txt");
        choose("musik/", "Lihat");
        await("Ambil", "..", "Lagu.wav", "Nada.WAV");
        // The player screen is titled with the file name.
        choose("Nada.WAV", "Tampilan");
        await("Nada.WAV");
        fire("Tutup");
        await("Ambil", "..", "Lagu.wav", "Nada.WAV");
        // In play mode "Lihat" on a file also opens the player.
        choose("Nada.WAV", "Lihat");
        await("Nada.WAV");
        fire("Kembali");
        await("Ambil", "..", "Lagu.wav", "Nada.WAV");
        // Playing does not end the pick; only the cancel returns null.
        fire("Gak jadi");
        awaitResult("Batal");
    }
    
    @Test
    public void failedListingShowsTheErrorThenTheCallersScreen() throws Exception {
        // The folder exists while c/ is listed and is deleted before it is entered, so the listing
        // fails.
        File gone = new File(fileSystem, "c/hilang");
        gone.mkdir();
        fire("Ambil");
        await("Ambil", "c/", "e/");
        choose("c/", "Lihat");
        await("Ambil", "..", "hilang/", "musik/", "surat.txt");
        gone.delete();
        choose("hilang/", "Lihat");
        displayAccess.commandAction(Alert.DISMISS_COMMAND, await("Gagal"));
        // After the "Gagal" alert, the caller's form is shown again, not the list.
        await("FilePicker");
    }
    
    private static StringItem result() {
        return (StringItem) form.get(2);
    }
    
    private static void awaitResult(String text) throws InterruptedException {
        // Waits until both the text and the form are current, then asserts so a timeout reports
        // what was seen.
        for (int i = 0; i < 1000 && !(text.equals(result().getText()) && displayAccess.getCurrent() == form); i++) {
            Thread.sleep(10);
        }
        assertEquals(text, result().getText());
        assertEquals(form, displayAccess.getCurrent());
    }
    
    /** Waits for a screen with the given title; for a list, one that shows the given items in any order. */
    private static Displayable await(String title, String... items) throws InterruptedException {
        // Sorting both sides makes the item order irrelevant.
        Arrays.sort(items);
        String shown = null;
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            Displayable current = displayAccess.getCurrent();
            if (current == null || !title.equals(current.getTitle())) continue;
            // With no items, any screen with the title matches: forms, alerts and player screens.
            if (items.length == 0) return current;
            List list = (List) current;
            try {
                String[] strings = new String[list.size()];
                for (int k = 0; k < strings.length; k++) strings[k] = list.getString(k);
                Arrays.sort(strings);
                if (Arrays.equals(items, strings)) return current;
                // The last contents seen are kept for the failure message.
                shown = Arrays.toString(strings);
            } catch (IndexOutOfBoundsException rebuilding) {
            }
        }
        // fail throws, so the null return is never reached.
        fail(title + " shown with " + shown + " instead of " + Arrays.toString(items));
        return null;
    }
    
    /** Waits for the item in the current list, selects it and fires the command. */
    private static void choose(String item, String commandLabel) throws InterruptedException {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            // The list may not be shown yet, so each try reads the current screen again.
            List list = (List) displayAccess.getCurrent();
            for (int k = 0; k < list.size(); k++) {
                if (list.getString(k).equals(item)) {
                    // Selecting first lets the command handler see this item as chosen.
                    list.setSelectedIndex(k, true);
                    fire(commandLabel);
                    return;
                }
            }
        }
        fail("no item " + item);
    }
    
    /** Runs the listener of the current screen's command with the given label, as its key would. */
    private static void fire(String label) {
        Displayable screen = displayAccess.getCurrent();
        for (Object commandUI : displayAccess.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) commandUI).getCommand();
            if (command.getLabel().equals(label)) {
                // Runs the listener on the test thread, with the screen that was current when the
                // command was found.
                displayAccess.commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }
}
