/*
 * Lets the user browse the device file system in a list screen to pick a file to read, pick a
 * directory to save into, or preview a media file, and saveFile copies a stream into the chosen
 * directory. chooseFile starts a thread whose run calls loadDirectory, which publishes an
 * Enumeration in the volatile entries field. The calling thread then polls every 10 ms, rebuilding
 * the list when entries is set and playing a file when pendingFileName is set. commandAction,
 * driven by screen commands, changes currentPath, reloads the listing, queues a preview or sets
 * result, and a non-null result ends the polling loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;

public final class FilePicker implements Runnable, CommandListener {
    
    /**
     * Kept ending in a slash, so a selected entry name can be appended directly; "/" alone stands
     * for the level of file system roots.
     */
    private String currentPath = "/";
    /**
     * These three fields are written by the loader thread and by command handling, and read by the
     * polling loop in chooseFile, hence volatile.
     */
    private volatile Enumeration entries = null;
    private volatile String result = null;
    private volatile String pendingFileName = null;
    
    private Display display;
    private Displayable returnScreen;
    private List fileList;
    
    private Player player;
    
    private Command viewCommand = new Command("Lihat", Command.ITEM, 1);
    private Command saveAgainCommand = new Command("Simpan lagi", Command.ITEM, 2);
    private Command viewModeCommand = new Command("Tampilan", Command.ITEM, 2);
    private Command closeCommand = new Command("Tutup", Command.BACK, 2);
    private Command cancelCommand = new Command("Gak jadi", Command.CANCEL, 4);
    private Command backCommand = new Command("Kembali", Command.BACK, 2);
    
    /**
     * When true, selecting a file previews it instead of returning it as the result.
     */
    public boolean playOnSelect = false;
    
    public FilePicker(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
    }
    
    /**
     * Blocks the caller until a command sets result; an empty result means cancel and is returned
     * as null.
     */
    public final String chooseFile(boolean writeMode) {
        
        if (writeMode) fileList = new List("Simpan", List.IMPLICIT);
        else fileList = new List("Ambil", List.IMPLICIT);
        
        // Only the first listing is loaded on a new thread; later reloads run inside
        // commandAction.
        new Thread(this).start();
        
        while (result == null) {
            if (entries != null) {
                String entryName = null;
                Object entry = null;
                fileList.deleteAll();
                // ".." is offered everywhere except the root level, where there is no parent to go
                // to.
                if (!currentPath.equals("/")) {
                    fileList.append("..", null);
                }
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    entryName = entry.toString();
                    // in write mode only directories are listed
                    if (!writeMode || entryName.endsWith("/")) {
                        fileList.append(entryName, null);
                    }
                }
                
                // Cleared so the same listing is not rebuilt on the next poll; a reload sets it
                // again.
                entries = null;
                
                fileList.addCommand(viewCommand);
                fileList.setSelectCommand(viewCommand);
                fileList.addCommand(viewModeCommand);
                fileList.addCommand(cancelCommand);
                if (writeMode) {
                    fileList.addCommand(saveAgainCommand);
                }
                fileList.setCommandListener(this);
                
                // While a preview is pending, the loading form stays on screen instead of the
                // list.
                if (pendingFileName == null) display.setCurrent(fileList);
            }
            if (pendingFileName != null) {
                try {
                    FileConnection conn = (FileConnection) Connector.open("file://"+currentPath+pendingFileName, Connector.READ);
                    // The previous player is closed before being replaced, so only one is held at
                    // a time.
                    if (player != null) player.close();
                    player = Manager.createPlayer(conn.openDataInputStream(), FileUtil.getMimeType(pendingFileName));
                    conn.close();
                    player.realize();
                    
                    Form playerForm = new Form(pendingFileName);
                    playerForm.addCommand(closeCommand);
                    
                    GUIControl guiControl = (GUIControl)player.getControl("GUIControl");
                    if (guiControl != null) {
                        playerForm.append((Item) guiControl.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
                    } else {
                        // Without a visual control there is nothing to show, so only a way back to
                        // the list is offered.
                        playerForm.addCommand(backCommand);
                    }
                    playerForm.setCommandListener(this);
                    
                    player.start();
                    display.setCurrent(playerForm);
                } catch (MediaException me) {
                    display.setCurrent(new Alert("Gak bisa lihat file"), fileList);
                } catch (Exception e) {
                    e.printStackTrace();
                    display.setCurrent(new Alert("Gak bisa lihat file"), fileList);
                }
                // Cleared even after a failure, so a bad file is tried once and not on every poll.
                pendingFileName = null;
            }
            
            try { Thread.sleep(10); } catch (InterruptedException ie) {}
        }
        display.setCurrent(returnScreen);
        if (result != null && result.equals("")) {
            return null;
        } else {
            return result;
        }
    }
    
    public final void run() {
        // Loader failures cannot reach chooseFile's caller, so they go to mIRC.showError with the
        // return screen.
        try { loadDirectory(); } catch (Exception iex) { iex.printStackTrace(); mIRC.showError(iex, display, returnScreen); }
    }
    
    public final void commandAction(Command command, Displayable screen) {
        System.err.println("COMMAND:"+command);
        if (command == closeCommand) {
            // close
            display.setCurrent(fileList);
            try {
                // Stop or deallocate errors are ignored; the list is already shown again.
                player.stop();
                player.deallocate();
            } catch (Exception ex) { }
        } else if (command == backCommand) {
            display.setCurrent(fileList);
        } else if (command == cancelCommand) {
            result = "";
        } else if (command == saveAgainCommand) {
            result = currentPath;
        } else if (command == viewCommand) {
            // Going up keeps all but the last two split segments, each followed by a slash: for
            // segments a, b, c, d this gives "a/b/".
            String selectedItem = fileList.getString(fileList.getSelectedIndex());
            if (selectedItem.equals("..")) {
                String[] segments = FileUtil.split(currentPath, "/");
                String parentPath = "";
                for (int i = 0; i < segments.length-2; i++) {
                    parentPath += segments[i] + "/";
                }
                currentPath = parentPath;
            } else if (selectedItem.endsWith("/")) {
                currentPath += selectedItem;
            } else {
                if (!playOnSelect) {
                    result = currentPath + selectedItem;
                } else {
                    // Falls through to the preview branch below, which runs because command now
                    // equals viewModeCommand.
                    command = viewModeCommand;
                }
            }
            // The listing is reloaded after every selection, including one that has just set
            // result.
            try { loadDirectory(); } catch (Exception iex) { iex.printStackTrace(); mIRC.showError(iex, display, returnScreen); }
        }
        
        if (command == viewModeCommand) {
            // The original name is kept for opening the file; only the lowercase copy is used for
            // the check and the title.
            String fullFileName = fileList.getString(fileList.getSelectedIndex());
            String fileName = fullFileName.toLowerCase();
            
            // Directories and ".." cannot be previewed.
            if (fileName.endsWith("/") || fileName.equals("..")) return;
            
            Form loadingForm = new Form(fileName);
            loadingForm.append(new Gauge("Ambil", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            display.setCurrent(loadingForm);
            // Setting this hands the file to the polling loop in chooseFile, which builds and
            // starts the player.
            pendingFileName = fullFileName;
        }
    }
    
    public final void saveFile(InputStream fis, int size, String fileName) {
        try {
            // keep only the last path segment
            while (fileName.indexOf("/") != -1) fileName = fileName.substring(fileName.indexOf("/")+1);
            // In write mode only directories are listed, so the path comes from saveAgainCommand
            // as the current directory, ending in a slash.
            String path = chooseFile(true);
            if (path == null) return;
            System.err.println("FILENAME: "+path+fileName);
            FileConnection fconn = (FileConnection) Connector.open("file://"+path+fileName, Connector.WRITE);
            // FileConnection.create fails if the file already exists, and that error leaves
            // through rethrow.
            fconn.create();
            DataOutputStream fos = fconn.openDataOutputStream();
            DataInputStream in = new DataInputStream(fis);
            // copy in 1024-byte chunks; a shorter chunk ends the loop
            int length = 1024, read = 0;
            while (length == 1024) {
                // Each step takes 1024 bytes unless that would pass size, then the remainder: for
                // size 2500 the lengths are 1024, 1024, 452. For size 2048 a third pass takes 0
                // bytes, and for size 0 the only pass takes 0.
                length = length + read > size ? size-read : 1024;
                read += length;
                byte[] chunk = new byte[length];
                // readFully throws EOFException if the stream ends before size bytes.
                in.readFully(chunk);
                fos.write(chunk);
                fos.flush();
            }
            fos.close();
            fconn.close();
        } catch (Throwable t) { throw rethrow(t); }
    }
    
    private void loadDirectory() throws IOException {
        
        Enumeration e = null;
        
        System.err.println("DIR: "+currentPath);
        
        // The root level comes from the registry of mounted roots, not from a file connection.
        if (currentPath.equals("/")) {
            e = FileSystemRegistry.listRoots();
        } else {
            FileConnection fconn = (FileConnection) Connector.open("file://"+currentPath, Connector.READ);
            if (fconn != null) {
                e = fconn.list();
            }
            fconn.close();
        }
        
        entries = e;
    }
    
    // rethrows the given throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and a checked exception passes
        // through; the method never returns, and "throw rethrow(t)" only satisfies the compiler.
        throw (T) thrown;
    }
}
