package com.welrira.axiom;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

/**
 * Used to create shortcut to Main program
 **/
class Shortcut
{
	/**
	 * Location codes that getPath handles. Any other value leaves path unassigned by getPath, and
	 * no shortcut is saved in that case.
	 */
	public static final byte LOCATION_WORKING_DIR 			=0; 	// Shortcut created in working directory
	public static final byte LOCATION_DESKTOP 				=1; 	// Shortcut created on desktop
	public static final byte LOCATION_STARTMENU 			=2; 	// Shortcut in Start menu
	public static final byte LOCATION_STARTMENU_PROGRAMS 	=3; 	// Shortcut in Start menu/programs folder
	public static final byte LOCATION_STARTMENU_GROUP 		=4; 	// Create a folder in Start menu/programs and place shortcut there

	/**
	 * Static state shared by every create method. createWindowsShortcut reads these fields, so
	 * each public method must set all of them before calling it.
	 */
	private static byte shortcutLocation;
	private static String target=null;
	private static String path=null;
	private static String desc=null;
	private static String args=null;
	private static String cwd=null;
	private static String iconfile=null;
	private static int iconnr=0;
	private static String osName=null;
	private static String osUserName=null;
	
	
	/**
	 * Create shortcut in specified location to start main application
	 * @param location
	 * @throws Exception
	 */
	public static void createShortcut(byte location) throws Exception
	{
		shortcutLocation = location;
		osName=System.getProperty("os.name");
		osUserName=System.getProperty("user.name");

		// Get current working directory
		cwd=System.getProperty("user.dir");

		// Set icon
		iconfile=cwd + "\\" + Params.iconFile;

		// Target is the JVM launcher
		target=cwd + "\\jre\\bin\\javaw.exe";

		// Set up params for JVM to run our application and log output and errors
		args = "-jar " + Params.jarFile + " /log=" + Params.applicationShortcutLog;

		//get path of shortcut
		getPath();
		// Ends quietly, with no exception, when no folder was found for the location.
		if(path==null) return; // no shortcut location determined
		
		// On any other OS nothing is created and no error is raised.
		if (osName.startsWith("Windows"))
		{
			try{
				createWindowsShortcut(Params.applicationTitle);
			}catch(Exception ex){
				throw ex;
			}
		}
	}

	
	/**
	 * Same sequence as createShortcut, but the target is the Derby start batch file and its
	 * arguments are the database server and port.
	 */
	public static void createStartDerbyServerShortcut(byte location) throws Exception
	{
		shortcutLocation = location;
		osName=System.getProperty("os.name");
		osUserName=System.getProperty("user.name");

		// Get current working directory
		cwd=System.getProperty("user.dir");

		// Set icon
		iconfile=cwd + "\\" + Params.iconFile;

		// Target is batch file to start Derby server
		target=cwd + "\\startNetworkServer.bat";

		// Arguments for the batch file: database server and port
		args = Params.db_server + " " + Params.db_port;

		//get path of shortcut
		getPath();
		if(path==null) return; // no shortcut location determined
		
		if (osName.startsWith("Windows"))
		{
			try{
				createWindowsShortcut("Start database server");
			}catch(Exception ex){
				throw ex;
			}
		}
	}

	
	public static void createStopDerbyServerShortcut(byte location) throws Exception
	{
		shortcutLocation = location;
		osName=System.getProperty("os.name");
		osUserName=System.getProperty("user.name");

		// Get current working directory
		cwd=System.getProperty("user.dir");

		// Set icon
		iconfile=cwd + "\\" + Params.iconFile;

		// Target is batch file to stop Derby server
		target=cwd + "\\stopNetworkServer.bat";

		// Arguments for the batch file: database server and port
		args = Params.db_server + " " + Params.db_port;

		//get path of shortcut
		getPath();
		if(path==null) return; // no shortcut location determined
		
		if (osName.startsWith("Windows"))
		{
			try{
				createWindowsShortcut("Stop database server");
			}catch(Exception ex){
				throw ex;
			}
		}
	}

	
	/**
	 * Assigns path only when running on Windows and the location is one of the five known codes.
	 */
	private static void getPath()
	{
		if (osName.startsWith("Windows"))
		{
			if(shortcutLocation == LOCATION_WORKING_DIR)
			{
				path=cwd;
			}
			else if(shortcutLocation == LOCATION_DESKTOP)
			{
				// get desktop directory of all users
				String sUserDesktop = JShellLink.getDirectory("common_desktopdirectory");
				path= sUserDesktop;
			}
			else if(shortcutLocation == LOCATION_STARTMENU)
			{
				// get Start Menu folder of all users
				String userStartProgramsDir = JShellLink.getDirectory("common_programs");
				File u = new File (userStartProgramsDir);
				// The parent of the all-users Programs folder is the Start Menu folder itself.
				String parent = u.getParent(); // get parent directory of Programs folder
				path= parent;
			}
			else if(shortcutLocation == LOCATION_STARTMENU_PROGRAMS)
			{
				// get Programs folder of all users
				String userStartProgramsDir = JShellLink.getDirectory("common_programs");
				path= userStartProgramsDir;
			}
			else if(shortcutLocation == LOCATION_STARTMENU_GROUP)
			{
				// get application folder inside Programs folder of all users
				String userStartProgramsDir = JShellLink.getDirectory("common_programs") + "\\" + Params.applicationTitle + "\\";
				
				path= userStartProgramsDir;
			}
		}
	}

	
	private static void createWindowsShortcut(String name) throws Exception
	{
		try
		{
			JShellLink link = new JShellLink();
			link.setFolder(path);// Set the path where shortcut will be saved
			link.setName(name); // Name of the shortcut
			link.setPath(target); // execute command
			link.setArguments(args); // args for execute command
			link.setWorkingDirectory(cwd); // working directory of the command
			link.setIconLocation(iconfile);
			// now create shortcut
			link.save();
		}
		catch (Exception ex)
		{
			System.out.println("Path:" + path);
			// Only the cause's message is carried into the new exception.
			throw new Exception("Failed to create shortcut:" + ex.getMessage());
		}
	}
}
