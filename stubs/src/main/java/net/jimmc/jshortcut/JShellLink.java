package net.jimmc.jshortcut;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for JShellLink of the jshortcut library (a Windows shell link through a native library). Its
 * caller, Shortcut, runs only on Windows. getDirectory gives the all-users desktop ("common_desktopdirectory")
 * or Start menu programs folder ("common_programs") from the environment; save() has Windows PowerShell make
 * the .lnk file through the WScript.Shell object.
 */
public class JShellLink {

    private String folder;
    private String name;
    private String path;
    private String arguments = "";
    private String workingDirectory = "";
    private String iconLocation = "";

    public static String getDirectory(String name) {
        if (name.equals("common_desktopdirectory")) return System.getenv("PUBLIC") + "\\Desktop";
        return System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs";
    }

    public void setFolder(String folder) { this.folder = folder; }
    public void setName(String name) { this.name = name; }
    public void setPath(String path) { this.path = path; }
    public void setArguments(String arguments) { this.arguments = arguments; }
    public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
    public void setIconLocation(String iconLocation) { this.iconLocation = iconLocation; }

    public void save() throws IOException, InterruptedException {
        new File(folder).mkdirs();
        ProcessBuilder builder = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                "$s = (New-Object -ComObject WScript.Shell).CreateShortcut($env:LNK); $s.TargetPath = $env:TGT; "
                + "$s.Arguments = $env:ARGS; $s.WorkingDirectory = $env:CWD; $s.IconLocation = $env:ICO; $s.Save()");
        Map<String, String> env = builder.environment();
        env.put("LNK", new File(folder, name + ".lnk").getPath());
        env.put("TGT", path);
        env.put("ARGS", arguments);
        env.put("CWD", workingDirectory);
        env.put("ICO", iconLocation);
        if (builder.inheritIO().start().waitFor() != 0) throw new IOException("Shortcut " + name + " not saved");
    }
}
