/*
 * Turns the state of a ProgressSource into console lines for trying, connecting, transfer progress
 * and completion. The constructor begins tracking on the source and dispose finishes it. Each
 * update call reads the source's state, builds a message and prints it through showStatus, and any
 * Throwable raised along the way is swallowed.
 */
package valnotia.controller;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import sun.net.ProgressSource;

public class StreamObserver implements Observer
{
	private ProgressSource progressSource;
	/**
	 * Static, so every instance shares the time of the last update.
	 */
	static long nLastTime;

	public StreamObserver( ProgressSource progressSource )
	{
		this.progressSource = progressSource;
		progressSource.beginTracking();
	}
	public void dispose()
	{
		progressSource.finishTracking();
	}
	public void update( Observable obs, Object obj )
	{
		try
		{
			nLastTime = System.currentTimeMillis();
			String msg = null;

			switch( progressSource.getState() )
			{
				case NEW:
					msg = "Try: " + progressSource.getURL().toString();
					break;

				case CONNECTED:
					try
					{
						URL url = progressSource.getURL();
						msg = "Connect: Host " + url.getHost() + " contacted. Waiting for reply...";
					}
					catch( Exception e )
					{
						msg = "Connect: " + progressSource.getURL().toString();
					}
					break;

				case UPDATE:
					if( System.currentTimeMillis() - nLastTime > 3000 )
						break;
					if( progressSource.getExpected() > 0 )
					{
						// The percentage uses long arithmetic: 2500 of 10000 bytes gives 25. Sizes
						// from 1000 bytes up are shown in whole thousands, so 10000 prints as "10K
						// bytes."
						msg = "Transfered: " + progressSource.getURL().toString()
							+ " - " + ( int )( progressSource.getProgress() * 100L / progressSource.getExpected() )
							+ "% of ";

						if( progressSource.getExpected() >= 1000 )
							msg += ( progressSource.getExpected() / 1000 ) + "K ";
						else
							msg += progressSource.getExpected() + " ";

						msg += "bytes.";
					}
					else
					{
						msg = "Transfered: " + progressSource.getURL().toString();
					}
					break;

				case DELETE:
					msg = "Done: " + progressSource.getURL().toString();
					break;
			}
			if( msg != null )
			{
				showStatus( msg );
				nLastTime = System.currentTimeMillis();
			}
		}
		catch( Throwable thr )
		{}
	}

	public void showStatus( String msg )
	{
		if( msg != null )
		{
			System.out.println( msg );
		}
	}
}
