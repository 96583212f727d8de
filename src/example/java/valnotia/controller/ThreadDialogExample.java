package valnotia.controller;

import java.awt.Frame;

/**
 * Example caller of ThreadDialog: starts one named worker thread, which prints a count each
 * second, and opens the dialog on a Frame, as a program's menu would.
 */
public class ThreadDialogExample
{
	public static void main( String[] args )
	{
		Thread worker = new Thread( "Example Worker" )
		{
			public void run()
			{
				for( int i = 1; ; i++ )
				{
					System.out.println( "Example Worker: " + i );
					try
					{
						sleep( 1000 );
					}
					catch( InterruptedException e )
					{}
				}
			}
		};
		worker.start();
		new ThreadDialog( new Frame() ).setVisible( true );
	}
}
