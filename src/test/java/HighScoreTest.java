/*
 * Starts the score server once per class as a separate JVM on a free port and points the JVM-wide
 * HTTP proxy host at it; each test then sets the proxy port to that server or to a port where
 * nothing listens. submit takes a registered canvas with a high score of 1250 from Exit through
 * the score form to the view form, and StartTest reuses submit and freePort.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * High score submission, behind the licence check (the test registers the canvas). The score
 * server is the stand-in stubs/ScoreServer.java, reached through the JVM's HTTP proxy settings.
 */
public class HighScoreTest {

	static Process server;

	static int port;

	/**
	 * Binding port 0 lets the system pick an unused port, which is closed again before it is
	 * returned so that another socket can bind it.
	 */
	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	@BeforeClass
	public static void startScoreServer() throws Exception
	{
		port = freePort();
		// Runs the server source file with the same Java installation's launcher, passing the
		// port; inheritIO puts its output in the test log.
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ScoreServer.java", "" + port).inheritIO().start();
		// Tries to connect up to 300 times, 100 ms apart, so about 30 seconds; if none succeeds
		// the loop just ends and the tests go on.
		for (int i = 0; i < 300; i++)
			try
			{
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception notYet)
			{
				Thread.sleep(100);
			}
		// Only the host is set here; each test sets the port, to reach the server or a port with
		// no listener.
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopScoreServer()
	{
		server.destroy();
	}

	/** Registered, with a high score of 1250: Exit shows the form, a name is typed and OK chosen. */
	static Phone submit(String name) throws Exception
	{
		Phone phone = new Phone().stopLoop();
		phone.canvas.isRegistered = 1;
		SantaGameCanvas.highScore = 1250;
		phone.press(Phone.LEFT_SOFT);
		phone.waitForCurrent(phone.midlet.scoreForm);
		assertSame(phone.midlet.scoreForm, phone.current());
		assertEquals("Your High Score: 1250", ((StringItem) phone.midlet.scoreForm.get(1)).getText());
		phone.midlet.nameField.setString(name);
		phone.command("Ok");
		phone.waitForCurrent(phone.midlet.viewScoresForm);
		assertSame(phone.midlet.viewScoresForm, phone.current());
		assertEquals("View High Scores?", ((StringItem) phone.midlet.viewScoresForm.get(0)).getText());
		return phone;
	}

	@Test
	public void submittedScoreIsListedOnTheHighScorePage() throws Exception
	{
		System.setProperty("http.proxyPort", "" + port);
		// The server stores the text after '_' as sent, so the page holds the line "1250 Ann Lee"
		// only if the spaces around the name never reach it.
		Phone phone = submit("  Ann Lee ");
		phone.command("Ok");
		String url = Phone.url();
		assertEquals("http://www.gamestudio.example/wap/javagames/XmasGifts/XmasGifts_h.php", url);
		assertTrue(phone.ended());
		String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains("\n1250 Ann Lee\n"));
	}

	@Test
	public void withNoServerTheViewFormStillFollowsAndQuitEnds() throws Exception
	{
		// Nothing listens on this port, so the submission fails, yet the view form must still
		// follow and submitted must be 1.
		System.setProperty("http.proxyPort", "" + freePort());
		Phone phone = submit("Bob");
		assertEquals(1, phone.midlet.submitted);
		phone.command("Quit");
		assertTrue(phone.ended());
	}
}
