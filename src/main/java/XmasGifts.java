/*
 * Runs a game canvas and persists one text value plus eight small integers in a record store.
 * After a game it offers a form to post the high score over HTTP, then opens the high score page
 * in the platform browser. On a fresh launch, startApp rejects a MIDP-1.0 profile, or reads the
 * bundled text resource into a shared buffer and starts the canvas thread. The state fields are
 * static and shared. loadState must run before saveState, because only loadState creates the
 * store. commandAction moves between posting and page opening through the submitted flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class XmasGifts extends MIDlet implements CommandListener {
	/**
	 * Created once in the constructor and reused on every resume, so startApp can tell by identity
	 * whether the game was the current screen.
	 */
	private final SantaGameCanvas gameCanvas;

	Display display;

	String recordStoreName = "XmasGifts";
	
	static RecordStore recordStore;

	/**
	 * Each of the eight values is persisted as a single signed byte, so only -128 to 127 survive a
	 * save and load; 200 comes back as -56.
	 */
	static int savedValue1 = 0;
	static int savedValue2 = 0;
	static int savedValue3 = 0;
	static int savedValue4 = 0;
	static int savedValue5 = 0;
	static int savedValue6 = 0;
	static int savedValue7 = 0;
	static int savedValue8 = 0;

	/**
	 * Must be non-null before loadState or saveState, since both call getBytes on it first.
	 */
	static String savedText;

	Form scoreForm;

	Form viewScoresForm;

	private Command quitCommand;

	private Command okCommand;

	String quitLabel = "Quit";

	String okLabel = "Ok";

	TextField nameField;

	static StringBuffer resourceText;

	String errorLabel = "Error";

	String exitLabel = "Exit";

	private Command exitCommand;

	private Form errorForm;

	/**
	 * Stays 0 until a post has opened a connection, then becomes 1; commandAction uses it to
	 * choose between posting and opening the page.
	 */
	int submitted = 0;

	public XmasGifts()
	{
		scoreForm = new Form("Submit your High Score:");
		// Names are capped at 16 characters.
		nameField = new TextField("Your Name", "", 16, TextField.ANY);
		scoreForm.append(nameField);
		// Both forms share these instances, so commandAction can compare them by identity.
		quitCommand = new Command(quitLabel, Command.EXIT, 0);
		okCommand = new Command(okLabel, Command.OK, 1);
		scoreForm.addCommand(quitCommand);
		scoreForm.addCommand(okCommand);

		viewScoresForm = new Form(recordStoreName);
		viewScoresForm.append(new StringItem(null, "View High Scores?"));
		viewScoresForm.addCommand(quitCommand);
		viewScoresForm.addCommand(okCommand);

		
		display = Display.getDisplay(this);
		
		gameCanvas = new SantaGameCanvas(display, this);
	}

	public final void startApp()
	{
		Displayable displayable = Display.getDisplay(this).getCurrent();
		
		// No current screen means a fresh launch; a resume finds the screen that was showing.
		if (displayable == null)
		{
			String profiles = System.getProperty("microedition.profiles");

			// Only an exact MIDP-1.0 profile string gets the error form; any other value goes on
			// to load the game.
			if (profiles.equals("MIDP-1.0"))
			{
				exitCommand = new Command(exitLabel, Command.EXIT, 0);
				errorForm = new Form(errorLabel);
				errorForm.append("Your phone is not compatible!");
				errorForm.addCommand(exitCommand);
				errorForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(errorForm);
			} else
			{
				try
				{
					InputStream inputstream = getClass().getResourceAsStream("/r.txt");
					resourceText = new StringBuffer();
					byte oneByte[] = new byte[1];

					// Reads one byte per call and appends it as its own String, building the whole
					// resource into the shared buffer.
					while (inputstream.read(oneByte) != -1) 
						resourceText.append(new String(oneByte));
					inputstream.close();
				}
				catch (IOException ioexception)
				{
					ioexception.printStackTrace();
				}
				// The canvas is shown even if reading the resource failed.
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameCanvas.startThread();
				gameCanvas.setFullScreenMode(true);
			}
		} else if (displayable == gameCanvas)
		{
			// Resuming onto the canvas restarts its thread before showing it again.
			gameCanvas.startThread();
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else
		{
			Display.getDisplay(this).setCurrent(displayable);
		}
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean flag)
	{
	}

	final void quit()
	{
		// Ends without calling destroyApp; both exit commands come here.
		notifyDestroyed();
	}

	// Record 1 holds the text, records 2 to 9 hold one byte each.
	final void loadState()
	{
		byte abyte0[] = new byte[1];
		byte abyte1[] = new byte[1];
		byte abyte2[] = new byte[1];
		byte abyte3[] = new byte[1];
		byte abyte4[] = new byte[1];
		byte abyte5[] = new byte[1];
		byte abyte6[] = new byte[1];
		byte abyte7[] = new byte[1];
		byte abyte8[] = savedText.getBytes();
		try
		{
			// Opening with create set to true makes the store exist, which saveState depends on,
			// since it opens without creating.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() > 0)
			{
				abyte8 = recordStore.getRecord(1);
				abyte0 = recordStore.getRecord(2);
				abyte1 = recordStore.getRecord(3);
				abyte2 = recordStore.getRecord(4);
				abyte3 = recordStore.getRecord(5);
				abyte4 = recordStore.getRecord(6);
				abyte5 = recordStore.getRecord(7);
				abyte6 = recordStore.getRecord(8);
				abyte7 = recordStore.getRecord(9);
			} else
			{
				// A new, empty store keeps the current values: the arrays are filled from the
				// fields, so the assignments below leave them unchanged, and nothing is written
				// here.
				abyte8 = savedText.getBytes();
				abyte0[0] = (byte) savedValue1;
				abyte1[0] = (byte) savedValue2;
				abyte2[0] = (byte) savedValue3;
				abyte3[0] = (byte) savedValue4;
				abyte4[0] = (byte) savedValue5;
				abyte5[0] = (byte) savedValue6;
				abyte6[0] = (byte) savedValue7;
				abyte7[0] = (byte) savedValue8;
			}
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {}
		// If opening failed, the eight values fall back to 0 from the fresh arrays, while the text
		// keeps its prior value.
		savedText = new String(abyte8, 0, (abyte8).length);
		savedValue1 = abyte0[0];
		savedValue2 = abyte1[0];
		savedValue3 = abyte2[0];
		savedValue4 = abyte3[0];
		savedValue5 = abyte4[0];
		savedValue6 = abyte5[0];
		savedValue7 = abyte6[0];
		savedValue8 = abyte7[0];
	}

	final void saveState()
	{
		byte abyte0[] = new byte[1];
		byte abyte1[] = new byte[1];
		byte abyte2[] = new byte[1];
		byte abyte3[] = new byte[1];
		byte abyte4[] = new byte[1];
		byte abyte5[] = new byte[1];
		byte abyte6[] = new byte[1];
		byte abyte7[] = new byte[1];
		byte abyte8[] = savedText.getBytes();
		abyte0[0] = (byte) savedValue1;
		abyte1[0] = (byte) savedValue2;
		abyte2[0] = (byte) savedValue3;
		abyte3[0] = (byte) savedValue4;
		abyte4[0] = (byte) savedValue5;
		abyte5[0] = (byte) savedValue6;
		abyte6[0] = (byte) savedValue7;
		abyte7[0] = (byte) savedValue8;
		try
		{
			// Opened with create set to false, so if loadState has never created the store the
			// exception is swallowed and nothing is saved.
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(abyte8, 0, (abyte8).length);
				recordStore.addRecord(abyte0, 0, abyte0.length);
				recordStore.addRecord(abyte1, 0, abyte1.length);
				recordStore.addRecord(abyte2, 0, abyte2.length);
				recordStore.addRecord(abyte3, 0, abyte3.length);
				recordStore.addRecord(abyte4, 0, abyte4.length);
				recordStore.addRecord(abyte5, 0, abyte5.length);
				recordStore.addRecord(abyte6, 0, abyte6.length);
				recordStore.addRecord(abyte7, 0, abyte7.length);
			} else
			{
				recordStore.closeRecordStore();
				// Deleting and recreating the store restarts record IDs at 1, so the adds below
				// land on IDs 1 to 9, where loadState reads them.
				RecordStore.deleteRecordStore(recordStoreName);
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				recordStore.addRecord(abyte8, 0, (abyte8).length);
				recordStore.addRecord(abyte0, 0, abyte0.length);
				recordStore.addRecord(abyte1, 0, abyte1.length);
				recordStore.addRecord(abyte2, 0, abyte2.length);
				recordStore.addRecord(abyte3, 0, abyte3.length);
				recordStore.addRecord(abyte4, 0, abyte4.length);
				recordStore.addRecord(abyte5, 0, abyte5.length);
				recordStore.addRecord(abyte6, 0, abyte6.length);
				recordStore.addRecord(abyte7, 0, abyte7.length);
			}
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			quit();
			return;
		}
		if (command == quitCommand)
		{
			quit();
			return;
		}
		if (command == okCommand)
		{
			// The first OK posts the score off the event thread, so the blocking HTTP call does
			// not freeze the UI; OK is off the form while the post runs, so the score is posted once.
			// After a submission sets submitted to 1, OK opens the high score page.
			if (submitted == 0)
			{
				Thread thread = new Thread()
				{
					public final void run()
					{
						// Sends the score and the trimmed name joined by an underscore; for
						// example, score 1250 with name " Elf " posts "1250_Elf".
						submitScore((new StringBuffer()).append(SantaGameCanvas.highScore).append("_").append(nameField.getString().trim()).toString());
					}
				
				};
				scoreForm.removeCommand(okCommand);
				thread.start();

				return;
			}
			// Reached only when submitted is 1; opens the high score page, which ends the MIDlet.
			openUrl((new StringBuffer()).append("http://www.gamestudio.example/wap/javagames/").append(recordStoreName).append("/").append(recordStoreName).append("_h.php").toString());
		}
	}

	public final void showScoreForm()
	{
		scoreForm.append(new StringItem(null, (new StringBuffer()).append("Your High Score: ").append(SantaGameCanvas.highScore).toString()));
		scoreForm.setCommandListener(this);
		display.setCurrent(scoreForm);
	}

	public final void submitScore(String sendString)
	{
		HttpConnection httpconnection = null;
		DataInputStream datainputstream = null;
		DataOutputStream dataoutputstream = null;
		int i = 0;
		// Reset so that a failed attempt which never opens a connection leaves the next OK posting
		// again.
		submitted = 0;
		StringBuffer response = new StringBuffer();
		try
		{
			httpconnection = (HttpConnection) Connector.open((new StringBuffer()).append("http://www.gamestudio.example/wap/javagames/").append(recordStoreName).append("/").append(recordStoreName).append("_h2.php").toString());
			httpconnection.setRequestMethod("POST");
			byte[] sendBytes = sendString.getBytes();
			// Content-Length is the byte count of the encoded body, not the character count.
			httpconnection.setRequestProperty("Content-Length", Integer.toString(sendBytes.length));
			dataoutputstream = httpconnection.openDataOutputStream();
			dataoutputstream.write(sendBytes);
			datainputstream = new DataInputStream(httpconnection.openInputStream());
			// The body is collected one char per byte only for 200 or 201; other codes leave the
			// response empty.
			switch (httpconnection.getResponseCode())
			{
			case HttpConnection.HTTP_OK:
			case HttpConnection.HTTP_CREATED:
				while ((i = datainputstream.read()) != -1) 
					response.append((char) i);
				break;
			default:
				break;
			}
            
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			response.append("ERROR");
			return;
		}
		finally
		{
			try
			{
				// This also runs after the catch block returns, so the view-scores form appears
				// whenever a connection was opened, even if the post failed. Otherwise OK comes back
				// to the form.
				if (httpconnection != null)
				{
					httpconnection.close();
					viewScoresForm.setCommandListener(this);
					display.setCurrent(viewScoresForm);
					submitted = 1;
				} else
					scoreForm.addCommand(okCommand);
				if (datainputstream != null) datainputstream.close();
				if (dataoutputstream != null) dataoutputstream.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}

	final void openUrl(String url)
	{
		String platform = System.getProperty("microedition.platform");
		// Platforms whose name starts with "No" get the MIDlet closed before the request is made;
		// all others make the request first.
		if (platform != null && platform.length() > 1 && platform.charAt(0) == 'N' && platform.charAt(1) == 'o')
		{
			display.setCurrent(null);
			notifyDestroyed();
			try
			{
				platformRequest(url);
				return;
			}
			catch (ConnectionNotFoundException connectionnotfoundexception)
			{
				connectionnotfoundexception.printStackTrace();
				return;
			}
		}
		try
		{
			platformRequest(url);
		}
		catch (ConnectionNotFoundException connectionnotfoundexception)
		{
			connectionnotfoundexception.printStackTrace();
		}
		// The MIDlet ends whether or not the request succeeded.
		display.setCurrent(null);
		notifyDestroyed();
	}
	
}
