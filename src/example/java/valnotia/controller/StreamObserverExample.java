package valnotia.controller;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import sun.net.ProgressSource;

/**
 * Example caller of StreamObserver: reads the URL given as the argument to its end, tracks the
 * transfer with a ProgressSource and lets an Observable notify the observer of each step.
 */
public class StreamObserverExample
{
	public static void main( String[] args ) throws Exception
	{
		URL url = new URL( args[ 0 ] );
		ProgressSource source = new ProgressSource( url, "GET" );
		StreamObserver observer = new StreamObserver( source );
		Observable observable = new Observable()
		{
			public void notifyObservers()
			{
				setChanged();
				super.notifyObservers();
			}
		};
		observable.addObserver( observer );
		observable.notifyObservers();

		URLConnection connection = url.openConnection();
		InputStream in = connection.getInputStream();
		source.connected();
		observable.notifyObservers();

		long expected = connection.getContentLengthLong();
		long read = 0;
		byte[] buffer = new byte[ 1024 ];
		for( int n; ( n = in.read( buffer ) ) != -1; )
		{
			read += n;
			source.updateProgress( read, expected );
			observable.notifyObservers();
		}
		in.close();
		// updateProgress closes the source itself once the expected length is read
		if( source.getState() != ProgressSource.State.DELETE )
		{
			source.close();
			observable.notifyObservers();
		}
		observer.dispose();
	}
}
