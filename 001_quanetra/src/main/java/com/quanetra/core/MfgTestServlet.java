/*
 * Serves a manufacturing test page. Each POST, and each GET while continuous mode is on, starts
 * the chosen hardware tests on background threads, can apply a new MAC address or Z-Wave home ID
 * through shell commands, and then renders HTML showing each test's status and pass counts. The
 * flash, Ethernet, FireWire and USB tests use local files and commands. The LonWorks and Z-Wave
 * tests send XML messages over one static socket to a local core process; ConnectToCore opens that
 * socket on demand and does an init handshake to learn the domain used in client ids. Test threads
 * write status strings and counters on the servlet instance, and the page reloads every two
 * seconds while any test runs, so in continuous mode every reload starts the tests again.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MfgTestServlet extends HttpServlet {

	/**
	 * The four status strings are shown on the page, and RUNNING also blocks a test from being
	 * relaunched. ETHIPADDRESS is only the default ping target. Each command path is run with no
	 * argument to read the current value and with one argument to set it.
	 */
	private static final String ETHIPADDRESS = "192.168.1.56",
			NONE = "Not Run", FAILED = "Failed", PASSED = "Passed",
			RUNNING = "Running", SETMAC_COMMAND = "/usr/sbin/setmac",
			SETHOMEID_COMMAND = "/usr/sbin/sethomeid", VERSION = "1.2";

	
	/**
	 * Shared by every servlet instance and test thread. It is null until the first connect and is
	 * replaced once it has been closed.
	 */
	private static Socket socket;
	
	/**
	 * Set by SendInit from the domain in the core's init reply. Both core tests use it as the
	 * sender and to build the recipient address "name@domain".
	 */
	private static ClientId MyId;


	private static void ConnectToCore() throws IOException {
		
		// Connect only if there is no connection yet, or the last one was closed
		
		if( socket == null || socket.isClosed() ){
			// The port comes from the system property core.xsp.port.
			socket = new Socket("localhost", Integer.getInteger("core.xsp.port").intValue());
			// A read waits at most this long for the next byte (see receiveMessage)
			socket.setSoTimeout( 100 );
			try {
				// The timeout is set first so that the reads inside SendInit give up after one
				// idle window rather than blocking.
				SendInit();
			}
			catch( IOException e ) {
				// Without the init reply there is no client id: the next request connects afresh
				socket.close();
				throw e;
			}
		}
		
	}
	
	
	/**
	 * Writes the node's text through String.getBytes, which uses the platform default charset,
	 * followed by one zero byte. It does nothing when there is no socket.
	 */
	private static void doSendMessage(XmlNode message) throws IOException {
		
		OutputStream outStream = null;
		
		if( socket != null )
			 outStream = socket.getOutputStream();
		
		if( outStream != null ){
			try {
				outStream.write( message.toString().getBytes() );
				// receiveMessage splits messages on this zero terminator.
				outStream.write( 0 );
				outStream.flush();
			}
			catch( IOException e ) {
				// The core closed the connection: the next request connects again
				socket.close();
				throw e;
			}
			
		}
					
	}
	
	
	/**
	 * Returns one zero-terminated message without its terminator. It returns "" when the buffer is
	 * empty and no byte arrives within one 100 ms timeout, returns the text read so far if the
	 * stream ends, and returns null when there is no socket or another IOException occurs. For
	 * example, the bytes "<a/>" followed by 0 give "<a/>", and a silent socket gives "".
	 */
	private static String receiveMessage() {
		
		String message = null;
		
		try {
		
			int result = 0;
						
			do {
				InputStream inStream = null;
				
				if( socket != null )
					 inStream = socket.getInputStream();

				
				if( inStream != null ) {
										
					// Each byte becomes one char, so text is read as single-byte characters.
					StringBuffer buffer = new StringBuffer( 1028 );
					
					// Messages are terminated by a zero byte
					while( true ) {
					
						try {
							result = inStream.read();
						}
						catch( SocketTimeoutException e ) {
							// Nothing came: a message begun is waited for, else there is none yet
							if( buffer.length() > 0 )
								continue;
							result = 0;
						}
		
						if( result != -1 && result != 0 )
							buffer.append( (char) result );
						
						if( result == -1 || result == 0 ) {
							message = buffer.toString();
							// The core closed the connection: the next request connects again
							if( result == -1 )
								socket.close();
							break;
						}
						
					} // while

				}
				
				
			
			} while( result != -1 && result != 0 );
									
		}
		catch( IOException e ) {
			// This also covers reads from a socket that has already been closed, which then give
			// null.
			e.printStackTrace();
			message = null;
		}

		return message;
		
	}
	
	
	/**
	 * Sends an init message with name and type attributes, waits one second, and then reads a
	 * single reply. A null reply becomes an IOException, so ConnectToCore closes the socket.
	 * Otherwise the reply's domain attribute forms the id "mfgtest@<domain>".
	 */
	private static void SendInit() throws IOException {
	
		
		InitMessage init = new InitMessage();
		
		init.putAttribute( "name" , "mfgtest" );
		init.putAttribute( "type" , "ui" );

		// send the init message
		doSendMessage( init );
		
//		wait for a response
		try {
			// receiveMessage gives up after one 100 ms idle window, so this pause gives the core
			// time to answer first.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
//		receive the response
		String response = receiveMessage();
		if (response == null)
			throw new IOException();
		Message resp = Message.createMessage(response);
		MyId = new ClientId("mfgtest@" + resp.getAttributeValue("domain"));
	}
	
	
	
	
	/**
	 * Builds an Fcml addressed to clientName@domain and tagged with _test=testName. Its child
	 * "get" selects active dimmers, and that child's "set" assigns the attribute. The method then
	 * polls for the reply tagged with the same _test value. It passes only if that reply parses,
	 * has at least one child and contains no "error". It is synchronized on the instance, as is
	 * the Z-Wave test's block, so only one test at a time sends on and reads from the shared
	 * socket.
	 */
	private synchronized boolean testSetAttribute( String clientName, String testName,  String attributeName, String attributeValue ) {
		
		// Each round sleeps one second. Because of the pre-decrement at the loop's end, 15 gives
		// exactly 15 rounds.
		int retries = 15;
		
		FluidObject getDimmers = new FluidObject( new MethodId( "get" )  );
		
		getDimmers.putAttribute( "where" , "active=='true' and type=='dimmer'" );
		
		FluidObject setOn = new FluidObject( new MethodId( "set" ) );
		
		setOn.putAttribute( attributeName, attributeValue );
		
		getDimmers.addChild( setOn );
		
		Fcml cmd = new Fcml( MyId, clientName + "@" + MyId.getDomain() );
		
		cmd.putAttribute( "_test", testName );
		
		cmd.addChild( getDimmers );

		
		String resp = null;
		
		try {
			
			doSendMessage( cmd );
			
		}
		catch( Exception e ) {
			return false;
		}
		
		// Wait and receive...
		
		do {
			try {  Thread.sleep(1000); } catch (InterruptedException e) { }
			
			// Messages without this test's tag are read and discarded. The loop stops at a tagged
			// reply, at "" (nothing pending yet) or at null (read error).
			do {  
				resp = receiveMessage(); 
			} while( resp != null && resp.length() > 0 && resp.indexOf("_test=\"" + testName + "\"") <= -1 );
			
			// "" means no reply yet, so another round runs after the next sleep. A match or null
			// ends polling at once.
			if( resp == null || resp.indexOf("_test=\"" + testName + "\"") > -1 )
				break;
			
		} while( --retries > 0 );
		
		// Check the response
		
		if( resp == null )
			return false;
		
		// After the loop, resp is null, "" when every round timed out, or the tagged reply.
		if( resp.length() == 0 )
			return false;
				
		try {
			
			Message respMsg = Message.createMessage( resp.trim() );
			
			if( respMsg.getNumChildren() == 0 ) 
				return false;
		}
		catch( IOException e ) {
			return false;
		}
		
		// This is a plain substring search, so "error" anywhere in the reply text, in a name or a
		// value, fails the test.
		if( resp.indexOf( "error" ) > -1 ) {
			return false;
		}
				
		return true;
		
	}
	
	
	private boolean testSetOff( String clientName ) {
		// The distinct tags mfgtest1 and mfgtest2 keep the replies to the on and off commands
		// apart.
		return testSetAttribute( clientName, "mfgtest2", "brightness", "0" );
	}
	
	private boolean testSetOn( String clientName ) {
		return testSetAttribute( clientName, "mfgtest1", "brightness", "100" );
	}
	
	
	// Test status
	
	private String test1 = NONE;
	/**
	 * Status of tests one to six as shown on the page. Each is set to RUNNING when its thread
	 * starts and to a PASSED or FAILED text when it ends.
	 */
	private String test2 = NONE;
	private String test3 = NONE;
	private String test4 = NONE;
	private String test5 = NONE;
	private String test6 = NONE;

	
	// Number test pass /fail
	
	private int test1pass = 0;
	/**
	 * Pass and fail counters per test. Only the test threads increment them, and they are never
	 * reset.
	 */
	private int test1fail = 0;
	private int test2pass = 0;
	private int test2fail = 0;
	private int test3pass = 0;
	private int test3fail = 0;
	private int test4pass = 0;
	private int test4fail = 0;
	private int test5pass = 0;
	private int test5fail = 0;
	private int test6pass = 0;
	private int test6fail = 0;
	/**
	 * Set by runTests when the submitted MAC cannot be parsed. It is cleared once the page has
	 * shown the message, and also by any home ID request.
	 */
	private static boolean invalidmac = false;
	/**
	 * Static, so it is shared by all instances. "ctest" turns it on and "cteststop" turns it off.
	 */
	private static boolean continuous = false;
	
	/**
	 * The LED blinker thread and its runnable. A null t means no blinker is running.
	 */
	private static Thread t = null;
	private static testLeds ledpoint = null;

    /**
     * Starts the LED blinker, tries the core connection, and then launches a thread for each
     * requested test that is not already RUNNING. It then applies any MAC or home ID change and
     * pauses briefly before processRequest renders the page.
     */
    void runTests(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
    	// processRequest stops the blinker and clears t after every page, so each request starts a
    	// new blinker that runs for roughly the length of the request.
    	if (t == null){
    		ledpoint = new testLeds();
    		t = new Thread(ledpoint);
    		t.start();
    	}
    	
    	boolean connectCore = false;
    	
    	try {
    		// A failed connection only affects tests 5 and 6, which need the core.
    		ConnectToCore();
    		connectCore = true;
    	}
    	catch( IOException e ) {
    		connectCore = false;
    	}
    	
    	String test1Param = request.getParameter( "test1" );
    	String test2Param = request.getParameter( "test2" );
    	String test3Param = request.getParameter( "test3" );
    	String test4Param = request.getParameter( "test4" );
    	String test5Param = request.getParameter( "test5" );
    	String test6Param = request.getParameter( "test6" );    	
    	String testallParam = request.getParameter( "testall" );
    	String ctestallParam = request.getParameter( "ctest" );
    	// cteststop is checked after ctest, so it wins when both are sent. While continuous is on,
    	// every request acts as "test all".
    	if (ctestallParam != null) continuous = true;
    	if (request.getParameter( "cteststop" ) != null) continuous = false;
    	if (continuous) testallParam = "Continuous";
    	
    	if ((testallParam != null || test1Param != null) && !test1.equals(RUNNING)) { 
    		FlashWriteTest f1 = new FlashWriteTest(this);
    		// This local t shadows the static LED thread field, which is left untouched here.
    		Thread t = new Thread( f1 );
    		t.start();
    	}
    	if ((testallParam != null || test2Param != null) && !test2.equals(RUNNING)) { 
    		EthTest t2 = new EthTest(this);
    		Thread t = new Thread( t2 );
    		t.start();
    	}
    	if ((testallParam != null || test3Param != null) && !test3.equals(RUNNING)) { 
    		FWTest t3 = new FWTest(this);
    		Thread t = new Thread( t3 );
    		t.start();
    	}
    	if ((testallParam != null || test4Param != null) && !test4.equals(RUNNING)) { 
    		USBTest t4 = new USBTest(this);
    		Thread t = new Thread( t4 );
    		t.start();
    	}

    	if ((testallParam != null || test5Param != null) && !test5.equals(RUNNING)) {
    		
    		// Without a core connection the test is marked FAILED directly, with no thread and no
    		// change to its fail counter.
    		if (connectCore){
    			LonTest t5 = new LonTest(this);
    			Thread t = new Thread( t5 );
    			t.start();
    		}
    		else test5 = FAILED;
    	}

    	if ((testallParam != null || test6Param != null) && !test6.equals(RUNNING)) {
    		
    		if (connectCore){
    			ZwaveTest t6 = new ZwaveTest(this);
    			Thread t = new Thread( t6 );
    			t.start();
    		}
    		else test6 = FAILED;

    	}
    	
    	
    	// Set the MAC
    	
    	if( request.getParameter( "setmac" ) != null && request.getParameter( "mac" ) != null ) {
    		
    		// m is the trimmed input as returned by IOUtils.removeDashesAndColons. Six
    		// two-character slices are parsed as hex and rejoined as lowercase, colon-separated
    		// pairs; for example "001A2B3C4D5E" becomes "00:1a:2b:3c:4d:5e". Input shorter than 12
    		// characters, or a slice that is not hex, throws and sets invalidmac. Characters after
    		// the twelfth are ignored.
    		String m = IOUtils.removeDashesAndColons( request.getParameter( "mac" ).trim() );
    		
    		String cleanMAC = "";
    		
    		try {
    		
    			for( int i = 0; i < 6; i++ ) {
    			
    				// toHexString drops a leading zero, so "0A" gives "a", which the next line
    				// pads back to "0a".
    				String hex = Integer.toHexString( Integer.parseInt( m.substring( i*2, i*2 + 2 ), 16 ) );
    		
    				cleanMAC += (( i == 0 ) ? "" : ":" ) + ( hex.length() < 2 ? "0" : "" ) + hex;
    			
    			}
    			invalidmac = false;
    			// Reached only when all six bytes parsed. The command's output is discarded.
    			IOUtils.getCommandOutput( SETMAC_COMMAND + " " + cleanMAC );
    		
    		}
    		catch( Exception e ) {
    			//MAC format invalid
    			invalidmac = true;
    		}
    	
    	}
    	
    	// Set the Home ID
    	
    	if( request.getParameter( "sethid" ) != null && request.getParameter( "hid" ) != null ) {

    		String cleanHID;
    		invalidmac = false;
    		
    		try {

    			String m = request.getParameter( "hid" ).trim();
    		
    			// The value must be exactly 8 characters that parse as a hex long. The parsed
    			// number itself is discarded. Any other input changes nothing and shows no
    			// message.
    			if( m.length() == 8 ) {
    			
    				Long.parseLong( m, 16 );
    				cleanHID = m;
    				IOUtils.getCommandOutput( SETHOMEID_COMMAND + " " + cleanHID );
    			
    			}
    		
    		}
    		catch( Exception e ) {
    			// Home ID invalid
    		}
    		
    	}
    	
    	// Sleep to ensure the GUI updates
    	try {
    		// This gives the threads just started time to set RUNNING, so the page rendered next
    		// is more likely to include the refresh tag.
    		Thread.sleep(100);
    	}
    	catch (Exception e){}

    }
	
    
    
	/**
	 * Renders the page from the current status fields. The overall result is FAILED if any status
	 * equals FAILED, "Not all run" if any equals NONE, and PASSED otherwise. The comparisons are
	 * exact, so RUNNING and the FireWire and USB strings with a device count appended count as
	 * neither failed nor not run.
	 */
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");

		String cleanupText = null;
		
		// Testing for pass fail
		String testResult;

		if( test1.equals( FAILED ) || test2.equals( FAILED ) || test3.equals( FAILED ) || test4.equals( FAILED ) || test5.equals( FAILED ) || test6.equals( FAILED ) )
			testResult = FAILED;
		else
			if( test1.equals( NONE ) || test2.equals( NONE ) || test3.equals( NONE ) || test4.equals( NONE ) || test5.equals( NONE ) || test6.equals( NONE ) )
				testResult = "Not all run";
			else
				testResult = PASSED;
		
		
		// Generate HTML
		
		PrintWriter out = response.getWriter();
		
		out.println( "<html>\n" );
		out.println( "<head>" );
		out.println( "<title>Manufacturing Test - 4HomeMedia CP1000</title>" );
		
		// The page reloads every two seconds while something runs or continuous mode is on. In
		// continuous mode each reload is a GET, which doGet turns into another test run.
		if( test1.equals( RUNNING ) || test2.equals( RUNNING ) || test3.equals( RUNNING ) || test4.equals( RUNNING ) || test5.equals( RUNNING ) || test6.equals( RUNNING ) 
				|| continuous)
			out.println( "<meta http-equiv=\"refresh\" content=\"2\">" );
			
		out.println( "<style>" );
		out.println( "body {font-family: sans-serif;}" );
		out.println( "h1 {margin: 0; font-size: 25px;}" );
		out.println( "p {margin: 0;}" );
		out.println( "#outer {width: 400;}" );
		out.println( ".panel {border: thin solid black; width: 400; padding: 0 0 10 0; margin: 20 0 0 0;}" );
		out.println( ".panel_header {width: 100%; padding: 5 0 5 0; margin: 0 0 10 0; font-weight: bold; background-color: #1111aa; color: white;}" );
		out.println( ".warning {font-size: smaller; padding: 10; border: thin solid black; margin: 10; text-align: left; background-color: #ffffee;}" );		
		out.println( "</style>" );
		out.println( "</head>\n" );		
		out.println( "<body>\n" );
		out.println( "<form method=\"post\">\n" );
		out.println( "<center>\n" );
		out.println( "<div id=\"outer\">\n" );
		out.println( "<h1>Manufacturing Test</h1>" );
		out.println( "<p>Version " + VERSION + " for 4HomeMedia CP1000\n" );
		
		out.println( "<div class=\"panel\">" );
		out.println( "<div class=\"panel_header\">Tests</div>" );
		out.println( "<table>" );
		out.println( "<tr>" );
		// Each button's name is the request parameter that runTests checks. The last column shows
		// passes out of all finished runs.
		out.println("<td><input type=\"submit\" value=\"Test Flash\" name=\"test1\" style=\"width:100%\"/></td><td>" + test1+ "</td><td>Passed " + test1pass + " of " + (test1pass+test1fail)+ "</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println("<td><input type=\"submit\" value=\"Test Ethernet\" name=\"test2\" style=\"width:100%\"/></td><td>" + test2 + "</td><td>Passed " + test2pass + " of " + (test2pass+test2fail)+ "</td>"  );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println("<td><input type=\"submit\" value=\"Test Firewire\" name=\"test3\" style=\"width:100%\"/></td><td>" + test3 + "</td><td>Passed " + test3pass + " of " + (test3pass+test3fail)+ "</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println( "<td><input type=\"submit\" value=\"Test USB\" name=\"test4\" style=\"width:100%\"/></td><td>" + test4 + "</td><td>Passed " + test4pass + " of " + (test4pass+test4fail)+ "</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println( "<td><input type=\"submit\" value=\"Test LonWorks\" name=\"test5\" style=\"width:100%\"/></td><td>" + test5 + "</td><td>Passed " + test5pass + " of " + (test5pass+test5fail)+ "</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		out.println( "<td><input type=\"submit\" value=\"Test Z-Wave\" name=\"test6\" style=\"width:100%\"/></td><td>" + test6 + "</td><td>Passed " + test6pass + " of " + (test6pass+test6fail)+ "</td>" );
		out.println( "</tr>" );
		out.println( "<tr><td><br></td></tr>" );
		out.println( "<tr>" );
		// The totals are sums over all six tests' counters.
		out.println( "<td><input type=\"submit\" value=\"Test All\" name=\"testall\" style=\"width:100%\"/></td><td>" + testResult + "</td><td>Passed " + (test1pass+test2pass+test3pass+test4pass+test5pass+test6pass) + " of " + (test1fail+test2fail+test3fail+test4fail+test5fail+test6fail+test1pass+test2pass+test3pass+test4pass+test5pass+test6pass)+"</td>" );
		out.println( "</tr>" );
		out.println( "<tr>" );
		// The button's name flips between ctest and cteststop to match the current mode.
		if (continuous)
			out.println( "<td><input type=\"submit\" value=\"Stop Continuous Test\" name=\"cteststop\" style=\"width:100%\"/></td><td></td>" );
		else
			out.println( "<td><input type=\"submit\" value=\"Start Continuous Test\" name=\"ctest\" style=\"width:100%\"/></td><td></td>" );
		out.println( "</tr>" );
		out.println( "</table>" );
		out.println( "</div>\n" );
		out.println( "</form>" );
		
		// Edit Software settings
		
		out.println( "<form method=\"post\">" );
		out.println( "<div class=\"panel\">" );
		out.println( "<div class=\"panel_header\">Settings</div>" );
		
		// Set the MAC Address
		
		try {
		
			// Runs the command with no argument to read the current MAC. If it throws, the whole
			// MAC section is left out without notice.
			cleanupText = IOUtils.getCommandOutput( SETMAC_COMMAND ).trim();
		
			out.println( "<p>Current MAC Address: " + cleanupText );
			out.println( "<p>New MAC Address:" );

			out.println( "<input type=\"text\" size=\"17\" name=\"mac\" maxlength=\"17\"/>" );
			out.println( "<input type=\"submit\" name=\"setmac\" value=\"Set\" />" );
			
			out.println( "<br>" );
			// Cleared here so the warning appears on one page only.
			if (invalidmac){
				invalidmac = false;
				out.println( "<p>Invalid MAC Address, MAC value unchanged</p>" );
			}
			out.println( "<div class=\"warning\">" );
			out.println( "<p style=\"text-align: center;\"><strong>WARNING</strong><p>When setting the MAC Address," );
			out.println( "do not reboot the control point or turn off the power until this page has reloaded." );
			out.println( "Once this page has reloaded, then the control point must be rebooted for the new MAC Address to take effect." );		
			out.println( "</div>" );
			out.println( "<br>" );
		}
		catch( Exception e ) {}
		
		// Set the Home ID
		
		try {
			// While the Z-Wave test runs, the home ID command is not run and a notice is shown
			// instead.
			if (!test6.equals(RUNNING)){
	    		cleanupText = IOUtils.getCommandOutput( SETHOMEID_COMMAND ).trim();	
				out.println( "<p>Current Z-Wave Home ID: " + cleanupText );
			}
			else out.println( "<p>Z-Wave test running...</p>" );
			out.println( "<p>New Z-Wave Home ID:" );

			out.println( "<input type=\"text\" size=\"8\" name=\"hid\" maxlength=\"8\"/>" );
			out.println( "<input type=\"submit\" name=\"sethid\" value=\"Set\" />" );

			out.println( "<br>" );
		}
		catch( Exception e ) {}
    	
		out.println("</div>\n");
		out.println("</div>\n");
		out.println("</center>\n");
		out.println("</form>\n");
		out.println("</body>\n");
		out.println("</html>");
		// The blinker is stopped only after the whole page has been written, and t is cleared so
		// the next runTests starts a new one.
		out.close();
		// Kill off the thread to stop the LEDs
		if (ledpoint != null)
			ledpoint.stopThread();
		t = null;
	}

	
	
 
	   
	/**
	 * A plain GET only renders the page. In continuous mode, the page's automatic reloads are what
	 * keep the tests running.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (continuous)	    	
			runTests(request, response);
		processRequest(request, response);
	}

	/**
	 * Every form submit, whether a test button or a settings button, passes through runTests
	 * before the page is rendered.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	       
		runTests(request, response);
       	processRequest(request, response);
	}

	public String getServletInfo() {
		return "Manufacturing Test for 4HomeMedia Control Point";
	}
	
	/**
	 * Writes a random integer string to a file under /root with a random numeric name, reads it
	 * back with cat, removes it with rm, and passes when the two strings match.
	 */
	private class FlashWriteTest implements Runnable {
		
		private MfgTestServlet parent;
		
		public FlashWriteTest( MfgTestServlet parent ) {
			this.parent = parent;
		}
		
		@Override
		public void run() {
			
			parent.test1 = RUNNING;
			
			boolean ok = true;
			
			String written = null;
			String read = null;
			 
			try {
	
				// Set test string
				
				written = new Integer( ( new Random() ).nextInt() ).toString();
				
				// Create file name
				
				String filename = new Integer( ( new Random() ).nextInt() ).toString();
				
				BufferedWriter bw = new BufferedWriter( new FileWriter( "/root/" + filename ) );
				
				bw.write( written );
				bw.close();

				// Read the file back
				
				read = IOUtils.getCommandOutput( "cat /root/" + filename ).trim();
				
				// Delete the file
				
				Runtime.getRuntime().exec( "rm /root/" + filename );
				
			}
			catch( Exception e ) {
				ok = false;
			}

				
			// When ok is false the check stops before read, which may still be null, is
			// dereferenced.
			if( ok && read.equals( written ) ){
				parent.test1 = PASSED;
				// parent and MfgTestServlet.this refer to the same instance, because runTests
				// passes this.
				MfgTestServlet.this.test1pass++;
			}
			else {
				parent.test1 = FAILED;
				MfgTestServlet.this.test1fail++;
			}
				
		}
		
	}
	
	
	private class EthTest implements Runnable {
				
		private MfgTestServlet parent;
		
		public EthTest( MfgTestServlet parent ) {
			this.parent = parent;
		}		
		
		// Pings the given address and returns whether any packets were received
		
		private boolean testIP( String ipnum ) {
			String response;
			
			try {
				response = IOUtils.getCommandOutput( "ping -c 4 " + ipnum );

			}
			catch (IOException e){
				return false;
			}
			
			StringTokenizer st = new java.util.StringTokenizer( response, "\n" );
			
			while( st.hasMoreTokens() ) {
			
				String line = st.nextToken().trim();
						
				int packetsign = line.indexOf( "packets received" );
						
				if( packetsign >= 0 ) 
					return Integer.parseInt( line.substring( packetsign - 2 , packetsign - 1 ).trim() ) > 0;
					
			}
			
			return false;
			
		}
				
		public void run() {

			parent.test2 = RUNNING;
			
			// The target is the system property core.mfgtest.ping.address, or ETHIPADDRESS if that
			// property is unset.
			if( testIP( System.getProperty( "core.mfgtest.ping.address", ETHIPADDRESS ) ) ) {
				parent.test2 = PASSED;
				MfgTestServlet.this.test2pass++;
			}
			else {
				parent.test2 = FAILED;
				MfgTestServlet.this.test2fail++;
			}
			
		}
		
	}
	
	private class FWTest implements Runnable {
		
		private MfgTestServlet parent;
		
		public FWTest( MfgTestServlet parent ) {
			this.parent = parent;
		}		
		
		/**
		 * Reads the FireWire host's node count. Output that is empty or reports "No such file"
		 * fails the test. For example, "3" means two other devices after the host is removed.
		 */
		public void run() {
			
			int count = 0;
			parent.test3 = RUNNING;
			
			try {
							
				String result = IOUtils.getCommandOutput( "cat /sys/bus/ieee1394/devices/fw-host0/node_count" ).trim();

				if( result.indexOf("No such file") > -1 || result.length() == 0 ) {
					
					parent.test3 = FAILED;
					MfgTestServlet.this.test3fail++;
					return;
										
				}
				else {
					
					count = Integer.parseInt( result );
					
					// The host itself is counted as a node
					if (count > 0) count--;
					// Only a count of zero fails here. Any positive count goes on to the
					// continuous-mode check below.
					if( count == 0 ) {
						
						parent.test3 = FAILED;
						MfgTestServlet.this.test3fail++;
						return;
										
					}
					
				}
				
			}
			catch( Exception e ) {
				// Covers a count that does not parse as an integer, as well as command failures.
				MfgTestServlet.this.test3fail++;
				parent.test3 = FAILED;
				return;
			}

			// Outside continuous mode any positive count passes. In continuous mode exactly 2
			// devices are required, so 3 shows "Failed 3 devices".
			if( count == 2 || (count > 0 && !continuous) ){
				parent.test3 = PASSED + " " + new Integer( count ).toString() + " device" + (count > 1 ? "s" : "");
				MfgTestServlet.this.test3pass++;
			}
			else
			{
				parent.test3 = FAILED+ " " + new Integer( count ).toString() + " device" + (count > 1 ? "s" : "");
				MfgTestServlet.this.test3fail++;
			}
					
		}
		
	}
	
	private class USBTest implements Runnable {
		
		private MfgTestServlet parent;
		
		public USBTest( MfgTestServlet parent ) {
			this.parent = parent;
		}	
	
		/**
		 * Counts "Dev#=" entries in the USB device listing and does not count two of them. Outside
		 * continuous mode any remaining count above zero passes; in continuous mode exactly 4 are
		 * required. For example, 6 entries give 4, which passes in both modes.
		 */
		public void run() {
			parent.test4 = RUNNING;
			
			try {
							
				String result = IOUtils.getCommandOutput( "cat /proc/bus/usb/devices" ).trim();
				
				if( result.indexOf( "No such file" ) > -1 || result.length() <= 1 ) {
						
					parent.test4 = FAILED;
					MfgTestServlet.this.test4fail++;
					
				}
				else {
					
					int count = 0;
				
					int dev, start;
										
					// Count the device entries
					dev = result.indexOf( "Dev#=" );
					start = dev;
					// Each search starts one character past the previous match, so every entry is
					// counted once.
					while( dev != -1 ) {
						count++;
						dev = result.indexOf( "Dev#=", start + 1);
						start = dev;
					}
					
					count-= 2;
					// With fewer than two entries the count would go negative, so it is clamped to
					// zero, which fails.
					if( count < 0 ) 
						count = 0;
					if( count != 4 && (count == 0 || continuous)) {
					
						parent.test4 = FAILED + " " + new Integer( count ).toString() + " device" + (count > 1 ? "s" : "");
						MfgTestServlet.this.test4fail++;
						
					}
					else {
					
						parent.test4 = PASSED + " " + new Integer( count ).toString() + " device" + (count > 1 ? "s" : "");
						MfgTestServlet.this.test4pass++;	
					
					}
					
				} // end if
					
			}
			catch( Exception e ) {
				parent.test4 = FAILED;
				MfgTestServlet.this.test4fail++;
			}			
			
		}
		
	}
	
	private class LonTest implements Runnable {
		
		private MfgTestServlet parent;
		
		public LonTest( MfgTestServlet parent ) {
			this.parent = parent;
		}
		
		/**
		 * The off command is sent only if the on command passed, because && stops early. Both go
		 * to client "lon1".
		 */
		public void run() {
			
			parent.test5 = RUNNING;
			
			// Turn the light on, then off again
			if( testSetOn( "lon1" ) && testSetOff( "lon1" ) ) {
				parent.test5 = PASSED;
				MfgTestServlet.this.test5pass++;
			}
			else {
				parent.test5 = FAILED;
				MfgTestServlet.this.test5fail++;
			}
		}
		
	}
	
	private class ZwaveTest implements Runnable {
		
		private MfgTestServlet parent;
		
		public ZwaveTest( MfgTestServlet parent ) {
			this.parent = parent;
		}
		
		/**
		 * Sends the method "mfgtest" to zwave1@domain, tagged with _test="zwtest". It polls the
		 * same way as testSetAttribute but for up to 60 one-second rounds, and passes if the
		 * tagged reply contains "success" anywhere in its text.
		 */
		public boolean doZwTest() {

			FluidObject mfgtest = new FluidObject( new MethodId( "mfgtest" )  );
			
			Fcml cmd = new Fcml( MyId, "zwave1" + "@" + MyId.getDomain() );
			
			cmd.putAttribute( "_test", "zwtest" );
			
			cmd.addChild( mfgtest );

			
			String resp = null;
			
			try {
				
				doSendMessage( cmd );
				
			}
			catch( Exception e ) {
				return false;
			}
			
			int retries = 60;
			
			// Wait and receive...
			
			do {
				try {  Thread.sleep(1000); } catch (InterruptedException e) { }
				
				do {  
					resp = receiveMessage(); 
				} while( resp != null && resp.length() > 0 && resp.indexOf("_test=\"zwtest\"") <= -1 );
				
				// A match or null ends polling. "" means nothing has arrived yet, so another round
				// follows.
				if( resp == null || resp.indexOf("_test=\"zwtest\"") > -1 )
					break;
				
			} while( --retries > 0 );
			
			// Check the response
			
			if( resp == null )
				return false;
			
			if( resp.length() == 0 )
				return false;
					
			return resp.indexOf( "success" ) > -1;
			
			
		}
		
		public void run() {
			parent.test6 = RUNNING;
			
			// The LonWorks test reads the same connection: one test at a time waits for its reply
			boolean passed;
			// doZwTest itself is not synchronized, so it holds the same monitor as
			// testSetAttribute here.
			synchronized( parent ) {
				passed = doZwTest();
			}
			if( passed ) {
				parent.test6 = PASSED;
				MfgTestServlet.this.test6pass++;
			}
			else {
				parent.test6 = FAILED;
				MfgTestServlet.this.test6fail++;
			}
		}
		
	}	
	
	// testLeds and associated functions
	private class testLeds implements Runnable{
		
		/**
		 * volatile, so the loop thread sees the change that stopThread makes from the request
		 * thread.
		 */
		private volatile boolean running = true;
		
		public testLeds(){    		
		}
		
		public void run(){
			running = true;
			int i = 0;
			byte ledval;
			
			File LEDPATH = new File( "/dev/led" );
			FileOutputStream fos = null;
			FileInputStream fis = null;
			
			try {
			
				fos = new FileOutputStream( LEDPATH );
				fis = new FileInputStream( LEDPATH );
	
				DataOutputStream dos = new DataOutputStream( fos );

				// Read the LED status
				DataInputStream dis = new DataInputStream( fis );
				// Read before blinking starts so the original value can be written back at the
				// end.
				ledval = dis.readByte();
				dis.close();
				
				// Alternate between the two LED patterns
				while (running){
					i++;
					// i alternates between 1 and 0, so the two values take turns on each pass.
					i = i % 2;
					if (i == 1)
						dos.writeByte( 0x15 );
					else dos.writeByte( 0x2A );
					
					try {
						Thread.sleep( 500 );
					}
					catch( InterruptedException e ) {	}
				
				}
				//Leave the LED status as we found it
				dos.writeByte(ledval);
				
			}
			
			catch( Exception e ) { }
			
			finally{
				// dis.close above has already closed the input side, so only the output stream is
				// closed here.
				try { if( fos != null ) fos.close(); }
				catch( Exception e1 ) { }
				
			}		
		}
		
		/**
		 * The loop notices the change after its current sleep, up to about 500 ms later, and then
		 * restores the saved byte.
		 */
		public void stopThread(){
			//stop running
			running = false;
		}		
	}
}
