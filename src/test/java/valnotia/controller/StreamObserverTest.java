/*
 * Steps a ProgressSource through connect, two progress updates and close, calling the observer's
 * update by hand after each step. System.out is captured meanwhile, and the printed lines are
 * compared with one status line per step.
 */
package valnotia.controller;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

import sun.net.ProgressSource;

public class StreamObserverTest
{
	@Test
	public void printsAStatusLineForEachStateOfTheTransfer() throws Exception
	{
		URL url = new URL( "http://host.test/file" );
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut( new PrintStream( printed, true ) );
		try
		{
			ProgressSource source = new ProgressSource( url, "GET" );
			StreamObserver observer = new StreamObserver( source );
			observer.update( null, null );
			source.connected();
			observer.update( null, null );
			// 512 of 2048 bytes prints as 25% of 2K.
			source.updateProgress( 512, 2048 );
			observer.update( null, null );
			// 256 of 512 bytes prints as 50% of 512 bytes.
			source.updateProgress( 256, 512 );
			observer.update( null, null );
			source.close();
			observer.update( null, null );
			observer.dispose();
		}
		finally
		{
			// Put back even when a step throws, so later output is not swallowed.
			System.setOut( out );
		}
		assertEquals( Arrays.asList(
			"Try: " + url,
			"Connect: Host host.test contacted. Waiting for reply...",
			"Transfered: " + url + " - 25% of 2K bytes.",
			"Transfered: " + url + " - 50% of 512 bytes.",
			"Done: " + url ), Arrays.asList( printed.toString().split( System.lineSeparator() ) ) );
	}
}
