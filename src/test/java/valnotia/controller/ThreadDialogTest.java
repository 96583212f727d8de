package valnotia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.junit.Test;

public class ThreadDialogTest
{
	private volatile long count;

	@Test
	public void buttonsSuspendResumeAndKillTheSelectedThread() throws Exception
	{
		Thread worker = new Thread( "td-worker" )
		{
			public void run()
			{
				while( true )
				{
					count++;
					try
					{
						sleep( 5 );
					}
					catch( InterruptedException e )
					{}
				}
			}
		};
		worker.setDaemon( true );
		worker.start();
		ThreadDialog dialog = new ThreadDialog( new Frame() );
		dialog.setVisible( true );
		List list = ( List )dialog.getComponent( 1 );
		Panel buttons = ( Panel )dialog.getComponent( 2 );

		int row = -1;
		for( int tries = 0; row == -1 && tries < 50; tries++ )
		{
			Thread.sleep( 100 );
			row = rowOf( list, "td-worker" );
		}
		list.select( row );
		for( ItemListener l : list.getItemListeners() )
			l.itemStateChanged( new ItemEvent( list, ItemEvent.ITEM_STATE_CHANGED, list.getItem( row ), ItemEvent.SELECTED ) );

		press( buttons, "Suspend" );
		assertFalse( advances() );
		press( buttons, "Resume" );
		assertTrue( advances() );
		press( buttons, "Kill" );
		worker.join( 2000 );
		assertFalse( worker.isAlive() );
		Thread.sleep( 2500 );
		assertEquals( -1, rowOf( list, "td-worker" ) );

		press( buttons, "Close" );
		assertFalse( dialog.isVisible() );
		Thread.sleep( 500 );
		for( Thread thread : Thread.getAllStackTraces().keySet() )
			assertFalse( thread.getName().equals( "Thread Updater" ) );
		dialog.dispose();
	}

	private boolean advances() throws InterruptedException
	{
		Thread.sleep( 50 );
		long before = count;
		Thread.sleep( 300 );
		return count != before;
	}

	private static int rowOf( List list, String name )
	{
		String[] rows = list.getItems();
		for( int i = 0; i < rows.length; i++ )
			if( rows[ i ].substring( 8 ).startsWith( name + " " ) )
				return i;
		return -1;
	}

	private static void press( Panel buttons, String label )
	{
		for( Component c : buttons.getComponents() )
		{
			Button button = ( Button )c;
			if( button.getLabel().equals( label ) )
				for( ActionListener l : button.getActionListeners() )
					l.actionPerformed( new ActionEvent( button, ActionEvent.ACTION_PERFORMED, label ) );
		}
	}
}
